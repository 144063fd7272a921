package com.evtator.vfs;

/**
 * Context of the calling user.
 */
public final class CsVfsContext {
	/**
	 * PID of the calling process.
	 */
	public final int processID;
	/**
	 * UID of user.
	 */
	public final int userID;
	/**
	 * GID of user.
	 */
	public final int groupID;
	
	
	/**
	 * Ctor.
	 */
	public CsVfsContext( int procID, int uid, int gid ) {
		// Plain value holder describing the calling process; the values are not checked.
		processID = procID;
		userID = uid;
		groupID = gid;
	}
}
