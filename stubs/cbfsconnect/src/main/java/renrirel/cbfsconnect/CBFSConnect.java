package renrirel.cbfsconnect;

/**
 * Stand-in for the Java side of a Windows kernel file-system driver (CBFSConnect). No driver can
 * be had here: settings are kept, the driver module reports itself not installed, no registration
 * key is accepted (this stand-in cannot validate one), and every call that needs the driver fails
 * with ECBFSConnectError.
 */
public class CBFSConnect {
	private static final int ERROR_INVALID_HANDLE = 6;
	private static final String NO_DRIVER = "no file-system driver is installed on this machine";

	public enum CBDesiredAccess {
		paRead
	}

	/** The handler the driver would fire its ICB*Events at; there is no driver to fire them. */
	private final Object eventHandler;
	private final int sectorSize = 512;
	private boolean changeTimeAttributeSupported;
	private int maxWorkerThreadCount;
	private int minWorkerThreadCount;
	private boolean metaDataCacheEnabled;
	private boolean paralleledProcessingAllowed;
	private boolean processRestrictionsEnabled;
	private boolean serializeCallbacks;
	private boolean shortFileNameSupport;
	private int storageCharacteristics;
	private boolean useFileCreationFlags;

	public CBFSConnect() {
		this(null);
	}

	public CBFSConnect(Object eventHandler) {
		this.eventHandler = eventHandler;
	}

	/** Always refused: the stand-in has no way to validate a key, so none is accepted. */
	public void setRegistrationKey(String key) throws ECBFSConnectError {
		throw new ECBFSConnectError("registration key not accepted");
	}

	/** Returns false: the driver for productName cannot be loaded here. */
	public boolean initialize(String productName) throws ECBFSConnectError {
		return false;
	}

	/**
	 * Always reports not installed with version 0.0, and status is left as given, whatever the
	 * machine has.
	 */
	public void getModuleStatus(String productName, int module, boolRef installed, longRef highVersion, longRef lowVersion, ServiceStatus status)
			throws ECBFSConnectError {
		installed.setValue(false);
		highVersion.setValue(0);
		lowVersion.setValue(0);
	}

	public void createStorage() throws ECBFSConnectError {
		throw new ECBFSConnectError(NO_DRIVER);
	}

	public void deleteStorage(boolean force) throws ECBFSConnectError {
		throw new ECBFSConnectError(NO_DRIVER);
	}

	public void mountMedia(int timeoutMS) throws ECBFSConnectError {
		throw new ECBFSConnectError(NO_DRIVER);
	}

	public void unmountMedia(boolean force) throws ECBFSConnectError {
		throw new ECBFSConnectError(NO_DRIVER);
	}

	public void addMountingPoint(String mountingPoint) throws ECBFSConnectError {
		throw new ECBFSConnectError(NO_DRIVER);
	}

	public void addMountingPoint(String mountingPoint, int flags, LUID authenticationId) throws ECBFSConnectError {
		throw new ECBFSConnectError(NO_DRIVER);
	}

	/** No mounting point can exist without the driver. */
	public int getMountingPointCount() throws ECBFSConnectError {
		return 0;
	}

	public void deleteMountingPoint(int index) throws ECBFSConnectError {
		throw new ECBFSConnectError("no mounting point " + index);
	}

	/** Never active: media cannot be mounted without the driver. */
	public boolean getActive() throws ECBFSConnectError {
		return false;
	}

	/** Only known while the driver serves a request, which never happens here. */
	public void getOriginatorProcessId(longRef processId) throws ECBFSConnectError {
		throw new ECBFSConnectError(NO_DRIVER);
	}

	public int getSectorSize() throws ECBFSConnectError {
		return sectorSize;
	}

	public void setChangeTimeAttributeSupported(boolean value) {
		changeTimeAttributeSupported = value;
	}

	public void setMaxWorkerThreadCount(int value) {
		maxWorkerThreadCount = value;
	}

	public void setMinWorkerThreadCount(int value) {
		minWorkerThreadCount = value;
	}

	public void setMetaDataCacheEnabled(boolean value) {
		metaDataCacheEnabled = value;
	}

	public void setParalleledProcessingAllowed(boolean value) {
		paralleledProcessingAllowed = value;
	}

	public void setProcessRestrictionsEnabled(boolean value) {
		processRestrictionsEnabled = value;
	}

	public void setSerializeCallbacks(boolean value) {
		serializeCallbacks = value;
	}

	public void setShortFileNameSupport(boolean value) {
		shortFileNameSupport = value;
	}

	public void setStorageCharacteristics(int value) {
		storageCharacteristics = value;
	}

	public void setUseFileCreationFlags(boolean value) {
		useFileCreationFlags = value;
	}

	/** Opened-files snapshots come from the driver; with none, every handle is unknown. */
	void CloseHandle(long handle) throws ECBFSConnectError {
		throw new ECBFSConnectError(ERROR_INVALID_HANDLE);
	}

	boolean GetNextOpenedFile(CBOpenedFilesSnapshot snapshot, long handle) throws ECBFSConnectError {
		throw new ECBFSConnectError(ERROR_INVALID_HANDLE);
	}

	long GetOpenedHandleCount(long handle) throws ECBFSConnectError {
		throw new ECBFSConnectError(ERROR_INVALID_HANDLE);
	}

	long GetOpenedOpenCount(long handle) throws ECBFSConnectError {
		throw new ECBFSConnectError(ERROR_INVALID_HANDLE);
	}
}
