package com.evtator.vfs;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.naming.directory.InvalidAttributesException;

/**
 * Class of a virtual file system node which represents a file or directory.<br>
 * <br>
 * The node is an abstract base class, so the abstract methods must be overridden in the
 * subclasses.
 * 
 */
public abstract class AbstractCsVfsNode {
	/**
	 * Virual file system node types of nodes.
	 */
	public enum NodeType {
		/**
		 * Type constant for nodes of type fs entry type directory.
		 */
		CsVfsDirectory,
		/**
		 * Type constant for nodes of type fs entry type file
		 */
		CsVfsRegFile
	}

	/**
	 * FSKit node for type directory.
	 */
	private static int EvtatorFSEntryTypeDirectory = 1;
	/**
	 * FSKit node for type regular file.
	 */
	private static int EvtatorFSEntryTypeRegularFile = 2;
	/**
	 * Upper limit on node name length in UTF-16 chars; it is used by both the constructor check
	 * and truncateFileName.
	 */
	private static int MAXNAME_LEN = 255;

	/**
	 * Reference to the file system the node belongs to.
	 */
	protected final AbstractCsVfs fs;

	/**
	 * Type of the node: directory or regular file.
	 */
	private final NodeType type;
	/**
	 * Node Id which is unique in the file system instance.
	 */
	private final long ID;

	/**
	 * Name of the file system node.
	 */
	private final String name;
	/**
	 * Count of references to this node (hardlinks). The value is always 1 for files.
	 */
	private volatile long references = 0;
	/**
	 * Last access time of the node (atime).
	 */
	private volatile Date accessTime = new Date();
	/**
	 * Last backup time of the node.
	 */
	private volatile Date backupTime = new Date();
	/**
	 * Posix user owner of the node.<br>
	 * This number is a non-negative integer.
	 */
	private volatile int userID = 0;
	/**
	 * Posix group owner of the node.<br>
	 * This number is a non-negative integer.
	 */
	private volatile int groupID = 0;
	/**
	 * Posix permission flags of the node.
	 */
	private volatile short posixPermissions = 0644;

	/**
	 * Posix flag to read for user.
	 */
	public static final short U_READ = 0400;
	/**
	 * Posix flag to write for user.
	 */
	public static final short U_WRITE = 0200;
	/**
	 * Posix flag to execute for user.
	 */
	public static final short U_EXECUTE = 0100;

	/**
	 * Posix flag to read for group.
	 */
	public static final short G_READ = 0040;
	/**
	 * Posix flag to write for group.
	 */
	public static final short G_WRITE = 0020;
	/**
	 * Posix flag to execute for group.
	 */
	public static final short G_EXECUTE = 0010;
	/**
	 * Posix flag to read for others.
	 */
	public static final short O_READ = 0004;

	/**
	 * Posix flag to write for others.
	 */
	public static final short O_WRITE = 0002;
	/**
	 * Posix flag to execute for others.
	 */
	public static final short O_EXECUTE = 0001;


	/**
	 * Creates a node.
	 * 
	 * @param fs
	 *            Parent virtual filesystem of this node.
	 * 
	 * @param nodeID
	 *            Must be greater than zero.
	 * 
	 * @param nodeName
	 *            Must be set.
	 * 
	 * @param nodeType
	 *            Must be NodeType.CsVfsDirectory or
	 *            NodeType.CsVfsRegFile.
	 * 
	 * @param sizeOfFile
	 *            Must not be negative.
	 * 
	 * @throws InvalidAttributesException
	 *             Invalid name or type
	 */
	public AbstractCsVfsNode(AbstractCsVfs fs, AbstractCsVfsNode.NodeType nodeType, long nodeID, String nodeName, long sizeOfFile) throws InvalidAttributesException {
		// Checks run in order: type, ID, then name (null, too long, empty, "." and ".."), then
		// size. A name longer than 255 chars is rejected before the empty check.
		if( nodeType == null ) {
			throw new InvalidAttributesException("nodeType must not be null");
		}
		// ID 0 and negative IDs are rejected, so 0 is never a valid node ID.
		if( (nodeID <= 0) ) {
			throw new IndexOutOfBoundsException("nodeID must be greater than zero");
		}
		if( nodeName == null ) {
			throw new InvalidAttributesException("nodeName must not be null");
		}
		if( nodeName.length() > MAXNAME_LEN ) {
			throw new StringIndexOutOfBoundsException("nodeName too long. Maximum length: " + MAXNAME_LEN);
		}
		if( nodeName.length() <= 0 ) {
			throw new StringIndexOutOfBoundsException("nodeName must not be empty");
		}
		if( nodeName.equals(".") ) {
			throw new InvalidAttributesException("\".\" as nodeName is invalid");
		}
		if( nodeName.equals("..") ) {
			throw new InvalidAttributesException("\"..\" as nodeName is invalid");
		}
		if( sizeOfFile < 0 ) {
			throw new IndexOutOfBoundsException("sizeOfFile must be greater than or equal to zero");
		}

		// Set the file system object.
		this.fs = fs;
		// Set the node type.
		this.type = nodeType;
		// Set the node ID.
		this.ID = nodeID;
		// Set the node name.
		this.name = nodeName;
		// Set initial references count to 1 for files
		if( nodeType == NodeType.CsVfsRegFile ) {
			// A file always has exactly one reference; setReferences ignores files, so this value
			// never changes for them.
			references = 1;
		}
		// Set initial files permissions
		else if( nodeType == NodeType.CsVfsDirectory ) {
			// Directories default to 0755; files keep the field default of 0644.
			this.posixPermissions = (short)0755;
		}
	}

	/**
	 * Limits the given file name String to a maximum of 255 characters. <br/>
	 * Algorithm:<br/>
	 * - String is cut in start 'o' parts <br/>
	 * - "..." is inserted<br/>
	 * - 'o' parts are get from the end of String<br/>
	 * - The file extension must always exist as whole in the shortened file name or the
	 * filename will be cut only in the middle of name.
	 * <br/>
	 * CAUTION: Calls with names containing file extension must be ended with the file extension in fileName.<br/>
	 * So they must contain the name with extension or fileExtension must be null.<br/>
	 * 
	 * @param fileName
	 *            Name of file.
	 * @param fileExtension
	 *            File's extension. Is left empty on String==null.
	 * @return Truncated file name String.
	 */
	public static String truncateFileName(String fileName, String fileExtension) {
		int MAXNAME_LEN_MINUS_POINTS = 3;
		int MAXNAME_LEN_MINUS_END_PART = 10;

		// 255 - 10 - 3 = 242 chars are available before the "..." and the 10-char tail.
		int BEFORE_END_PART = MAXNAME_LEN - MAXNAME_LEN_MINUS_END_PART - MAXNAME_LEN_MINUS_POINTS;

		int totalLength = fileName.length();

		// Names within 255 chars are returned unchanged; a null fileName throws
		// NullPointerException here.
		if( totalLength <= MAXNAME_LEN ) {
			return fileName;
		}

		// Compute the end of the first part and the start of the second part - must be
		// inserted before or behind file extension.
		int lengthMinusExtension = BEFORE_END_PART;
		int lengthOfExtension = 0;
		if( fileExtension != null ) {
			lengthOfExtension = fileExtension.length();
			lengthMinusExtension -= lengthOfExtension;
		}
		if( lengthMinusExtension > 0 ) {
			// Result is head + "..." + last (10 + extension length) chars, 255 chars in total. For
			// example, a 300-char name with a 4-char extension becomes 238 + 3 + 14 = 255 chars.
			fileName = fileName.substring(0, lengthMinusExtension) + "..." + fileName.substring(totalLength - MAXNAME_LEN_MINUS_END_PART - lengthOfExtension);
		} else {
			// The extension is too long to leave room for a head part, so only the last 255 chars
			// of the name are kept, with no "...".
			fileName = fileName.substring(totalLength - MAXNAME_LEN);
		}

		return fileName;
	}

	/**
	 * Getter for member {@code fs}.
	 * 
	 * @param <T> Subclass of {@code AbstractCsVfs}.
	 * @return Returns member {@code fs}.
	 */
	@SuppressWarnings("unchecked")
	public final <T extends AbstractCsVfs> T getFileSystem() {
		// Unchecked cast: choosing the wrong T fails only where the caller uses the result, as a
		// ClassCastException.
		return (T)fs;
	}

	/**
	 * Getter for name.
	 * 
	 * @return Name of filesystem node.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Getter for {@code references}.
	 * 
	 * @return Count of references.
	 */
	public long getReferences() {
		return references;
	}

	/**
	 * Setter for {@code references}. Only applied to directories.
	 * 
	 * @throws IndexOutOfBoundsException
	 *             if references less than 0
	 */
	public void setReferences(long references) throws IndexOutOfBoundsException {
		// References must not be less than zero.
		if( references < 0 ) {
			throw new IndexOutOfBoundsException("references must be greater than or equal to zero");
		}
		// Allways apply new directories references count. For files the count always
		// remains default.
		if( type == NodeType.CsVfsDirectory ) {
			// Writes to files are ignored without error after the negativity check, keeping a
			// file's count at 1.
			this.references = references;
		}
	}

	/**
	 * Get the file's size in bytes.
	 * 
	 * @return size of file
	 */
	public abstract long getSize();

	/**
	 * Returns a string with the files formatted size.
	 * 
	 * @return Formated file size and description string.
	 */
	public String getSizeFormatted() {
		final String sizes[] = {"bytes", "kB", "MB", "GB", "TB", "EB"};

		long size = getSize();
		int idx = 0;

		// Divides by 1024 per step and stops at the last unit, so the value is truncated, never
		// rounded. For example, 1536 bytes shows as "  1kB".
		for( ; (size >= 1024) && (idx + 1 < sizes.length); idx++ ) {
			size /= 1024;
		}

		// "% 3d" pads with a space for the sign and to a width of 3, so sizes line up in listings.
		return String.format("% 3d%s", size, sizes[idx]);
	}

	/**
	 * Gets the creation time of the file.
	 * 
	 * @return The time of the node's creation .
	 */
	public abstract Date getCreateTime();

	/**
	 * Returns the creation time of this node, seconds since midnight, January 1, 1970
	 * (Java default).
	 * 
	 * @return Unix time since midnight, January 1, 1970.
	 */
	public long getCreateTimeEpoc() {
		// Millisecond Date is turned into whole Unix seconds; any fraction of a second is dropped.
		return getCreateTime().getTime() / 1000;
	}

	/**
	 * Gets the last file access time.
	 * 
	 * @return The time of the nodes last file access (or file access as implemented by
	 *         caller).
	 */
	public Date getAccessTime() {
		return accessTime;
	}

	/**
	 * Returns the last access time of this node, seconds since midnight, January 1, 1970
	 * (Java default).
	 * 
	 * @return Unix time since midnight, January 1, 1970.
	 */
	public long getAccessTimeEpoc() {
		return accessTime.getTime() / 1000;
	}

	/**
	 * Sets the node's time of last file access.
	 * 
	 * @param time
	 *            Time of last file access.
	 * 
	 * @throws IllegalArgumentException
	 *             if time is null.
	 */
	public void setAccessTime(Date time) throws IllegalArgumentException {
		if( time == null ) {
			throw new IllegalArgumentException("accessTime must not be null");
		}
		this.accessTime = time;
	}
	
	/**
	 * Gets the time of the last file content modification.
	 * 
	 * @return The time of the nodes last content modification.
	 */
	public abstract Date getModifyTime();

	/**
	 * Returns the last modify time of this node, seconds since midnight, January 1, 1970
	 * (Java default).
	 * 
	 * @return Unix time since midnight, January 1, 1970.
	 */
	public long getModifyTimeEpoc() {
		return getModifyTime().getTime() / 1000;
	}

	/**
	 * Gets the last status change time of the file.
	 * 
	 * @return The time of the nodes last status change (or file content access as
	 *         implemented by caller).
	 */
	public abstract Date getChangeTime();

	/**
	 * Returns the change time of this node, seconds since midnight, January 1, 1970 (Java
	 * default).
	 * 
	 * @return Unix time since midnight, January 1, 1970.
	 */
	public long getChangeTimeEpoc() {
		return getChangeTime().getTime() / 1000;
	}

	/**
	 * Gets the last backup time of the file.
	 * 
	 * @return The time of the nodes last backup.
	 */
	public Date getBackupTime() {
		return backupTime;
	}

	/**
	 * Returns the backup time of this node, seconds since midnight, January 1, 1970
	 * (Java default).
	 * 
	 * @return Unix time since midnight, January 1, 1970.
	 */
	public long getBackupTimeEpoc() {
		return backupTime.getTime() / 1000;
	}

	/**
	 * Sets the node's backup time.
	 * 
	 * @param time
	 *            The time of last backup.
	 * 
	 * @throws IllegalArgumentException
	 *             if time is null.
	 */
	public void setBackupTime(Date time) throws IllegalArgumentException {
		if( time == null ) {
			throw new IllegalArgumentException("backupTime must not be null");
		}
		this.backupTime = time;
	}

	/**
	 * Gets the user id owning the file.
	 * 
	 * @return ID of the user owning this file system node.
	 */
	public int getUserID() {
		return userID;
	}

	/**
	 * Sets the user ID of the owner of the file.
	 * 
	 * @param uid
	 *            ID of user owning file
	 * 
	 * @throws IndexOutOfBoundsException
	 *             if uid less than 0
	 */
	public void setUserID(int uid) throws IndexOutOfBoundsException {
		if( (uid < 0) ) {
			throw new IndexOutOfBoundsException("userID must be greater than or equal to zero");
		}
		userID = uid;
	}

	/**
	 * Gets the group id owning the file.
	 * 
	 * @return ID of the group owning this file system node.
	 */
	public int getGroupID() {
		return groupID;
	}

	/**
	 * Sets the group ID of the owner of the file.
	 * 
	 * @param gid
	 *            ID of group owning file
	 * 
	 * @throws IndexOutOfBoundsException
	 *             if GID less than 0
	 */
	public void setGroupID(int gid) throws IndexOutOfBoundsException {
		if( gid < 0 ) {
			throw new IndexOutOfBoundsException("groupID must be greater than or equal to zero");
		}
		groupID = gid;
	}

	/**
	 * Get the node's POSIX permissions.
	 * 
	 * @return POSIX permissions.
	 */
	public short getPosixPermissions() {
		return posixPermissions;
	}

	/**
	 * Set the node's POSIX permissions.
	 * 
	 * @param posixPermissions
	 * 
	 * @throws IndexOutOfBoundsException
	 *             if posixPermissions less than zero.
	 */
	public void setPosixPermissions(short posixPermissions) throws IndexOutOfBoundsException {
		if( posixPermissions < 0 ) {
			throw new IndexOutOfBoundsException("posixPermissions must be greater than or equal to zero");
		}
		this.posixPermissions = posixPermissions;
	}

	/**
	 * Returns the node type of the current node.
	 * 
	 * @return CsVfsDirectory or CsVfsRegFile
	 */
	public final NodeType getType() {
		return type;
	}

	/**
	 * Returns the node type of the current node as integer.
	 * 
	 * @return File type as integer.
	 */
	public final int getTypeInt() {
		// Maps the node type to the integer codes 1 for directory and 2 for regular file, which
		// are passed to the native side.
		return (type == NodeType.CsVfsDirectory) ? EvtatorFSEntryTypeDirectory : EvtatorFSEntryTypeRegularFile;
	}

	/**
	 * Returns the ID of the node.
	 * 
	 * @return ID of the node.
	 */
	public final long getID() {
		return ID;
	}

	@Override
	public String toString() {
		return toDebugString();
	}

	/**
	 * Returns a String showing scalar metadata of a node to build a directory listing:
	 * file type, permissions, references, user and group ID, size, change time and name.
	 * 
	 * @return Directory listing string.
	 */
	public String toDebugString() {
		AbstractCsVfsNode.NodeType nodeType = this.getType();

		StringBuilder sb = new StringBuilder();

		// Builds an ls -l style line: type, rwx triplets for user, group and others, link count,
		// ids, size, change time and name.
		sb.append(NodeType.CsVfsDirectory.equals(nodeType) ? "d" : "-");
		short permissions = getPosixPermissions();
		sb.append((permissions & AbstractCsVfsNode.U_READ) != 0 ? "r" : "-");
		sb.append((permissions & AbstractCsVfsNode.U_WRITE) != 0 ? "w" : "-");
		sb.append((permissions & AbstractCsVfsNode.U_EXECUTE) != 0 ? "x" : "-");
		sb.append((permissions & AbstractCsVfsNode.G_READ) != 0 ? "r" : "-");
		sb.append((permissions & AbstractCsVfsNode.G_WRITE) != 0 ? "w" : "-");
		sb.append((permissions & AbstractCsVfsNode.G_EXECUTE) != 0 ? "x" : "-");
		sb.append((permissions & AbstractCsVfsNode.O_READ) != 0 ? "r" : "-");
		sb.append((permissions & AbstractCsVfsNode.O_WRITE) != 0 ? "w" : "-");
		sb.append((permissions & AbstractCsVfsNode.O_EXECUTE) != 0 ? "x" : "-");
		sb.append(String.format(" % 3d", getReferences()));
		sb.append(String.format("   uid(%3d) gid(%3d)", getUserID(), getGroupID()));
		sb.append("   ").append(getSizeFormatted());
		// A new SimpleDateFormat is created on each call because the class is not thread-safe; it
		// uses the default locale and time zone.
		sb.append(new SimpleDateFormat(" dd MMM yyyy, HH:mm").format(getChangeTime()));
		sb.append(" ").append(this.name);

		return sb.toString();
	}


	/*
	 * Abstract methods
	 */

	/**
	 * Opens the node's binary content.
	 * 
	 * @param context
	 *            The calling user's context.
	 * 
	 * @throws CsVfsException
	 */
	public abstract void open(CsVfsContext context, int mode) throws CsVfsException;

	/**
	 * Closes the node's binary content.
	 * 
	 * @param context
	 *            The calling user's context.
	 * 
	 * @throws CsVfsException
	 */
	public abstract void close(CsVfsContext context, int mode) throws CsVfsException;

	/** Reads up to {@code count} bytes of the node's content starting at {@code offset}. */
	public abstract byte[] read(CsVfsContext context, long offset, final long count, int mode) throws CsVfsException;

}
