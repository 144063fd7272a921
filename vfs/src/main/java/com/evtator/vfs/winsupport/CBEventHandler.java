/*
 * Serves the callbacks of a CBFSConnect driver from a read-only virtual file system held in an
 * AbstractCsVfs. Each callback resolves nodes through a CsVfsNodeMapping, fills the driver's
 * out-reference parameters, and turns failures into Windows error codes with
 * CsVfsNodeMapping.mapToWinException. An opened node is kept as the user context of the file info
 * from onOpenFile through onReadFile to onCloseFile, and listing state is kept in the enumeration
 * context across onEnumerateDirectory calls. Writing, creating, deleting, renaming, resizing and
 * attribute changes are refused with ERROR_WRITE_PROTECT. Most callbacks trace an entry and an
 * exit line through logMsg, which can raise a suppressed entry line to WARNING when its exit
 * fails.
 */
package com.evtator.vfs.winsupport;

import renrirel.cbfsconnect.CBFSConnect;
import renrirel.cbfsconnect.ECBFSConnectError;
import renrirel.cbfsconnect.ICBDirectoryEnumerationInfo;
import renrirel.cbfsconnect.ICBEnumerateEvents;
import renrirel.cbfsconnect.ICBFileEvents;
import renrirel.cbfsconnect.ICBFileInfo;
import renrirel.cbfsconnect.ICBHandleInfo;
import renrirel.cbfsconnect.ICBNamedStreamsEnumerationInfo;
import renrirel.cbfsconnect.ICBStorageEvents;
import renrirel.cbfsconnect.ICBVolumeEvents;
import renrirel.cbfsconnect.boolRef;
import renrirel.cbfsconnect.byteArrayRef;
import renrirel.cbfsconnect.dateRef;
import renrirel.cbfsconnect.intRef;
import renrirel.cbfsconnect.longRef;
import renrirel.cbfsconnect.stringRef;

import com.evtator.vfs.AbstractCsVfs;
import com.evtator.vfs.AbstractCsVfsNode;
import com.evtator.vfs.CsVfsContext;
import com.evtator.vfs.CsVfsException;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One instance serves the enumerate, file, storage and volume callbacks, so the mapping, the mount
 * type and the trace state are shared by all of them.
 */
public class CBEventHandler implements ICBEnumerateEvents, ICBFileEvents, ICBStorageEvents, ICBVolumeEvents {

	private final static Logger logger = Logger.getLogger(CBEventHandler.class.getName());

	/**
	 * Windows attribute bit flags. FILE_OPEN_FOR_READ has the same value as
	 * FILE_ATTRIBUTE_READONLY, and getNodeValues reports only FILE_ATTRIBUTE_DIRECTORY or
	 * FILE_ATTRIBUTE_NORMAL.
	 */
	public static final int FILE_OPEN_FOR_READ = 0x0001;
	public static final int FILE_ATTRIBUTE_READONLY = 0x0001;
	public static final int FILE_ATTRIBUTE_HIDDEN = 0x0002;
	public static final int FILE_ATTRIBUTE_SYSTEM = 0x0004;
	public static final int FILE_ATTRIBUTE_DIRECTORY = 0x0010;
	public static final int FILE_ATTRIBUTE_ARCHIVE = 0x0020;
	public static final int FILE_ATTRIBUTE_DEVICE = 0x0040;
	public static final int FILE_ATTRIBUTE_NORMAL = 0x0080;
	public static final int FILE_ATTRIBUTE_TEMPORARY = 0x0100;
	public static final int FILE_ATTRIBUTE_SPARSE_FILE = 0x0200;
	public static final int FILE_ATTRIBUTE_REPARSE_POINT = 0x0400;
	public static final int FILE_ATTRIBUTE_COMPRESSED = 0x0800;
	public static final int FILE_ATTRIBUTE_OFFLINE = 0x1000;
	public static final int FILE_ATTRIBUTE_NOT_CONTENT_INDEXED = 0x2000;
	public static final int FILE_ATTRIBUTE_ENCRYPTED = 0x4000;
	public static final int FILE_ATTRIBUTE_INTEGRITY_STREAM = 0x8000;
	public static final int FILE_ATTRIBUTE_VIRTUAL = 0x10000;
	public static final int FILE_ATTRIBUTE_NO_SCRUB_DATA = 0x20000;

	/**
	 * The file system that answers volume queries and is told when the user unmounts or ejects the
	 * storage.
	 */
	private final AbstractCsVfs csVfs;
	/**
	 * Built from csVfs in the constructor. It resolves paths, IDs and enumeration contexts to
	 * nodes, and it is cleared on unmount and on ejection.
	 */
	private final CsVfsNodeMapping mapping;
	// Only DiskPath converts incoming names to lower case
	private MountType mountType = MountType.Unknown;

	/**
	 * Counts trace calls in flight. DirIn and DirBoth raise it and DirOut and DirBoth lower it, so
	 * an entry line and its exit line print the same number.
	 */
	private final AtomicInteger callCnt = new AtomicInteger();
	// Holds an entry (DirIn) message that was not logged, so it can still be logged when the matching exit (DirOut) fails
	private volatile StringBuilder lastNonLoggedMsg = null;

	/**
	 * If the originator process ID cannot be read, the exception is swallowed and the ID stays 0.
	 * The long is cast to int, and the other two context values are always 0.
	 */
	private CsVfsContext context(CBFSConnect sender) {
		longRef processId = new longRef(0);
		try {
			sender.getOriginatorProcessId(processId);
		} catch (Exception e) {
			// ignore
		}
		return new CsVfsContext((int)processId.getValue(), 0, 0);
	}

	enum MountType {
		Unknown, DiskLetter, DiskPath, UNCPath
	}

	public void setMountType(MountType mountType) {
		this.mountType = mountType;
	}

	public CBEventHandler(AbstractCsVfs csVfs) {
		this.csVfs = csVfs;
		this.mapping = new CsVfsNodeMapping(csVfs);
	}

	enum MsgType {
		VN_Open, VN_Close, VN_Read, FS_Unmount, VN_Readdir, FS_Getattr, FS_VGet, VN_Lookup, VN_Getattr, FS_IsAlive, DEBUG
	}

	enum MsgDirection {
		DirBoth, DirIn, DirOut
	}

	/**
	 * Per-file operations trace at INFO, volume-level events at CONFIG, and liveness and debug
	 * lines at FINEST. WARNING is returned only for a MsgType that is not listed in the switch.
	 */
	private static Level getLogLevel(MsgType type) {
		switch (type) {
		case VN_Open:
		case VN_Close:
		case VN_Read:
		case VN_Lookup:
		case VN_Readdir:
		case VN_Getattr:
			return Level.INFO;
		case FS_Unmount:
		case FS_Getattr:
		case FS_VGet:
			return Level.CONFIG;
		case FS_IsAlive:
		case DEBUG:
			return Level.FINEST;
		}
		return Level.WARNING;
	}

	private void logMsg(MsgDirection dir, MsgType type, String msg) {
		logMsg(dir, type, msg, null);
	}

	/**
	 * Builds one trace line: a direction tag, the thread ID padded to five places, the call
	 * counter, a fixed-width event tag, an error field and the message. The counter is raised
	 * before formatting and lowered only after logging.
	 */
	private void logMsg(MsgDirection dir, MsgType type, String msg, Throwable e) {
		if (dir != MsgDirection.DirOut) {
			callCnt.incrementAndGet();
		}
		StringBuilder msgLog = new StringBuilder("acmeVFS:");
		msgLog.append(dir == MsgDirection.DirIn ? " Rcv" : dir == MsgDirection.DirOut ? " Snd" : " RcvSnd");
		msgLog.append(String.format("%5d,%d", Long.valueOf(Thread.currentThread().getId()), Integer.valueOf(callCnt.get())));
		msgLog.append(
							type == MsgType.FS_Unmount ? " FS_Unmount"
								: type == MsgType.FS_Getattr ? " FS_Getattr"
									: type == MsgType.FS_VGet ? " FS_VGet___"
										: type == MsgType.VN_Lookup ? " VN_Lookup_"
											: type == MsgType.VN_Open ? " VN_Open___"
												: type == MsgType.VN_Close ? " VN_Close__"
													: type == MsgType.VN_Getattr ? " VN_Getattr"
														: type == MsgType.VN_Read ? " VN_Read___"
															: type == MsgType.VN_Readdir ? " VN_Readdir"
																: type == MsgType.FS_IsAlive ? " FS_IsAlive"
																	: type == MsgType.DEBUG ? " DEBUG_____" : " ___INVALID");
		// An entry line has no outcome yet, so -1 prints a blank field. An exit or one-shot line
		// with no throwable prints as OK.
		int err = dir == MsgDirection.DirIn ? -1 : 0;
		if (e instanceof ECBFSConnectError) {
			err = ((ECBFSConnectError)e).getErrorCode();
		} else if (e != null) {
			// Throwables that are not CBFSConnect errors get the code chosen by mapToWinException,
			// with -2 as the default, so an unrecognised failure prints as E_EIO.
			err = CsVfsNodeMapping.mapToWinException(e, -2).getErrorCode();
		}
		// Translates the Windows code into a POSIX-style label for the trace. A code not in the
		// chain prints as "E_" followed by the number.
		msgLog.append(							err == 0 ? " __OK______"
								: err == -1 ? "           "
									: err == -2 ? " E_EIO_____ (Input/output error)"
										: err == CsVfsNodeMapping.ERROR_FILE_NOT_FOUND ? " E_NOENT___ (No such file or directory)"
											: err == CsVfsNodeMapping.ERROR_INVALID_FUNCTION ? " E_ENOSYS__ (Function not implemented)"
												: err == CsVfsNodeMapping.ERROR_PATH_NOT_FOUND ? " E_NOENT___ (No such file or directory)"
													: err == CsVfsNodeMapping.ERROR_TOO_MANY_OPEN_FILES ? " E_EMFILE__ (Too many open files)"
														: err == CsVfsNodeMapping.ERROR_ACCESS_DENIED ? " E_EACCES__ (Permission denied)"
															: err == CsVfsNodeMapping.ERROR_INVALID_HANDLE ? " E_EPERM___ (Operation not permitted)"
																: err == CsVfsNodeMapping.ERROR_NOT_ENOUGH_MEMORY ? " E_ENOMEM__ (Cannot allocate memory)"
																	: err == CsVfsNodeMapping.ERROR_OUTOFMEMORY ? " E_ENOSPC__ (No space left on device)"
																		: err == CsVfsNodeMapping.ERROR_WRITE_PROTECT ? " E_ROFS____ (Read-only file system)"
																			: err == CsVfsNodeMapping.ERROR_CURRENT_DIRECTORY ? " E_EISDIR__ (Is a directory)"
																				: err == CsVfsNodeMapping.ERROR_FILE_EXISTS ? " E_EEXIST__ (File exists)"
																					: err == CsVfsNodeMapping.ERROR_DIR_NOT_EMPTY ? " E_NOTEMPTY (Directory not empty)"
																						: err == CsVfsNodeMapping.ERROR_BAD_ARGUMENTS ? " E_EINVAL__ (Invalid argument)"
																							: err == CsVfsNodeMapping.ERROR_BUSY ? " E_EBUSY___ (Device / Resource busy)"
																								: err == CsVfsNodeMapping.ERROR_FILE_TOO_LARGE ? " E_EFBIG___ (File too large)"
																									: err == CsVfsNodeMapping.ERROR_PAGEFILE_QUOTA_EXCEEDED ? " E_EDQUOT__ (Disc quota exceeded)"
																										: err == CsVfsNodeMapping.ERROR_TOO_MANY_LINKS ? " E_EMLINK__ (Too many links)" : " E_" + err);
		msgLog.append(" ").append(msg);
		Level logLevel = getLogLevel(type);
		// An entry whose level is disabled is not dropped but kept. If its exit then fails while
		// that level is still disabled, both lines are logged at WARNING. Example: VN_Read traces
		// at INFO; with the logger at WARNING the entry is kept, and a failed read logs the entry
		// and the exit together.
		if (dir == MsgDirection.DirIn) { // Entry
			lastNonLoggedMsg = logger.isLoggable(logLevel) ? null : msgLog;
		} else if (dir == MsgDirection.DirOut && e != null && !logger.isLoggable(logLevel)) { // Exit + got an exception
			logLevel = Level.WARNING;
			if (lastNonLoggedMsg != null) {
				logger.log(logLevel, lastNonLoggedMsg.toString());
			}
			lastNonLoggedMsg = null;
		}
		// An entry that is not loggable is still passed here, and the logger discards it itself.
		logger.log(logLevel, msgLog.toString(), e);
		// The decrement comes after logging, so the exit line shows the same counter as its entry.
		if (dir != MsgDirection.DirIn) {
			callCnt.decrementAndGet();
		}
	}

	/**
	 * Only a DiskPath mount lower-cases names, so that lookups against the mapping see one form of
	 * each name.
	 */
	private String fixStr(String str) {
		return mountType == MountType.DiskPath ? str.toLowerCase() : str;
	}

	/**
	 * Renders an argument for the trace without changing it. Handle and context objects show only
	 * as "(ptr)", and any failure while reading a value, or a type that is not listed, gives
	 * "(????)".
	 */
	private String describe(Object obj, String label) {
		try {
			if (obj == null) {
				return label + "(NULL)";
			} else if (obj instanceof ICBFileInfo) {
				return label + "(\"" + ((ICBFileInfo)obj).getFileName() + "\",\"" + ((ICBFileInfo)obj).getAttributes() + "\")";
			} else if (obj instanceof ICBHandleInfo) {
				return label + "(ptr)";
			} else if (obj instanceof ICBNamedStreamsEnumerationInfo) {
				return label + "(ptr)";
			} else if (obj instanceof ICBDirectoryEnumerationInfo) {
				return label + "(ptr)";
			} else if (obj instanceof boolRef) {
				return label + "(" + ((boolRef)obj).getValue() + ")";
			} else if (obj instanceof byteArrayRef) {
				return label + "(" + ((byteArrayRef)obj).getValue().length + " bytes)";
			} else if (obj instanceof dateRef) {
				return label + "(" + ((dateRef)obj).getValue().toGMTString() + ")";
			} else if (obj instanceof intRef) {
				return label + "(" + ((intRef)obj).getValue() + ")";
			} else if (obj instanceof longRef) {
				return label + "(" + ((longRef)obj).getValue() + ")";
			} else if (obj instanceof stringRef) {
				return label + "(" + ((stringRef)obj).getValue() + ")";
			} else if (obj instanceof String) {
				return label + "(" + ((String)obj) + ")";
			} else if (obj instanceof java.util.Date) {
				return label + "(" + ((java.util.Date)obj).toGMTString() + ")";
			}
		} catch (Throwable e) {
			// catch prevents sabotage of a tracing when a null-pointer or other happens
		}
		return label + "(????)";
	}

	/**
	 * Primitive overloads are needed because a boxed Integer, Long or Boolean passed to
	 * describe(Object, String) matches no branch there and would print "(????)".
	 */
	private String describe(int val, String label) {
		return label + "(" + val + ")";
	}

	private String describe(long val, String label) {
		return label + "(" + val + ")";
	}

	private String describe(boolean val, String label) {
		return label + "(" + val + ")";
	}

	@Override
	public void onCloseDirectoryEnumeration(CBFSConnect sender, ICBFileInfo directoryInfo, ICBDirectoryEnumerationInfo enummerationContext) throws Exception {
		// Drops the listing state kept in the enumeration context once the driver ends the
		// enumeration.
		mapping.resetEnummerationContext(enummerationContext);
	}

	@Override
	public void onEnumerateDirectory(CBFSConnect inSender, ICBFileInfo inDirectoryInfo, ICBHandleInfo inoutHandleInfo,
																		ICBDirectoryEnumerationInfo inoutEnumerationContext, String inMask, int inIndex, boolean inRestart,
																		boolRef outFileFound, stringRef outFileName, stringRef outShortFileName, dateRef outCreateDate, dateRef outLastAccess,
																		dateRef outLastWrite, dateRef outChangeTime, longRef outFileSize, longRef outSpaceUsed, longRef outFileID,
																		longRef outFileAttributes, longRef outReparseTag) throws Exception {
		MsgType msg = MsgType.VN_Lookup;
		logMsg(MsgDirection.DirIn, msg, "onEnumerateDirectory(" + describe(inDirectoryInfo, "directoryInfo") + "," + describe(inoutHandleInfo, "handleInfo") + ","
				+ describe(inoutEnumerationContext, "enumerationInfo") + "," + describe(inMask, "inMask") + "," + describe(inIndex, "inIndex") + ","
				+ describe(inRestart, "inRestart") + "," + describe(outFileFound, "outFileFound") + "," + describe(outFileName, "outFileName") + ","
				+ describe(outShortFileName, "outShortFileName") + "," + describe(outCreateDate, "outCreateDate") + "," + describe(outLastAccess, "outLastAccess") + ","
				+ describe(outLastWrite, "outLastWrite") + "," + describe(outChangeTime, "outChangeTime") + "," + describe(outFileSize, "outEof") + ","
				+ describe(outSpaceUsed, "outAllocationSize") + "," + describe(outFileID, "outFileID") + "," + describe(outFileAttributes, "outFileAttributes") + ")");
		// Kept so the finally block can log the failure, including one that is swallowed below.
		Throwable e = null;
		// Set once the directory is resolved; after that "not found" only means no (further) match.
		boolean dirResolved = false;
		try {
			CsVfsContext context = context(inSender);
			AbstractCsVfsNode child = null;
			// On a restart the stored state is reset before the user context is checked, so a
			// restarted listing is resolved the same way as a new one.
			if (inRestart) {
				mapping.resetEnummerationContext(inoutEnumerationContext);
			}
			// A null user context means a listing with no stored state yet. The directory is
			// resolved and the first match is fetched by mask; later calls continue from the
			// stored context instead.
			if (inoutEnumerationContext.getUserContext() == null) {
				AbstractCsVfsNode parent = mapping.getNode(context, inDirectoryInfo);
				dirResolved = true;
				long parentId = parent.getID();
				// "*" lists all children, any other mask filters them
				if (inMask.equals("*")) {
					child = mapping.getNode(context, parentId, inoutEnumerationContext);
				} else {
					child = mapping.getNode(context, parentId, fixStr(inMask), inoutEnumerationContext);
				}
			} else {
				dirResolved = true;
				child = mapping.getNode(inoutEnumerationContext);
			}
			// A null child means no further entry. Reporting outFileFound false ends the listing
			// without an error.
			if (child != null) {
				getNodeValues(inSender, child, outFileFound, outCreateDate, outLastAccess, outLastWrite, outChangeTime, outFileSize, outSpaceUsed, outFileID,
						outFileAttributes, outFileName);
			} else {
				outFileFound.setValue(false);
			}
		} catch (Throwable ex) {
			e = ex;
			// outFileFound is cleared before any rethrow, so the driver never sees a found flag
			// left over from an earlier call.
			outFileFound.setValue(false);
			// No match for the mask or an empty directory ends the enumeration; a directory that
			// cannot be resolved, or any other failure, is reported.
			if (!dirResolved || !(ex instanceof CsVfsException) || ((CsVfsException)ex).getJErrno() != CsVfsException.ErrorCode.NoSuchFileOrDirectory) {
				// Example: a mask with no match in a resolved directory throws
				// NoSuchFileOrDirectory, which is swallowed as the end of the listing. The same
				// exception while the directory itself is being resolved is rethrown, with
				// ERROR_PATH_NOT_FOUND as the default code.
				throw CsVfsNodeMapping.mapToWinException(ex, CsVfsNodeMapping.ERROR_PATH_NOT_FOUND);
			}
		} finally {
			// The exit line carries e even when the exception was swallowed, so a plain end of a
			// listing still appears in the trace with an error code.
			logMsg(MsgDirection.DirOut, msg,
							"onEnumerateDirectory(" + describe(inDirectoryInfo, "directoryInfo") + "," + describe(inoutHandleInfo, "handleInfo") + ","
									+ describe(inoutEnumerationContext, "enumerationInfo") + "," + describe(inMask, "inMask") + "," + describe(inIndex, "inIndex") + ","
									+ describe(inRestart, "inRestart") + "," + describe(outFileFound, "outFileFound") + "," + describe(outFileName, "outFileName") + ","
									+ describe(outShortFileName, "outShortFileName") + "," + describe(outCreateDate, "outCreateDate") + "," + describe(outLastAccess, "outLastAccess") + ","
									+ describe(outLastWrite, "outLastWrite") + "," + describe(outChangeTime, "outChangeTime") + "," + describe(outFileSize, "outEof") + ","
									+ describe(outSpaceUsed, "outAllocationSize") + "," + describe(outFileID, "outFileID") + "," + describe(outFileAttributes, "outFileAttributes")
									+ ")", e);
		}
	}

	@Override
	public void onIsDirectoryEmpty(CBFSConnect inSender, ICBFileInfo inDirectoryInfo, String inFileName, boolRef outIsEmpty) throws Exception {
		// The name is normalised before the entry is logged, so both trace lines show the form
		// used for the lookup.
		inFileName = fixStr(inFileName);
		MsgType msg = MsgType.VN_Readdir;
		logMsg(MsgDirection.DirIn, msg, "onIsDirectoryEmpty(" + describe(inDirectoryInfo, "directoryInfo") + describe(inFileName, "inFileName")
				+ describe(outIsEmpty, "outIsEmpty") + ")");
		Throwable e = null;
		try {
			// Emptiness is decided from the normalised file name alone. directoryInfo appears only
			// in the trace.
			boolean isEmpty = mapping.isEmpty(context(inSender), inFileName);
			outIsEmpty.setValue(isEmpty);
		} catch (Throwable ex) {
			e = ex;
			throw CsVfsNodeMapping.mapToWinException(ex, CsVfsNodeMapping.ERROR_PATH_NOT_FOUND);
		} finally {
			logMsg(MsgDirection.DirOut, msg,
							"onIsDirectoryEmpty(" + describe(inDirectoryInfo, "directoryInfo") + describe(inFileName, "inFileName") + describe(outIsEmpty, "outIsEmpty") + ")", e);
		}
	}

	@Override
	public void onCanFileBeDeleted(CBFSConnect inSender, ICBFileInfo inFileInfo, ICBHandleInfo inFileHandle, boolRef outCanBeDeleted) throws Exception {
		// Deletion is always refused. The flag is set before the single DEBUG line so the trace
		// shows the answer.
		outCanBeDeleted.setValue(false);
		logMsg(MsgDirection.DirBoth, MsgType.DEBUG, "onCanFileBeDeleted(" + describe(inFileInfo, "inFileInfo") + "," + describe(inFileHandle, "inFileHandle")
				+ "," + describe(outCanBeDeleted, "outCanBeDeleted") + ")");
	}

	@Override
	public void onGetFileNameByFileId(CBFSConnect inSender, long inFileId, stringRef outFilePath) throws Exception {
		logMsg(MsgDirection.DirIn, MsgType.FS_VGet, "onGetFileNameByFileId(" + describe(inFileId, "inFileId") + "," + describe(outFilePath, "outFilePath") + ")");
		// Reverse lookup from file ID to path. A null result means the mapping does not know the
		// ID.
		String path = mapping.getNodePath(inFileId);
		if (path == null) {
			ECBFSConnectError noFile = new ECBFSConnectError(CsVfsNodeMapping.ERROR_FILE_NOT_FOUND);
			// The exit line is logged before the throw because this method has no finally block.
			logMsg(MsgDirection.DirOut, MsgType.FS_VGet, "onGetFileNameByFileId(" + describe(inFileId, "inFileId") + "," + describe(outFilePath, "outFilePath") + ") -> NO FILE FOUND", noFile);
			throw noFile;
		}
		outFilePath.setValue(path);
		logMsg(MsgDirection.DirOut, MsgType.FS_VGet, "onGetFileNameByFileId(" + describe(inFileId, "inFileId") + "," + describe(outFilePath, "outFilePath") + ")");
	}

	@Override
	public void onOpenFile(CBFSConnect inSender, String inFileName, long inDesiredAccess, long inSharedMode, long inOptions, ICBFileInfo inoutFileInfo,
											ICBHandleInfo outFileHandleContext) throws Exception {
		// The context is captured before the name is normalised or logged, and it is passed to
		// both the lookup and node.open.
		CsVfsContext context = context(inSender);
		inFileName = fixStr(inFileName);
		MsgType msg = MsgType.VN_Open;
		logMsg(MsgDirection.DirIn, msg, "onOpenFile(" + describe(inFileName, "inFileName") + "," + describe(inDesiredAccess, "inDesiredAccess") + ","
				+ describe(inSharedMode, "inSharedMode") + "," + describe(inOptions, "arg4") + describe(inoutFileInfo, "inoutFileInfo") + ","
				+ describe(outFileHandleContext, "outFileHandleContext") + ")");

		Throwable exception = null;
		try {
			// The node is resolved from the normalised path and opened. A failure in either step
			// leaves no user context set on the file info.
			AbstractCsVfsNode node = mapping.getNode(context, inFileName);
			node.open(context, 1);
			// onReadFile and onCloseFile fetch the node from here, so this is the link between an
			// open and its later reads and close.
			inoutFileInfo.setUserContext(node);
		} catch (Throwable e) {
			exception = e;
			throw CsVfsNodeMapping.mapToWinException(e, CsVfsNodeMapping.ERROR_FILE_NOT_FOUND);
		} finally {
			logMsg(MsgDirection.DirOut, msg,
							"onOpenFile(" + describe(inFileName, "inFileName") + "," + describe(inDesiredAccess, "inDesiredAccess") + "," + describe(inSharedMode, "inSharedMode") + ","
									+ describe(inOptions, "arg4") + describe(inoutFileInfo, "inoutFileInfo") + "," + describe(outFileHandleContext, "outFileHandleContext") + ")",
							exception);
		}
	}

	@Override
	public void onReadFile(CBFSConnect inSender, ICBFileInfo inFileInfo, long inPosition, byteArrayRef outBuffer, int inBytesToRead, intRef outBytesRead)
																throws Exception {
		CsVfsContext context = context(inSender);
		MsgType msg = MsgType.VN_Read;
		logMsg(MsgDirection.DirIn, msg, "onReadFile(" + describe(inFileInfo, "inFileInfo") + "," + describe(inPosition, "inPosition") + "," + describe(outBuffer, "outBuffer")
				+ "," + describe(inBytesToRead, "inBytesToRead") + "," + describe(outBytesRead, "outBytesRead") + ")");
		Throwable exception = null;
		try {
			// A missing user context means the file info was never opened here, or was already
			// closed. It is reported as NoSuchFileOrDirectory and mapped below.
			AbstractCsVfsNode node = (AbstractCsVfsNode)inFileInfo.getUserContext();
			if (node == null) {
				throw new CsVfsException(CsVfsException.ErrorCode.NoSuchFileOrDirectory);
			}
			byte[] data = node.read(context, inPosition, inBytesToRead, 1);
			outBuffer.setValue(data);
			// The byte count comes from the length of the returned array, not from inBytesToRead.
			outBytesRead.setValue(data.length);
		} catch (Throwable e) {
			exception = e;
			throw CsVfsNodeMapping.mapToWinException(e, CsVfsNodeMapping.ERROR_FILE_NOT_FOUND);
		} finally {
			logMsg(MsgDirection.DirOut, msg,
							"onReadFile(" + describe(inFileInfo, "inFileInfo") + "," + describe(inPosition, "inPosition") + "," + describe(outBuffer, "outBuffer") + ","
									+ describe(inBytesToRead, "inBytesToRead") + "," + describe(outBytesRead, "outBytesRead") + ")", exception);
		}
	}

	@Override
	public void onWriteFile(CBFSConnect inSender, ICBFileInfo inFileInfo, long inPosition, byteArrayRef inBuffer, int inBytesToWrite, intRef outBytesWritten)
																throws Exception {
		// All writes are refused with ERROR_WRITE_PROTECT.
		throw new ECBFSConnectError(CsVfsNodeMapping.ERROR_WRITE_PROTECT);
	}

	@Override
	public void onCloseFile(CBFSConnect inSender, ICBFileInfo inFileInfo, ICBHandleInfo inFileHandleContext) throws Exception {
		CsVfsContext context = context(inSender);
		MsgType msg = MsgType.VN_Close;
		logMsg(MsgDirection.DirIn, msg, "onCloseFile(" + describe(inFileInfo, "inFileInfo") + "," + describe(inFileHandleContext, "inFileHandleContext") + ")");
		Throwable exception = null;
		try {
			AbstractCsVfsNode node = (AbstractCsVfsNode)inFileInfo.getUserContext();
			if (node == null) {
				throw new CsVfsException(CsVfsException.ErrorCode.NoSuchFileOrDirectory);
			}
			node.close(context, 1);
		} catch (Throwable e) {
			exception = e;
			throw CsVfsNodeMapping.mapToWinException(e, CsVfsNodeMapping.ERROR_FILE_NOT_FOUND);
		} finally {
			// The user context is cleared even when close fails, so a later read on the same file
			// info reports not found instead of using a closed node.
			inFileInfo.setUserContext(null);
			logMsg(MsgDirection.DirOut, msg,
							"onCloseFile(" + describe(inFileInfo, "inFileInfo") + "," + describe(inFileHandleContext, "inFileHandleContext") + ")", exception);
		}
	}

	/**
	 * No per-handle cleanup is done, because opens are released only in onCloseFile.
	 */
	@Override
	public void onCleanupFile(CBFSConnect inSender, ICBFileInfo inFileInfo, ICBHandleInfo inFileHandle) throws Exception {
		// Ignore
	}

	/**
	 * There is nothing to flush because nothing is ever written.
	 */
	@Override
	public void onFlushFile(CBFSConnect inSender, ICBFileInfo inFileInfo) throws Exception {
		// Ignore
	}

	/**
	 * Copies node metadata into the driver's out-references. It is shared by directory enumeration
	 * and onGetFileInfo, and only the enumeration path passes a name reference.
	 */
	private void getNodeValues(CBFSConnect inSender, AbstractCsVfsNode node, boolRef outFileExists, dateRef outCreationTime, dateRef outLastAccessTime,
															dateRef outLastWriteTime, dateRef outChangeTime, longRef outSizeOfFile, longRef outAllocationSize, longRef outFileId,
															longRef outFileAttributes, stringRef outDefaultFileName) throws Exception {
		outFileExists.setValue(true);
		outCreationTime.setValue(node.getCreateTime());
		outLastAccessTime.setValue(node.getAccessTime());
		outLastWriteTime.setValue(node.getModifyTime());
		outChangeTime.setValue(node.getChangeTime());
		long s = node.getSize();
		outSizeOfFile.setValue(s);
		int sectorSize = inSender.getSectorSize();
		// The allocation size is the size rounded up to whole sectors. Example: size 1000 with
		// 512-byte sectors gives (1000+511)/512 = 2 sectors, so 1024 bytes; size 0 gives 0.
		long clusterSize = ((s + sectorSize - 1) / sectorSize);
		outAllocationSize.setValue(clusterSize * sectorSize);
		outFileId.setValue(node.getID());
		// Every node is reported either as a directory or as a normal file, with no other
		// attribute bits.
		outFileAttributes.setValue(node.getType() == AbstractCsVfsNode.NodeType.CsVfsDirectory ? FILE_ATTRIBUTE_DIRECTORY : FILE_ATTRIBUTE_NORMAL);
		if (outDefaultFileName != null) {
			outDefaultFileName.setValue(node.getName());
		}
	}

	@Override
	public void onGetFileInfo(CBFSConnect sender, String fileName, boolRef outFileExists, dateRef outCreationTime, dateRef outLastAccessTime, dateRef outLastWriteTime,
														dateRef outChangeTime, longRef outSizeOfFile, longRef outAllocationSize, longRef outFileId, longRef outFileAttributes,
														longRef outFileLinks, longRef outReparseTag, stringRef outDefaultFileName, stringRef outRealFileName) throws Exception {
		MsgType msg = MsgType.VN_Getattr;
		logMsg(MsgDirection.DirIn, msg, "onGetFileInfo(" + describe(fileName, "inFileName") + "," + describe(outFileExists, "outFileExists") + ","
				+ describe(outCreationTime, "outCreationTime") + "," + describe(outLastAccessTime, "outLastAccessTime") + "," + describe(outLastWriteTime, "outLastWriteTime") + ","
				+ describe(outChangeTime, "outChangeTime") + "," + describe(outSizeOfFile, "outEndOfFile") + "," + describe(outAllocationSize, "outAllocationSize") + ","
				+ describe(outFileId, "outFileId") + "," + describe(outFileAttributes, "outFileAttributes") + "," + describe(outFileLinks, "outNumberOfLinks") + ","
				+ describe(outDefaultFileName, "outShortFileName") + "," + describe(outRealFileName, "outRealFileName") + ")");
		CsVfsContext context = context(sender);
		// Normalisation happens after the entry is logged, so the entry shows the name as received
		// and the exit shows the lowered name.
		fileName = fixStr(fileName);
		Throwable exception = null;
		try {
			AbstractCsVfsNode node = mapping.getNode(context, fileName);
			getNodeValues(sender, node, outFileExists, outCreationTime, outLastAccessTime, outLastWriteTime, outChangeTime, outSizeOfFile, outAllocationSize, outFileId,
					outFileAttributes, null);
			// Every node found is reported with exactly one link.
			outFileLinks.setValue(1);
		} catch (CsVfsException e) {
			exception = e;
			outFileExists.setValue(false);
		}
		logMsg(MsgDirection.DirOut, msg,
						"onGetFileInfo(" + describe(fileName, "inFileName") + "," + describe(outFileExists, "outFileExists") + "," + describe(outCreationTime, "outCreationTime") + ","
								+ describe(outLastAccessTime, "outLastAccessTime") + "," + describe(outLastWriteTime, "outLastWriteTime") + "," + describe(outChangeTime, "outChangeTime")
								+ "," + describe(outSizeOfFile, "outEndOfFile") + "," + describe(outAllocationSize, "outAllocationSize") + "," + describe(outFileId, "outFileId") + ","
								+ describe(outFileAttributes, "outFileAttributes") + "," + describe(outFileLinks, "outNumberOfLinks") + "," + describe(outDefaultFileName, "outShortFileName")
								+ "," + describe(outRealFileName, "outRealFileName") + ")", exception);
	}

	@Override
	public void onCreateFile(CBFSConnect inSender, String inFileName, long inDesiredAccess, long inFileAttibutes, long inShareMode, ICBFileInfo inFileInfo,
														ICBHandleInfo outFileHandleContext) throws Exception {
		// Creating files is refused.
		throw new ECBFSConnectError(CsVfsNodeMapping.ERROR_WRITE_PROTECT);
	}

	@Override
	public void onDeleteFile(CBFSConnect inSender, ICBFileInfo inFileInfo) throws Exception {
		// Deleting is refused.
		throw new ECBFSConnectError(CsVfsNodeMapping.ERROR_WRITE_PROTECT);
	}

	@Override
	public void onRenameOrMove(CBFSConnect inSender, ICBFileInfo inFileInfo, String inNewFileName) throws Exception {
		// Renaming and moving are refused.
		throw new ECBFSConnectError(CsVfsNodeMapping.ERROR_WRITE_PROTECT);
	}

	@Override
	public void onSetAllocationSize(CBFSConnect inSender, ICBFileInfo inFileInfo, long inAllocationSize) throws Exception {
		// Resizing the allocation is refused.
		throw new ECBFSConnectError(CsVfsNodeMapping.ERROR_WRITE_PROTECT);
	}

	@Override
	public void onSetEndOfFile(CBFSConnect inSender, ICBFileInfo inFileInfo, long inEndOfFile) throws Exception {
		// Changing the end of file is refused.
		throw new ECBFSConnectError(CsVfsNodeMapping.ERROR_WRITE_PROTECT);
	}

	@Override
	public void onSetValidDataLength(CBFSConnect sender, ICBFileInfo fileInfo, long validDataLenght) throws Exception {
		// Unlike the other write callbacks, this one only traces and does not refuse.
		logMsg(MsgDirection.DirBoth, MsgType.DEBUG,
						"onSetValidDataLength(" + describe(fileInfo, "fileInfo") + "," + describe(validDataLenght, "validDataLenght") + ")");
	}

	@Override
	public void onSetFileAttributes(CBFSConnect sender, ICBFileInfo fileInfo, ICBHandleInfo handleInfo, java.util.Date creationTime, java.util.Date lastAccessTime,
																	java.util.Date lastWriteTime, java.util.Date changeTime, long fileAttributes) throws Exception {
		// Attribute and time changes are refused.
		throw new ECBFSConnectError(CsVfsNodeMapping.ERROR_WRITE_PROTECT);
	}

	@Override
	public void onMount(CBFSConnect inSender) throws Exception {
		// Mounting needs no work here beyond a debug trace.
		logMsg(MsgDirection.DirBoth, MsgType.DEBUG, "onMount()");
	}

	@Override
	public void onStorageEjected(CBFSConnect inSender) throws Exception {
		logMsg(MsgDirection.DirIn, MsgType.FS_Unmount, "onStorageEjected()");
		// The file system is notified first and the mapping is cleared after, so no node resolved
		// before the unmount survives it. onUnmount follows the same steps.
		csVfs.userUnmountedFS(context(inSender));
		mapping.clear();
		logMsg(MsgDirection.DirOut, MsgType.FS_Unmount, "onStorageEjected()");
	}

	@Override
	public void onUnmount(CBFSConnect inSender) throws Exception {
		logMsg(MsgDirection.DirIn, MsgType.FS_Unmount, "onUnmount()");
		// Same steps as onStorageEjected: notify the file system, then drop all mapped nodes.
		csVfs.userUnmountedFS(context(inSender));
		mapping.clear();
		logMsg(MsgDirection.DirOut, MsgType.FS_Unmount, "onUnmount()");
	}

	@Override
	public void onGetVolumeID(CBFSConnect sender, intRef volId) throws Exception {
		logMsg(MsgDirection.DirIn, MsgType.FS_Getattr, "onGetVolumeID(" + describe(volId, "volId") + ")");
		// The volume ID is the root node's ID cast to int, so the high 32 bits are discarded.
		volId.setValue((int)csVfs.getRoot().getID());
		logMsg(MsgDirection.DirOut, MsgType.FS_Getattr, "onGetVolumeID(" + describe(volId, "volId") + ")");
	}

	@Override
	public void onGetVolumeLabel(CBFSConnect sender, stringRef outVolName) throws Exception {
		logMsg(MsgDirection.DirIn, MsgType.FS_Getattr, "onGetVolumeLabel(" + describe(outVolName, "outVolName") + ")");
		// The volume label is the root node's name.
		outVolName.setValue(csVfs.getRoot().getName());
		logMsg(MsgDirection.DirOut, MsgType.FS_Getattr, "onGetVolumeLabel(" + describe(outVolName, "outVolName") + ")");
	}

	/**
	 * Label changes are accepted and ignored.
	 */
	@Override
	public void onSetVolumeLabel(CBFSConnect sender, String newVolName) throws Exception {
		// Noop
	}

	@Override
	public void onGetVolumeSize(CBFSConnect sender, longRef outTotalAllocationUnits, longRef outAvailableAllocationUnits) throws Exception {
		logMsg(MsgDirection.DirIn, MsgType.FS_Getattr, "onGetVolumeSize(" + describe(outTotalAllocationUnits, "outTotalAllocationUnits") + ","
				+ describe(outAvailableAllocationUnits, "outAvailableAllocationUnits") + ")");
		// Both sizes are counted in sectors, with capacity rounded up. Example: capacity 10000
		// with 512-byte sectors gives (10000+511)/512 = 20 units, and 1500 used bytes round up to
		// 3 sectors, so 17 units are free.
		int sectorSize = sender.getSectorSize();
		long total = (csVfs.getCapacity() + sectorSize - 1) / sectorSize;
		// Used bytes are rounded up to whole sectors
		long free = total - ((csVfs.getUsedBytes() + sectorSize - 1) / sectorSize);
		outTotalAllocationUnits.setValue(total);
		// Free space is clamped at 0 when the used bytes, once rounded, exceed the capacity.
		outAvailableAllocationUnits.setValue(free < 0 ? 0 : free);
		logMsg(MsgDirection.DirOut, MsgType.FS_Getattr, "onGetVolumeSize(" + describe(outTotalAllocationUnits, "outTotalAllocationUnits") + ","
				+ describe(outAvailableAllocationUnits, "outAvailableAllocationUnits") + ")");
	}
}
