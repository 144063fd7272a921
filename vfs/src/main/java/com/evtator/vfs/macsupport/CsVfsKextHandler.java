/*
 * A receiver thread loops taking kernel connections from the backend and hands each one to a
 * thread pool. Each pooled task reads one request, resolves its target node, dispatches on the
 * numeric request type to the filesystem object, builds a reply, sends it and releases the
 * connection. The loop stops after ten failed receives in a row, on a closed-peer error, or after
 * an unmount request clears the shared flag.
 */
package com.evtator.vfs.macsupport;

import com.evtator.vfs.AbstractCsVfs;
import com.evtator.vfs.AbstractCsVfsNode;
import com.evtator.vfs.CsVfsContext;
import com.evtator.vfs.CsVfsException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

final class CsVfsKextHandler extends Thread {

	private final static Logger logger = Logger.getLogger(CsVfsKextHandler.class.getName());

	private final MacCsVfsBackend nativeObj;
	/**
	 * Volatile because a pooled worker clears it on unmount while the receive loop reads it.
	 */
	private volatile boolean bContinue = true;

	CsVfsKextHandler(MacCsVfsBackend csVfs) {
		this.nativeObj = csVfs;
	}

	@Override
	public void run() {
		int errorCount = 0;

		// A limit of zero or less gives an unbounded cached pool. Otherwise the pool has a fixed
		// number of threads, and an unbounded queue holds the excess requests until a thread is
		// free.
		int numOfThreads = nativeObj.objCsVfs.getMaxNumParallelRequests();
		ExecutorService threadPool;
		if (numOfThreads <= 0) {
			threadPool = Executors.newCachedThreadPool();
		} else {
			threadPool = new ThreadPoolExecutor(numOfThreads, numOfThreads, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		}
		while (bContinue) {
			// We receive VFS requests from kernel extension joining different worker threads using a thread-pool.
			try {
				// A null connection means the socket receive timeout passed with no request; it
				// still resets the error count.
				CsVfsKextConn kernConn = nativeObj.receiveRequestNative();
				// errorCount: zero after any single received message
				errorCount = 0;
				if (kernConn != null) {
					threadPool.execute(new HandleRequest(kernConn));
				} else {
					logger.info("No VFS requests received from kernel within socket receive timeout");
				}
			} catch (Exception e) {
				errorCount++;
				logger.log(Level.SEVERE, "Failed to receive message from kernel (errorCount " + errorCount + "): " + e.getMessage(), e);
				// Failures must be consecutive: nine failures followed by one success reset the
				// count to 0, while ten in a row end the loop.
				if (errorCount >= 10 || isCriticalException(e)) {
					logger.log(Level.SEVERE, "Giving up. Stopping CsVfsKextHandler thread.");
					bContinue = false;
				}
			}
		}
		// Queued requests still run after shutdown, but no new ones are accepted.
		threadPool.shutdown();
	}

	/**
	 * Each task owns its own request and reply; the reply keeps the request so it can echo its
	 * type and sequence number.
	 */
	private class HandleRequest implements Runnable {
		private final CsVfsKextConn kernConn;
		private final CsVfsKextRequest request;
		private final CsVfsKextReply reply;

		private HandleRequest(CsVfsKextConn kernConn) {
			this.kernConn = kernConn;
			request = new CsVfsKextRequest();
			reply = new CsVfsKextReply(request);
		}

		@Override
		public void run() {
			try {
				byte[] rcvBuf = new byte[1024];
				// The returned length tells wrap how much of the 1024-byte buffer holds the
				// request.
				int rcvLen = kernConn.receiveRequest(rcvBuf, rcvBuf.length);
				AbstractCsVfsNode objNode = null;
				request.wrap(rcvBuf, rcvLen);
				request.log();

				CsVfsContext ctx = request.getContext();

				// The root is matched by id first and taken directly, without a lookup through
				// getNodeByID.
				if (request.getCtxNodeId() == nativeObj.objCsVfs.getRoot().getID()) {
					objNode = nativeObj.objCsVfs.getRoot();
				} else {
					objNode = nativeObj.objCsVfs.getNodeByID(ctx, request.getCtxNodeId());
				}

				switch (request.getReqType()) {
					// get file system attributes
					case 6: {
						reply.fsAtts(nativeObj.objCsVfs);
					}
					break;

					// get node info
					case 10: {
						reply.nodeInfo(objNode);
					}
					break;

					// lookup node by name
					case 256: {
						// The name lookup takes int offset and length, so the long values are
						// narrowed here.
						int offs = (int) request.getOffset();
						int readlen = (int) request.getReadLen();
						String nodePath = request.getNodePath();
						try {
							objNode = nativeObj.objCsVfs.getNodeByName(ctx, objNode.getID(), nodePath, offs, readlen);
							reply.nodeInfo(objNode);
						} catch (CsVfsException e) {
							// Lookup failures reply with the errno itself, not the node-removal
							// status used by the outer catch.
							reply.statusOnly(e.getCErrno(), e);
						}
					}
					break;

					// close
					case 1024: {
						objNode.close(ctx, request.getMode());
						// returns no body
						reply.statusOnly(CsVfsKextReply.ReturnOKState);
					}
					break;

					// open
					case 768: {
						objNode.open(ctx, request.getMode());
						// returns no body
						reply.statusOnly(CsVfsKextReply.ReturnOKState);
					}
					break;

					// chown
					case 1280: {
						// The new owner comes from the request context's ids; the updated node is
						// then returned as node info.
						objNode.setGroupID(ctx.groupID);
						objNode.setUserID(ctx.userID);
						reply.nodeInfo(objNode);
					}
					break;

					// read file content
					case 1792: {
						byte[] readBytes = objNode.read(ctx, request.getOffset(), request.getReadLen(), request.getIoFlags());
						reply.readContent(readBytes);
					}
					break;

					// read directory entries
					case 3072: {
						try {
							AbstractCsVfs.DirentriesResult entries = nativeObj.objCsVfs.getDirentries(ctx, objNode.getID(), request.getOffset(), request.getReadLen());
							reply.readDir(entries);
						} catch (CsVfsException e) {
							// A vanished directory still gets an OK status, with an empty listing
							// marked EOF.
							if (e.getJErrno() == CsVfsException.ErrorCode.NoSuchFileOrDirectory) {
								// directory no longer exists: reply with an empty listing
								reply.readDir(null, e);
							} else {
								reply.statusOnly(e.getCErrno(), e);
							}
						}
					}
					break;

					// inactive
					case 65536: {
						reply.statusOnly(CsVfsKextReply.ReturnOKState);
					}
					break;

					// unmount
					case 2: {
						// Clearing the flag stops the receive loop only after its current receive
						// call returns.
						nativeObj.objCsVfs.userUnmountedFS(ctx);
						// stop receiving
						bContinue = false;
						reply.statusOnly(CsVfsKextReply.ReturnOKState);
					}
					break;

					// unsupported request types
					default: {
						reply.statusOnly(CsVfsKextReply.ReturnInvalidState);
					}
				}
			} catch (Throwable e) {
				// Status selection for failures: NoSuchFileOrDirectory becomes ReturnRemoveNode
				// (70), any other CsVfsException its errno, and any other Throwable
				// ReturnInvalidState (22).
				int errCode = CsVfsKextReply.ReturnInvalidState;
				if (e instanceof CsVfsException) {
					CsVfsException vfsEx = (CsVfsException)e;
					if (vfsEx.getJErrno() == CsVfsException.ErrorCode.NoSuchFileOrDirectory) {
						errCode = CsVfsKextReply.ReturnRemoveNode;
					} else {
						errCode = vfsEx.getCErrno();
					}
				}
				reply.statusOnly(errCode,  e);
			}

			// This runs after success and failure alike, so every received request gets a reply.
			// finish sits in finally so the native peer is released even when sending fails.
			try {
				reply.log();
				byte[] sndBuf = reply.getBytes();
				kernConn.sendResult(sndBuf, sndBuf.length);
			} catch (CsVfsException e) {
				logger.warning("Failed to send result of VFS request: " + e.getMessage() + ", errCode: " + e.getJErrno());
			} catch (Throwable e) {
				logger.warning("Failed to send result of VFS request: " + e);
			} finally {
				kernConn.finish();
			}
		}
	}

	private boolean isCriticalException(Exception e) {
		// A closed-peer error stops the loop at once, whatever the error count. A null message
		// never counts as critical.
		return e.getMessage() != null && e.getMessage().contains("peer has closed its half side of the connection");
	}
}
