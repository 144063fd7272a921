package com.evtator.client.support.action;

import com.evtator.client.support.applet.AppEnvironment;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static helper class to execute Actions in a separate thread.
 * 
 */
public class ActionManager {
	private static final Logger logger = Logger.getLogger(ActionManager.class.getName());
	
	//------------------------------------------------------------------------------------------
    // ThreadPool
	//------------------------------------------------------------------------------------------

	/** 
	 * Default number of threads in the pool. 
	 * @see #setCorePoolSize(int)
	 * @see #getCorePoolSize()
	 */
	public static final int DEFAULT_CORE_POOL_SIZE = 5;
	
	/** ThreadPool for Action execution. */
	private static final ThreadPoolExecutor threadPool = createThreadPool();

	/**
	 * Core and maximum are both 5 and the queue is unbounded, so extra actions wait in the queue
	 * instead of getting new threads.
	 */
	private static ThreadPoolExecutor createThreadPool() {
		ThreadPoolExecutor threadPool = 
			new ThreadPoolExecutor(
				// core pool size, keep those many Threads alive
				DEFAULT_CORE_POOL_SIZE, 
				// maximum pool size, if we exceed core pool, more threads are created on demand, but at most this many
				DEFAULT_CORE_POOL_SIZE, 
				// idle time, how long until we recoup an idle thread that is not core pool
				0, TimeUnit.MILLISECONDS, 
				new LinkedBlockingQueue<Runnable>());
		
		// the numbers are equal to fixed thread pool
		
		// set thread factory for setting thread properties, such as daemon=true
		threadPool.setThreadFactory(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable cmd) {
				Thread th = new Thread(cmd);
				th.setPriority(Thread.NORM_PRIORITY);
				// Daemon threads keep running actions from holding the JVM open on exit.
				th.setDaemon(true);
				return th;
			}
		});
		
		return threadPool;
	} // createThreadPool
	
	/** 
	 * Get current size of the thread pool.  
     * @see #setCorePoolSize(int) 
     * @return current size.
     */
	public static final int getCorePoolSize() {
		return threadPool.getCorePoolSize();
	}

	/** 
	 * Set the number of threads in the pool.
	 * @see #getCorePoolSize()
	 * @param corePoolSize size of pool.
	 */
	public static final void setCorePoolSize(int corePoolSize) {
		logger.info("setCorePoolSize: " + corePoolSize);
		if (corePoolSize > threadPool.getMaximumPoolSize()) {
			threadPool.setMaximumPoolSize(corePoolSize);
		}
		threadPool.setCorePoolSize(corePoolSize);
	}
	
	//------------------------------------------------------------------------------------------
    // asynchronous executions of actions with progress and state listeners
	//------------------------------------------------------------------------------------------

	/**
	 * Execute the action asynchronously in a separate thread.
	 * @param action the action to execute, must not be <code>null</code>
	 */
	public static void execute(Action action) {
		execute(action, null, null);
	}
	
	/**
	 * Execute the action asynchronously in a separate thread.
	 * @param action the action to execute, must not be <code>null</code>
	 * @param progressListener progress listener to show action's progress, not 
	 *                         required
	 */
	public static void execute(Action action, Progress progressListener) {
		execute(action, progressListener, null);
	}

	/**
	 * Execute the action asynchronously in a separate thread.
	 * @param action the action to execute, must not be <code>null</code>
	 * @param progressListener progress listener to show action's progress, not 
	 *                         required
	 * @param stateListener state listener, called some points within the 
	 *                      actions overall progress, not required. For example, 
	 *                      such listeners can be used to enable/disable UI 
	 *                      whose state depends on the action's state.
	 */
	public static void execute(Action action, Progress progressListener, ActionStateListener stateListener) {
		// Only logged: in the web client execution still goes ahead on the pool.
		if (AppEnvironment.isWeb()) {
		    logger.log(Level.SEVERE, "Don't execute action in separate thread from webclient! Use Action.startExection().");
		}

		// The progress listener receives the action as its cancel callback, so cancelling the
		// progress reaches the action.
		if (progressListener != null) {
			// register listener with action for showing progress
			progressListener.setCancelCallback(action);
			action.setProgressListener(progressListener);
		}
		if (stateListener != null) {
			// register listener with action for enabling/disabling UI controls, etc.
			action.addStateListener(stateListener);
		}
		
		logger.info("asynchronous execution of action: " + action);	
		try {
			// Preparation runs on the caller's thread before queuing; any failure in it or in
			// queuing is reported through cannotStartAction.
			action.prepareForActionStart();
			threadPool.execute(new ActionExecutor(action));
		}
		catch (Throwable ex) {
			logger.log(Level.SEVERE, "Can't execute action " + action, ex);
			action.cannotStartAction(ex);
		}
		
		logger.fine("#threads:" + threadPool.getPoolSize());
	} // execute
	
	//------------------------------------------------------------------------------------------
    // ActionExecutor 
	//------------------------------------------------------------------------------------------

	@SuppressWarnings("synthetic-access")
    private static final class ActionExecutor implements Runnable  {
		private final Action action;
		
		public ActionExecutor(Action action) {
			this.action = action;
		}

		@Override
		public void run() {
			// Errors are dropped here so a failing action never kills the pool thread; the action
			// itself must report them.
			try {
                action.startExecution();
			}
			catch (Throwable th) {
				// ignored
			}
		}
	}

} // ActionManager
