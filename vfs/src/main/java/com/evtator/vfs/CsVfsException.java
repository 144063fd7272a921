/*
 * Wraps filesystem failures as an IOException carrying two forms of one error: a symbolic
 * ErrorCode and an integer errno. Each constructor takes one form and derives the other through a
 * switch, and the getters return the stored pair. Symbolic codes with no case of their own fall to
 * ENOSYS. Integers with no case keep their value but become InvalidArgument, so the two forms can
 * disagree.
 */
package com.evtator.vfs;

import java.io.IOException;

/**
 * Exception thrown by filesystem operations, encapsulating error codes.
 */
public final class CsVfsException extends IOException {

	private static final long serialVersionUID = 1L;

	public enum ErrorCode {
		NoSuchFileOrDirectory,
		InputOutputError,
		DeviceNotConfigured,
		NoChildProcesses,
		PermissionDenied,
		FileIsInUse,
		FileExists,
		FileTooLarge,
		NotADirectory,
		IsADirectory,
		DirectoryNotEmpty,
		TooManyOpenFiles,
		TooManyLinks,
		OperationNotPermitted,
		InvalidArgument,
		CannotAllocateMemory,
		NoSpaceLeftOnDevice,
		ReadOnlyFilesystem,
		DiscQuotaExceeded,
		FunctionNotImplemented
	}

	/**
	 * These integers are the errno values matched in both constructor switches and returned by
	 * getCErrno; reply status codes sent to the kernel are taken from them.
	 */
	public static final int ENOENT = 2;
	public static final int EIO = 5;
	public static final int ENXIO = 6;
	public static final int ECHILD = 10;
	public static final int EACCES = 13;
	public static final int EBUSY = 16;
	public static final int EEXIST = 17;
	public static final int EFBIG = 27;
	public static final int ENOTDIR = 20;
	public static final int EISDIR = 21;
	public static final int ENOTEMPTY = 66;
	public static final int EMFILE = 24;
	public static final int EMLINK = 31;
	public static final int EPERM = 1;
	public static final int EINVAL = 22;
	public static final int ENOMEM = 12;
	public static final int ENOSPC = 28;
	public static final int ROFS = 30;
	public static final int EDQUOT = 69;
	public static final int ENOSYS = 78;
	/**
	 * ESTALE has no case in either switch, so new CsVfsException(70) reports InvalidArgument from
	 * getJErrno while getCErrno still returns 70.
	 */
	public static final int ESTALE = 70;

	/**
	 * Symbolic form of the error; set once in every constructor.
	 */
	private final ErrorCode jErrno;

	/**
	 * Integer form of the error; set once in every constructor.
	 */
	private final int cErrno;

	/**
	 * With no message given, the message is the enum constant's name, e.g. "FileExists".
	 */
	public CsVfsException(ErrorCode err) {
		this(err, err.toString(), null);
	}

	public CsVfsException(ErrorCode err, String message) {
		this(err, message, null);
	}

	/**
	 * The message stays null even though a cause is given, so getMessage returns null here.
	 */
	public CsVfsException(ErrorCode err, Throwable cause) {
		this(err, null, cause);
	}

	public CsVfsException(ErrorCode err, String message, Throwable cause) {
		super(message, cause);
		jErrno = err;
		// Maps each symbolic code to its errno. FunctionNotImplemented has no case of its own and
		// reaches the default, which still yields ENOSYS.
		switch (jErrno) {
		case NoSuchFileOrDirectory:
			cErrno = ENOENT;
			break;

		case InputOutputError:
			cErrno = EIO;
			break;

		case DeviceNotConfigured:
			cErrno = ENXIO;
			break;

		case NoChildProcesses:
			cErrno = ECHILD;
			break;

		case PermissionDenied:
			cErrno = EACCES;
			break;

		case FileIsInUse:
			cErrno = EBUSY;
			break;

		case FileExists:
			cErrno = EEXIST;
			break;

		case FileTooLarge:
			cErrno = EFBIG;
			break;

		case NotADirectory:
			cErrno = ENOTDIR;
			break;

		case IsADirectory:
			cErrno = EISDIR;
			break;

		case DirectoryNotEmpty:
			cErrno = ENOTEMPTY;
			break;

		case TooManyOpenFiles:
			cErrno = EMFILE;
			break;

		case TooManyLinks:
			cErrno = EMLINK;
			break;

		case OperationNotPermitted:
			cErrno = EPERM;
			break;

		case InvalidArgument:
			cErrno = EINVAL;
			break;

		case CannotAllocateMemory:
			cErrno = ENOMEM;
			break;

		case NoSpaceLeftOnDevice:
			cErrno = ENOSPC;
			break;

		case ReadOnlyFilesystem:
			cErrno = ROFS;
			break;

		case DiscQuotaExceeded:
			cErrno = EDQUOT;
			break;

		default:
			cErrno = ENOSYS;
			break;
		}
	}

	public final ErrorCode getJErrno() {
		return jErrno;
	}

	public final int getCErrno() {
		return cErrno;
	}

	public CsVfsException(int cError) {
		this(cError, null);
	}

	/**
	 * Keeps cError exactly as given and records no cause; only the symbolic form is derived.
	 */
	public CsVfsException(int cError, String message) {
		super(message);
		this.cErrno = cError;

		switch (cErrno) {
		case EPERM:
			jErrno = ErrorCode.OperationNotPermitted;
			break;

		case ENOENT:
			jErrno = ErrorCode.NoSuchFileOrDirectory;
			break;

		case EIO:
			jErrno = ErrorCode.InputOutputError;
			break;

		case ENXIO:
			jErrno = ErrorCode.DeviceNotConfigured;
			break;

		case ECHILD:
			jErrno = ErrorCode.NoChildProcesses;
			break;

		case EACCES:
			jErrno = ErrorCode.PermissionDenied;
			break;

		case EBUSY:
			jErrno = ErrorCode.FileIsInUse;
			break;

		case EEXIST:
			jErrno = ErrorCode.FileExists;
			break;

		case EFBIG:
			jErrno = ErrorCode.FileTooLarge;
			break;

		case ENOTDIR:
			jErrno = ErrorCode.NotADirectory;
			break;

		case EISDIR:
			jErrno = ErrorCode.IsADirectory;
			break;

		case ENOTEMPTY:
			jErrno = ErrorCode.DirectoryNotEmpty;
			break;

		case EMFILE:
			jErrno = ErrorCode.TooManyOpenFiles;
			break;

		case EMLINK:
			jErrno = ErrorCode.TooManyLinks;
			break;

		case EINVAL:
			jErrno = ErrorCode.InvalidArgument;
			break;

		case ENOMEM:
			jErrno = ErrorCode.CannotAllocateMemory;
			break;

		case ENOSPC:
			jErrno = ErrorCode.NoSpaceLeftOnDevice;
			break;

		case ROFS:
			jErrno = ErrorCode.ReadOnlyFilesystem;
			break;

		case EDQUOT:
			jErrno = ErrorCode.DiscQuotaExceeded;
			break;

		case ENOSYS:
			jErrno = ErrorCode.FunctionNotImplemented;
			break;

		// Any unlisted number, e.g. 70 or 99, becomes InvalidArgument while cErrno keeps the
		// original number.
		default:
			jErrno = ErrorCode.InvalidArgument;
			break;
		}
	}
}
