/*
 * Runs each scheduled task on the wrapped executor, calling its start, main and completion hooks
 * in that order on the executor's thread. Any throwable is logged and handed to the task as a
 * failure with its text and stack trace. Disposal passes the executor to a shared disposal helper.
 */
package com.evtator.client.support.applet.misc;

import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.MiscUtil;

import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wrapper around an {@link Executor} for execution of {@link Task}s
 * and subsequent disposal of the <code>Executor</code>.
 *
 */
public class ExecutorServiceTaskExecutor implements TaskExecutor, Disposable {
	private static Logger logger = MiscUtil.getLogger();
	private final Executor executorService;
	
	public ExecutorServiceTaskExecutor(Executor s) {
		executorService = s;
	}

	@Override
	public void scheduleTask(final Task task) {
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				// A throw from taskStarted or taskCompleted also lands in the catch, so taskFailed
				// can follow a run that already started or even finished its main work.
				try {
					task.taskStarted();
					task.main();
					task.taskCompleted();
				} catch (Throwable t) {
					logger.log(Level.SEVERE, "Error while executing task '" + task.getTitle() + "'", t);
					String message = "" + t;
					String errorDetail = AppletUtil.getStackTraceAsString(t);
					task.taskFailed(message, errorDetail);
				}
			}
		});
	}
	
	@Override
	public void dispose() {
		logger.info("dispose");
		MiscUtil.dispose(executorService);
	}
}
