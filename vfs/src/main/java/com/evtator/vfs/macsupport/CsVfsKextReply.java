/*
 * Serialises the outcome of one kernel request into a native-byte-order buffer. Each reply has a
 * 12-byte header (request type, sequence number, status) and a body whose layout depends on the
 * builder method called. Every builder call allocates a fresh buffer, so a later call replaces an
 * earlier one. Log text builds up alongside the buffer, and log() writes it, raising the level to
 * WARNING when an exception was recorded.
 */
package com.evtator.vfs.macsupport;

import com.evtator.vfs.AbstractCsVfs;
import com.evtator.vfs.AbstractCsVfsNode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

final class CsVfsKextReply {

	/**
	 * Uses the handler's logger name, so reply output shares its logger and level.
	 */
	private final static Logger logger = Logger.getLogger(CsVfsKextHandler.class.getName());

	static final int ReturnOKState = 0;
	static final int ReturnRemoveNode = 70;	// E_ESTALE
	static final int ReturnInvalidState = 22; // E_EINVAL

	private final CsVfsKextRequest request;
	private final StringBuffer logMsg = new StringBuffer();

	/**
	 * Null until a builder method runs; getBytes needs one of them to have been called first.
	 */
	private ByteBuffer result;
	/**
	 * Set by statusOnly with an exception and by readDir; a non-null value is what raises log() to
	 * WARNING.
	 */
	private Throwable thrown;

	CsVfsKextReply(CsVfsKextRequest request) {
		this.request = request;
	}

	byte[] getBytes() {
		// The backing array is sized exactly as header plus body, so the whole array is the
		// message.
		return result.array();
	}

	/*
	 * Reply with no body, return code response only
	 */
	void statusOnly(int errorCode) {
		initResultBuffer(errorCode);
	}

	void statusOnly(int errorCode, Throwable exception) {
		thrown = exception;
		initResultBuffer(errorCode);
	}

	void fsAtts(AbstractCsVfs objVfs) {
		if (objVfs == null) {
			initResultBuffer(ReturnInvalidState);
		} else {
			// 104 bytes are 13 longs: five counters, then four root timestamps each followed by a
			// zero long.
			initResultBuffer(104, ReturnOKState);
			// FS Atts
			AbstractCsVfsNode objNode = objVfs.getRoot();
			result.putLong(objVfs.getCapacity());
			result.putLong(objVfs.getUsedBytes());
			result.putLong(objVfs.getMaxNumObjects());
			result.putLong(objVfs.getTotalNumFiles());
			result.putLong(objVfs.getTotalNumDirectories());
			// time stamps of the root node
			result.putLong(objNode.getCreateTimeEpoc());
			// Each timestamp is written as a pair whose second long is always zero here.
			result.putLong(0);
			result.putLong(objNode.getModifyTimeEpoc());
			result.putLong(0);
			result.putLong(objNode.getAccessTimeEpoc());
			result.putLong(0);
			result.putLong(objNode.getBackupTimeEpoc());
			result.putLong(0);

			if (logger.isLoggable(request.getLogLevel())) {
				logMsg.append(" capacity(").append(objVfs.getUsedBytes());
				logMsg.append("/").append(objVfs.getCapacity()).append(" bytes)");
				logMsg.append(" nodes(").append(objVfs.getTotalNumFiles()).append(" files");
				logMsg.append("/").append(objVfs.getTotalNumDirectories()).append(" dirs");
				logMsg.append("/").append(objVfs.getMaxNumObjects()).append(" max)");
				logMsg.append(new SimpleDateFormat(" dd MMM yyyy, HH:mm").format(objNode.getModifyTime()));
			}
		}
	}

	void nodeInfo(AbstractCsVfsNode objNode) {
		if (objNode == null) {
			initResultBuffer(ReturnInvalidState);
		} else {
			byte[] nodename = objNode.getName().getBytes(StandardCharsets.UTF_8);
			// return Node Atts, Node Id & nodename
			initResultBuffer(382, ReturnOKState);

			result.putLong(objNode.getReferences());
			result.putLong(objNode.getSize());
			result.putLong(objNode.getCreateTimeEpoc());
			result.putLong(0);
			result.putLong(objNode.getAccessTimeEpoc());
			result.putLong(0);
			result.putLong(objNode.getModifyTimeEpoc());
			result.putLong(0);
			result.putLong(objNode.getChangeTimeEpoc());
			result.putLong(0);
			result.putLong(objNode.getBackupTimeEpoc());
			result.putLong(0);
			result.putInt(objNode.getUserID());
			result.putInt(objNode.getGroupID());
			result.putShort(objNode.getPosixPermissions());
			result.putLong(objNode.getID());
			result.putInt(objNode.getTypeInt());
			// The length counts one byte more than the name; the zero-filled array leaves that
			// byte zero after a shorter name.
			result.putLong(nodename.length + 1);
			result.put(nodename);

			if (logger.isLoggable(request.getLogLevel())) {
				logMsg.append(" N_").append(request.getCtxNodeId());
				logMsg.append(" ").append(objNode.toDebugString());
			}
		}
	}

	void readContent(byte[] bytes) {
		// A null array is sent as zero bytes; the body is an 8-byte length followed by the data.
		int length = (bytes == null) ? 0 : bytes.length;
		initResultBuffer(8 + length, ReturnOKState);
		result.putLong(length);
		if (length > 0) {
			result.put(bytes);
		}

		if (logger.isLoggable(request.getLogLevel())) {
			logMsg.append(" ").append(length).append(" bytes");
			if (bytes != null) {
				logMsg.append(" [");
				// Hex logging shows the first 8 bytes, then "..." and the last 8 when more than 9
				// remain. For 20 bytes: indices 0-7, then "...", then i jumps to 12 and 12-19 are
				// printed. At 17 bytes or fewer, every byte is printed.
				int max = 8;
				for (int i = 0; i < length; i++) {
					if (i >= max) {
						if ((length - i) > 9) {
							logMsg.append("...");
							i = length - 8;
						}
						max = length;
					}
					logMsg.append(String.format("%02x", bytes[i]));
				}
				logMsg.append("]");
			}
		}
	}

	void readDir(AbstractCsVfs.DirentriesResult direntries) {
		readDir(direntries, null);
	}

	void readDir(AbstractCsVfs.DirentriesResult direntries, Throwable exception) {
		thrown = exception;

		int dirLength = 0;
		// A null listing is sent as zero entries with EOF set.
		int eofDir = 1; // EOF
		if (direntries != null) {
			dirLength = direntries.entries.length;
			eofDir = direntries.eofDir ? 1 : 0;
		}

		// 12 bytes cover the int EOF flag and the long count. Each entry takes 276 bytes: 8 for
		// the id, 4 for the type, 8 for the length and 256 for the name.
		initResultBuffer(12 + (dirLength * 276), ReturnOKState);

		result.putInt(eofDir);	// 0:not all entries are read
		result.putLong(dirLength);
		if (direntries == null) {
			return;
		}

		// When an exception was recorded, the listing is logged whenever INFO is enabled.
		boolean loggable = logger.isLoggable((exception != null) ? Level.INFO : request.getLogLevel());
		if (loggable) {
			logMsg.append(" ").append(dirLength).append(" entries");
			logMsg.append(" ").append(eofDir == 1 ? "EOF" : "eof");
		}

		// each entry: id, type, name length and a 256 byte name field
		byte[] nodename = null;
		for (AbstractCsVfsNode node : direntries.entries) {
			String name = node.getName();
			nodename = name.getBytes(StandardCharsets.UTF_8);

			result.putLong(node.getID());
			result.putInt(node.getTypeInt());
			result.putLong(nodename.length + 1);
			result.put(nodename);

			// Skips to the end of the 256-byte name field, leaving its unused bytes zero; a 3-byte
			// name advances 253 more.
			int pos = result.position() + 256 - nodename.length;
			result.position(pos);

			if (loggable) {
				logMsg.append(" {").append(node.getID());
				logMsg.append(" ").append((node.getType().equals(AbstractCsVfsNode.NodeType.CsVfsDirectory)) ? "d" : "-");
				logMsg.append(" \"").append(name).append("\"}");
			}
		}
	}

	private void initResultBuffer(int statusCode) {
		initResultBuffer(0, statusCode);
	}

	private void initResultBuffer(int length, int statusCode) {
		// The 12 header bytes are three ints. Native order is used instead of ByteBuffer's default
		// big-endian.
		result = ByteBuffer.wrap(new byte[length + 12]);
		result.order(ByteOrder.nativeOrder());
		// msg id
		result.putInt(request.getReqType());
		// seq no
		result.putInt(request.getReqSeq());
		// status code
		result.putInt(statusCode);

		// status code as errno name for logging
		logMsg.append((statusCode == 0) ? " __OK______" : (statusCode == 2) ? " E_NOENT___ (No such file or directory)"
				: (statusCode == 5) ? " E_EIO_____ (Input/output error)" : (statusCode == 6) ? " E_ENXIO___ (Device not configured)"
				: (statusCode == 10) ? " E_ECHILD__ (No child processes)" : (statusCode == 13) ? " E_EACCES__ (Permission denied)"
				: (statusCode == 16) ? " E_EBUSY___ (Device / Resource busy)" : (statusCode == 17) ? " E_EEXIST__ (File exists)"
				: (statusCode == 27) ? " E_EFBIG___ (File too large)" : (statusCode == 20) ? " E_ENOTDIR_ (Not a directory)"
				: (statusCode == 21) ? " E_EISDIR__ (Is a directory)" : (statusCode == 66) ? " E_NOTEMPTY (Directory not empty)"
				: (statusCode == 24) ? " E_EMFILE__ (Too many open files)" : (statusCode == 31) ? " E_EMLINK__ (Too many links)"
				: (statusCode == 1) ? " E_EPERM___ (Operation not permitted)" : (statusCode == 22) ? " E_EINVAL__ (Invalid argument)"
				: (statusCode == 12) ? " E_ENOMEM__ (Cannot allocate memory)" : (statusCode == 28) ? " E_ENOSPC__ (No space left on device)"
				: (statusCode == 30) ? " E_ROFS____ (Read-only file system)" : (statusCode == 69) ? " E_EDQUOT__ (Disc quota exceeded)"
				: (statusCode == 78) ? " E_ENOSYS__ (Function not implemented)"
				: (statusCode == 70) ? " E_ESTALE__ (Stale NFS file handle - remove vnode in VFS)" : (" E_" + statusCode));
	}

	// mid-level logging methods
	public void log() {
		// If this level is disabled but an exception was recorded, the request is also logged at
		// WARNING so both appear together.
		Level logLevel = request.getLogLevel();
		// override log level if error occurred
		if (!logger.isLoggable(logLevel) && thrown != null) {
			logLevel = Level.WARNING;
			request.log(logLevel);
		}
		logger.log(logLevel, toString(), thrown);
	}

	@Override
	public String toString() {
		// The request supplies the "Snd" prefix; logMsg holds the status name and body details.
		return request.getLogHead("Snd").append(logMsg).toString();
	}
}
