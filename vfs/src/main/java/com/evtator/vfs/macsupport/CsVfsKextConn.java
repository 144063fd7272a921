/*
 * Carries one kernel request exchange over a native peer address. receiveRequest fills a byte
 * buffer, sendResult writes the reply back, and finish releases the peer. The handler calls them
 * in that order and calls finish in a finally block, so the address is not used after finish.
 */
package com.evtator.vfs.macsupport;

import com.evtator.vfs.CsVfsException;

/**
 * Native receiver/sender for a single kernel request, backed by a native peer address
 * which is released in {@code finish()}.
 */
final class CsVfsKextConn {

	private final long nativePeerAddr;

	CsVfsKextConn(long nativePeerAddr) {
		// Zero or negative addresses are rejected before any native call can see them.
		if (nativePeerAddr <= 0) {
			throw new IllegalStateException("Invalid native peer address");
		}
		this.nativePeerAddr = nativePeerAddr;
	}

	/**
	 * The returned count is what the handler passes on to the request parser as the received
	 * length.
	 */
	int receiveRequest(byte[] rcvBytes, int length) throws IllegalArgumentException, CsVfsException {
		return receiveRequestNative(nativePeerAddr, rcvBytes, length);
	}

	private native int receiveRequestNative(long nativePeerAddr, byte[] rcvBytes, int length)
			throws IllegalArgumentException, CsVfsException;

	void sendResult(byte[] sndBytes, int length) throws IllegalArgumentException, CsVfsException {
		sendResultNative(nativePeerAddr, sndBytes, length);
	}

	private native void sendResultNative(long nativePeerAddr, byte[] sndBytes, int length)
			throws IllegalArgumentException, CsVfsException;

	void finish() {
		finishNative(nativePeerAddr);
	}

	private native void finishNative(long nativePeerAddr);
}
