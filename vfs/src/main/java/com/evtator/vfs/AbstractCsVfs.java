package com.evtator.vfs;

import java.text.Normalizer;

/**
 * Main class of Java VfsSupport library.
 * <p>
 * Users of the library must subclass this class. Implementers must then override the following abstract methods:<br>
 * <br>
 * - {@code getNodeByName()}<br>
 * <br>
 * - {@code getNodeByID()}<br>
 * <br>
 * - {@code getDirentries()}<br>
 * <br>
 * 
 * This class maintains the frameworks settings, like the virtual filesystem's capacity or the debug level. Furthermore, the VFS provides the settings flags (see {@link #setFlags(int)} ), which influence the VFS behavior. 
 * Additionally, this class provides access to some OS specific data.
 * </p>
 * 
 * @see com.evtator.vfs.AbstractCsVfsNode
 */
public abstract class AbstractCsVfs {
	/**
	 * Specifies that the file system object types ("-", "d", "l") and permissions (e.g. "rwx") will always be shown correctly for all files (Mac specific).
	 */
	public static final int MNT_LOCAL = 0x00001000;
	/**
	 * Specifies that the file system should not appear in the Finder's sidelist (Mac specific).
	 */
	public static final int MNT_DONTBROWSE = 0x00100000;

	
	/**
	 * Backend to communicate with the operating systems kernel driver.
	 */
	private final CsVfsBackendInterface objCsVfsBackend;

	
	/**
	 * Maximum capacity of the file system instance in bytes.
	 */
	private volatile long capacity = 0;
	/**
	 * Current used number of bytes in the file system instance.
	 */
	private volatile long usedBytes = 0;
	/**
	 * Maximum number of objects in the file system instance.
	 */
	private volatile long maxNumObjects = 0;
	/**
	 * Total number of files in the file system instance.
	 */
	private volatile long totalNumFiles = 0;
	/**
	 * Total number of directories in the file system instance.
	 */
	private volatile long totalNumDirectories = 1;

	
	/**
	 * Root node of the filesystem instance.
	 */
	private volatile AbstractCsVfsNode root;


	/**
	 * File system miscellaneous flags.<br>
	 * Only MNT_LOCAL (0x00001000) and MNT_DONTBROWSE (0x00100000) are kept.<br>
	 * <br>
	 * Default: none
	 */
	private volatile int flags = 0;
	/**
	 * Debug level. 0 --> None (Default).
	 */
	private volatile int debugLevel = 0;
	/**
	 * Simulates failures of the filesystem (e.g. access rights wrong or I/O error) for the debugging and fail case testing.
	 */
	private volatile boolean forceFailure = false;
	/**
	 * Minimal delay in seconds between two updates of a nodes name, size and date.
	 */
	private volatile int minUpdateDelay = 5;


	/**
	 * Interval in seconds to test the availability of the virtual filesystem.
	 */
	private volatile int idleTestInterval = 5;
	/**
	 * Maximum number of errors allowed on 'ping' the vfs to determine it's failure.
	 */
	private volatile int maxNumTestErrors = 2;
	/**
	 * Specifies the maximum number of parallel enabled opcodes owned by this instance.<br>
	 * Default value is 4 for the Windows backend and 20 otherwise.
	 */
	private volatile int maxNumParallelRequests;
	/**
	 * Time interval for a set of wait units, used for the communication with the kernel.<br>
	 * All wait and retry functions are structured in units of this size in seconds.
	 */
	private volatile int unitSizeSeconds = 5;
	/**
	 * Maximum wait time expressed in wait units for a free slot.<br>
	 * This value is taken as the default value.
	 */
	private volatile int maxWaitUnitsOnFreeSlot = 3;
	/**
	 * Maximum wait time expressed in wait units for a kernel response.<br>
	 * This value is taken as the default value.
	 */
	private volatile int maxWaitUnitsOnReply = 26;


	/**
	 * True, once the backend has been initialized by the method {@code mount()}.
	 */
	private volatile boolean isInitialized = false;

	
	/**
	 * Constructor of the VfsSupport object.
	 * 
	 * @param nameOfBackendClass
	 * Name of the backend class must always be given explicitly, as it cant be deducted from the class structure by this class itself.
	 * @param appIdentifier
	 * Identifier passed on to the backend.
	 * 
	 * @throws ClassNotFoundException
	 *             if the backends class specified in the String {@code nameOfBackentClass} is not found.
	 * 
	 * @throws IllegalAccessException
	 *             if the creation of the kernel driver backend fails.
	 * 
	 * @throws InstantiationException
	 *             if the creation of the kernel driver backend fails.
	 * 
	 * @throws IllegalArgumentException
	 *             if {@code nameOfBackendClass} is null or empty.
	 * 
	 * @throws SecurityException
	 *             if the creation of the kernel driver backend fails.
	 * 
	 * @throws UnsatisfiedLinkError
	 *             if the creation of the kernel driver backend fails.
	 */
	public AbstractCsVfs(String nameOfBackendClass, String appIdentifier) throws IllegalArgumentException, SecurityException, UnsatisfiedLinkError, ClassNotFoundException, InstantiationException, IllegalAccessException {
		// The backend is created before anything else, so a null, empty or unknown class name
		// fails here, before the Windows check below can dereference it.
		this.objCsVfsBackend = getBackend(nameOfBackendClass, appIdentifier);
		isInitialized = false;
    // Windows is recognised only by this exact class name; any other backend, including a subclass
    // of the Windows one, gets the non-Windows limit.
    boolean isWindows = nameOfBackendClass.equals("com.evtator.vfs.winsupport.WinCsVfsBackend");
		// Default cap on parallel requests: 4 for the Windows backend, 20 for every other backend;
		// setMaxNumParallelRequests can change it later.
		maxNumParallelRequests = isWindows ? 4 : 20;
	}

	
	/**
	 * Clears the filesystem and reset to initial values.
	 * 
	 * @throws CsVfsException
	 */
	protected void clear() throws CsVfsException {
		// Counters go back to their construction values; the directory count restarts at 1 because
		// the root directory is always counted.
		this.usedBytes = 0;
		this.totalNumFiles = 0;
		this.totalNumDirectories = 1;
		// Requires setRootNode to have been called first, otherwise root is null here; the root
		// node's reference count is reset to 0.
		this.root.setReferences(0);
	}
	
	
	/**
	 * Sets the root once: it must be a non-null directory node, and a second call throws instead
	 * of replacing the existing root.
	 */
	protected void setRootNode( AbstractCsVfsNode rootNode ) {
		if( rootNode == null ) {
			throw new IllegalArgumentException("rootNode must not be null");
		}
		if( rootNode.getType() != AbstractCsVfsNode.NodeType.CsVfsDirectory ) {
			throw new IllegalArgumentException("rootNode must be a directory node");
		}
		if( this.root != null ) {
			throw new IllegalArgumentException("rootNode is already set");
		}
		this.root = rootNode;
	}
	
	
	/**
	 * Creates a fresh backend instance on every call, so each static query below works on its own
	 * new backend, not on this instance's backend.
	 */
	private static CsVfsBackendInterface getBackend(String nameOfBackendClass, String appIdentifier) throws IllegalArgumentException, InstantiationException, IllegalAccessException, ClassNotFoundException {
		if( nameOfBackendClass == null ) {
			throw new IllegalArgumentException("nameOfBackendClass must not be null");
		}
		if( nameOfBackendClass.isEmpty() ) {
			throw new IllegalArgumentException("nameOfBackendClass must not be empty");
		}
		CsVfsBackendInterface result = null;
		
		// Loads the class by name through reflection; a class that does not implement
		// CsVfsBackendInterface fails with ClassCastException on the cast below.
		Class<?> clazz = Class.forName(nameOfBackendClass);
		result = (CsVfsBackendInterface)clazz.newInstance();
		if( result != null ) {
			// The app identifier is handed to the backend before the backend is used, so even a
			// one-off backend from the static helpers carries it.
			result.setAppIdentifer(appIdentifier);
		}
		
		return result;
	}
	
	
	/**
	 * Static variant: answers for a new backend instance without a filesystem object.
	 */
	public static boolean isOSDriverLoaded(String nameOfBackendClass,String appIdentifier) throws IllegalArgumentException, InstantiationException, IllegalAccessException, ClassNotFoundException {
		return getBackend(nameOfBackendClass, appIdentifier).isOSDriverLoaded();
	}
	
	public boolean isOSDriverLoaded() {
		return objCsVfsBackend.isOSDriverLoaded();
	}
	
	
	public static String getOSDriverVersion(String nameOfBackendClass, String appIdentifier) throws IllegalArgumentException, InstantiationException, IllegalAccessException, ClassNotFoundException {
		return getBackend(nameOfBackendClass, appIdentifier).getOSDriverVersion();
	}
	
	public String getOSDriverVersion() {
		return objCsVfsBackend.getOSDriverVersion();
	}

	
	public static CsVfsBackendInterface.MountInfo[] getMountInfo(String nameOfBackendClass, String appIdentifier) throws IllegalArgumentException, InstantiationException, IllegalAccessException, ClassNotFoundException {
		return getBackend(nameOfBackendClass, appIdentifier).getMountInfo();
	}
	
	public CsVfsBackendInterface.MountInfo[] getMountInfo() {
		return objCsVfsBackend.getMountInfo();
	}

	
	public static boolean isMountedOn(String mountPoint, String nameOfBackendClass, String appIdentifier) throws IllegalArgumentException, InstantiationException, IllegalAccessException, ClassNotFoundException {
		return getBackend(nameOfBackendClass, appIdentifier).isMountedOn(mountPoint);
	}
	
	/**
	 * Test for a mountpoint.<br>
	 * <br>
	 * The mountPoint is checked in both the NFC and the NFD normalized form.
	 * 
	 * @param mountPoint The mount point to check.
	 * @return Returns {@code true, if this vfs is mounted on the given mountPoint}.
	 */
	public boolean isMountedOn(String mountPoint) {
		// The mount point is tried in NFC first and then in NFD, so a path written in either
		// Unicode normal form matches. For example, "é" as a single code point and "e" plus a
		// combining accent count as the same path.
		return
				objCsVfsBackend.isMountedOn( Normalizer.normalize( mountPoint, Normalizer.Form.NFC ) ) ||
				objCsVfsBackend.isMountedOn( Normalizer.normalize( mountPoint, Normalizer.Form.NFD ) );
	}
	
	
	/**
	 * Final, so subclasses cannot change the order init, mark initialised, mount, release on
	 * failure.
	 */
	public final void mount(String mountPoint) throws IllegalArgumentException, CsVfsException {
		if( mountPoint == null ) {
			throw new IllegalArgumentException("mountPoint must not be null");
		}
		if( mountPoint.isEmpty() ) {
			throw new IllegalArgumentException("mountPoint must not be empty");
		}
		
		// init must succeed before isInitialized is set; if init throws, nothing is released and
		// isMounted keeps refusing to answer.
		objCsVfsBackend.init(this, mountPoint);
		this.isInitialized = true;
		// release stays true unless mount returns normally, so the finally block releases the
		// backend on any exception, including unchecked ones not caught below.
		boolean release = true;
		try {
		  objCsVfsBackend.mount();
		  release = false;
    } catch (IllegalArgumentException e) {
      throw e;
    } catch (CsVfsException e) {
      throw e;
    }
		finally {
			if( release ) {
				objCsVfsBackend.release();
			}
		}
	}


	/**
	 * Throws DeviceNotConfigured until mount has at least called init. isInitialized is never
	 * reset, so after umount this asks the backend directly.
	 */
	public boolean isMounted() throws CsVfsException {
		if( isInitialized == false ) {
			throw new CsVfsException( CsVfsException.ErrorCode.DeviceNotConfigured, "VFS must be initialized first");
		}
		
		return objCsVfsBackend.isMounted();
	}

	
	/**
	 * The backend is always released, even when the isMounted check or the unmount throws, so
	 * umount can also be used to clean up a backend that was initialised but never mounted.
	 */
	public void umount(boolean force) throws IllegalArgumentException, CsVfsException {
		try {
		  if( objCsVfsBackend.isMounted() ) {
		    objCsVfsBackend.unmount(force);
		  }
		} finally {
		  objCsVfsBackend.release();
		}
	}
	
	
	
	//
	//  Abstract methods
	//////////////////////////////////////////////////////////////////////////////////
	/**
	 * Returns a node by its name.
	 * 
	 * @param context
	 *            The context of the calling user
	 * @param parentNodeID
	 *            The id of the parent node to search in
	 * @param name
	 *            The name of the node to get.
	 * @param opcodeFlags
	 *            Flags of the requesting operation.
	 * @param opcodeMode
	 *            The posix permissions flags of the node.
	 * @return The filesystem node with the specified parentNodeID and name,
	 *         or NULL, iff the node is not found.
	 */
	public abstract AbstractCsVfsNode getNodeByName(CsVfsContext context, long parentNodeID, String name, int opcodeFlags, int opcodeMode) throws CsVfsException;

	
	/**
	 * Result object for method getDirentries( ) which returns a list of AbstractCsVfsNode entries
	 * and a boolean specifying if all directory entries or the end of dir was already reached.
	 */
	public class DirentriesResult {
		/**
		 * Final reference, but the array contents can change; the count-based constructor leaves
		 * every slot null until the implementer fills it.
		 */
		public final AbstractCsVfsNode[] entries;
		public final boolean eofDir;
		/**
		 * Allocates numEntries empty slots, which the caller must fill before toString is used on
		 * the result.
		 */
		public DirentriesResult(int numEntries, boolean eofDir) {
			this.entries = new AbstractCsVfsNode[numEntries];
			this.eofDir = eofDir;
		}
		public DirentriesResult(AbstractCsVfsNode[] entries, boolean eofDir) {
			this.entries = entries;
			this.eofDir = eofDir;
		}
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("DirentriesResult[");
			sb.append( "eofDir=" ).append( eofDir );
			sb.append(  ", entries=" ).append( '{' );
			if( entries != null ) {
				for( int idx = 0; idx < entries.length; idx++ ) {
					// Every entry must be non-null here, because a null slot makes toString throw.
					sb.append( entries[idx].toString() );
					if( idx + 1 < entries.length ) {
						sb.append( ", " );
					}
				}
			}
			sb.append( '}' );
			sb.append( ']' );
			return sb.toString();
		}
	};


	/**
	 * Returns up to numEntries entries of directory dirNodeID, starting at seqID; eofDir tells the
	 * caller no further call is needed.
	 */
	public abstract DirentriesResult getDirentries(CsVfsContext context, long dirNodeID, long seqID, long numEntries) throws CsVfsException;
	
	
	
	/** Returns an AbstractCsVfsNode result.<br>
	 * 
	 * @param context The calling user context.
	 * @param nodeID The requested node's ID.
	 * 
	 * @return A node or null, if not found.
	 */
	public abstract AbstractCsVfsNode getNodeByID(CsVfsContext context, long nodeID) throws CsVfsException;

	
	/**
	 * Called with the user's context when the filesystem is unmounted from outside this API.
	 */
	public abstract void userUnmountedFS(CsVfsContext context);



	//
	//  Getters and Setters
	//////////////////////////////////////////////////////////////////////////////////
	/**
	 * Get a filesystem's capacity.
	 * 
	 * @return Filesystem capacity in bytes.
	 */
	public final long getCapacity() {
		return this.capacity;
	}
	/**
	 * Set a file systems's maximum capacity.
	 * 
	 * @param capacity Maximum capacity of the file system instance in bytes.
	 * 
	 * @throws IndexOutOfBoundsException
	 *             if the value is less than 0.
	 */
	public final void setCapacity(long capacity) throws IndexOutOfBoundsException {
		if( capacity < 0 ) {
			// All counters and limits reject negative values, and use IndexOutOfBoundsException
			// rather than IllegalArgumentException for this.
			throw new IndexOutOfBoundsException("capacity must be greater than or equal to zero");
		}
		this.capacity = capacity;
	}


	/**
	 * Get a file systems's maximum allowed number of objects (files + directiories).
	 * 
	 * @return Maximum number of objects.
	 */
	public final long getMaxNumObjects() {
		return maxNumObjects;
	}
	/**
	 * Set a file systems's maximum number of objects.
	 * 
	 * @param maxNumObjects Maximum number of objects in the file system instance.
	 * 
	 * @throws IndexOutOfBoundsException
	 *             if the value is less than 0.
	 */
	public final void setMaxNumObjects(long maxNumObjects) throws IndexOutOfBoundsException {
		if( maxNumObjects < 0 ) {
			throw new IndexOutOfBoundsException("maxNumObjects must be greater than or equal to zero");
		}
		this.maxNumObjects = maxNumObjects;
	}

	
	/**
	 * Get the current used number of bytes in the file system instance.
	 * 
	 * @return Current used number of bytes in the file system instance.
	 */
	public final long getUsedBytes() {
		return usedBytes;
	}
	/**
	 * Set the current used number of bytes in the file system instance.
	 * 
	 * @param usedBytes Current used number of bytes in the file system instance.
	 * 
	 * @throws IndexOutOfBoundsException
	 *             if the value is less than 0.
	 */
	public final void setUsedBytes(long usedBytes) throws IndexOutOfBoundsException {
		if( usedBytes < 0 ) {
			throw new IndexOutOfBoundsException("usedBytes must be greater than or equal to zero");
		}
		this.usedBytes = usedBytes;
	}


	/**
	 * Get the total number of files in the file system instance.
	 * 
	 * @return Total number of files in the file system instance.
	 */
	public final long getTotalNumFiles() {
		return totalNumFiles;
	}
	/**
	 * Set the total number of files in the file system instance.
	 * 
	 * @param totalNumFiles Total number of files in the file system instance.
	 * 
	 * @throws IndexOutOfBoundsException
	 *             if the value is less than 0.
	 */
	public final void setTotalNumFiles(long totalNumFiles) throws IndexOutOfBoundsException {
		if( totalNumFiles < 0 ) {
			throw new IndexOutOfBoundsException("totalNumFiles must be greater than or equal to zero");
		}
		this.totalNumFiles = totalNumFiles;
	}


	/**
	 * Get the total number of directories in the file system instance.
	 * 
	 * @return Total number of directories in the file system instance.
	 */
	public final long getTotalNumDirectories() {
		return totalNumDirectories;
	}
	/**
	 * Set the total number of directories in the file system instance.
	 * 
	 * @param totalNumDirectories Total number of directories in the file system instance.
	 * 
	 * @throws IndexOutOfBoundsException
	 *             if the value is less than 0.
	 */
	public final void setTotalNumDirectories(long totalNumDirectories) throws IndexOutOfBoundsException {
		if( totalNumDirectories < 0 ) {
			throw new IndexOutOfBoundsException("totalNumDirectories must be greater than or equal to zero");
		}
		this.totalNumDirectories = totalNumDirectories;
	}

	
	/**
	 * Get the flags.
	 * @return The flags.
	 */
	public final int getFlags() {
		return this.flags;
	}
	/**
	 * Set the flags.
	 * @param flags Allowed flags are MNT_LOCAL (0x00001000) and MNT_DONTBROWSE (0x00100000).
	 * @throws IndexOutOfBoundsException
	 *             if flags less than 0
	 */
	public final void setFlags(int flags) throws IndexOutOfBoundsException {
		// Negative values throw. For any non-negative value, the mask below silently clears every
		// unsupported bit.
		if( flags < 0 ) {
			throw new IndexOutOfBoundsException("flags must be greater than or equal to zero");
		}
		// Bits other than MNT_LOCAL and MNT_DONTBROWSE are dropped without error. For example,
		// 0x00101001 is stored as 0x00101000.
		this.flags = flags & (MNT_LOCAL | MNT_DONTBROWSE);
	}

	
	/**
	 * Get the debug level.
	 * @return The debug level.
	 */
	public final int getDebugLevel() {
		return debugLevel;
	}
	/**
	 * Set the debug level.
	 * @param debugLevel 0 --> None (Default).
	 * @throws IndexOutOfBoundsException
	 *             if debugLevel less than 0
	 */
	public final void setDebugLevel(int debugLevel) throws IndexOutOfBoundsException {
		if( debugLevel < 0 ) {
			throw new IndexOutOfBoundsException("debugLevel must be greater than or equal to zero");
		}
		this.debugLevel = debugLevel;
	}

	
	/**
	 * Checks if currently {@code forceFailure} is intendet.
	 * @return {@code true}, if the filesystem is currently set to simulate a failure. False, otherwise.
	 */
	public final boolean isForceFailure() {
		return forceFailure;
	}
	/**
	 * Set the {@code forceFailure} mode for simulating failures (e.g. access rights wrong or I/O error).
	 * @param forceFailure
	 */
	public final void setForceFailure(boolean forceFailure) {
		this.forceFailure = forceFailure;
	}
	

	/**
	 * Get the minimal update delay of a node.
	 * @return Minimal delay in seconds between two updates of a nodes name, size and date.
	 */
	public final int getMinUpdateDelay() {
		return this.minUpdateDelay;
	}
	/**
	 * Set the minimal update delay of a node.
	 * @param minUpdateDelay Minimal delay in seconds between two updates of a nodes name, size and date.
	 */
	public final void setMinUpdateDelay(int minUpdateDelay) throws IndexOutOfBoundsException {
		if( minUpdateDelay < 0 ) {
			throw new IndexOutOfBoundsException("minUpdateDelay must be greater than or equal to zero");
		}
		this.minUpdateDelay = minUpdateDelay;
	}

	
	/**
	 * Get the interval in seconds to test the availability of the virtual filesystem.
	 * @return Idle test interval in seconds.
	 */
	public int getIdleTestInterval() {
		return idleTestInterval;
	}
	/**
	 * Set the interval in seconds to test the availability of the virtual filesystem.
	 * @param idleTestInterval Idle test interval in seconds.
	 * @throws IndexOutOfBoundsException
	 *             if the value is less than or equal to zero.
	 */
	public void setIdleTestInterval(int idleTestInterval) throws IndexOutOfBoundsException {
		// Must be strictly positive, unlike most settings here, where zero is allowed.
		if( idleTestInterval <= 0 ) {
			throw new IndexOutOfBoundsException("idleTestInterval must be greater than zero");
		}
		this.idleTestInterval = idleTestInterval;
	}


	/**
	 * Get the number of errors allowed on 'ping' the vfs, to determine it's failure.
	 * @return Number of allowed test errors.
	 */
	public int getMaxNumTestErrors() {
		return maxNumTestErrors;
	}
	/**
	 * Set the number of errors allowed on 'ping' the vfs, to determine it's failure.
	 * @param maxNumTestErrors Number of allowed test errors.
	 * @throws IndexOutOfBoundsException
	 *             if the value is less than zero.
	 */
	public void setMaxNumTestErrors(int maxNumTestErrors) throws IndexOutOfBoundsException {
		if( maxNumTestErrors < 0 ) {
			throw new IndexOutOfBoundsException("maxNumTestErrors must be greater than or equal to zero");
		}
		this.maxNumTestErrors = maxNumTestErrors;
	}

	
	public int getMaxNumParallelRequests() {
		return maxNumParallelRequests;
	}


	public void setMaxNumParallelRequests(int maxNumParallelRequests) {
		// Zero is accepted here, unlike the wait-unit settings, which require at least 1.
		if( maxNumParallelRequests < 0 ) {
			throw new IndexOutOfBoundsException("maxNumParallelRequests must be greater than or equal to zero");
		}
		this.maxNumParallelRequests = maxNumParallelRequests;
	}


	/**
	 * @param unitSize
	 *            the unitSize to set
	 */
	public void setUnitSizeSeconds(int unitSize) {
		// Wait limits are counted in units of this size. With the defaults, a reply wait is 26
		// units × 5 s = 130 s and a free-slot wait is 3 units × 5 s = 15 s.
		if( unitSize <= 0 ) {
			throw new IndexOutOfBoundsException("unitSize must be greater than zero");
		}
		this.unitSizeSeconds = unitSize;
	}


	/**
	 * @return the unitSize
	 */
	public int getUnitSizeSeconds() {
		return unitSizeSeconds;
	}


	/**
	 * Total wait for a free slot is this value times getUnitSizeSeconds seconds.
	 */
	public void setMaxWaitUnitsOnFreeSlot(int maxWaitUnits) {
		if( maxWaitUnits <= 0 ) {
			throw new IndexOutOfBoundsException("maxWaitUnits must be greater than zero");
		}
		this.maxWaitUnitsOnFreeSlot = maxWaitUnits;
	}


	public int getMaxWaitUnitsOnFreeSlot() {
		return maxWaitUnitsOnFreeSlot;
	}


	/**
	 * Total wait for a kernel reply is this value times getUnitSizeSeconds seconds.
	 */
	public void setMaxWaitUnitsOnReply(int maxWaitUnits) {
		if( maxWaitUnits <= 0 ) {
			throw new IndexOutOfBoundsException("maxWaitUnits must be greater thanzero");
		}
		this.maxWaitUnitsOnReply = maxWaitUnits;
	}


	public int getMaxWaitUnitsOnReply() {
		return maxWaitUnitsOnReply;
	}


	/**
	 * Null until setRootNode has been called.
	 */
	public final AbstractCsVfsNode getRoot() {
		return root;
	}
}
