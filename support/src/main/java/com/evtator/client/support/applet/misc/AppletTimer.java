package com.evtator.client.support.applet.misc;

import com.evtator.client.support.applet.util.MiscUtil;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Represents task execution schedule (timer), intended to execute applet-related tasks.
 */
public class AppletTimer {
	private static Logger logger = MiscUtil.getLogger();

    private ETimer timer = new ETimer();
    
    /**
     * Lazy singleton without synchronization; callers are expected to use it from one thread.
     */
    private static AppletTimer sharedInstance;
    
	/**
	 * @return The one single shared timer instance, created on demand.
	 */
	public static AppletTimer sharedInstance() {
    	if (sharedInstance == null) {
    		sharedInstance = new AppletTimer();
    	}
    	return sharedInstance;
    }

    /**
     * Constructor.
     */
    private AppletTimer() {
    }
    
	/**
	 * Schedules a {@link TimerTask} that executes the given runnable in the AWT/EDT Thread.
	 * 
	 * @param delay The delay in milliseconds after which the task will be executed.
	 * @param runnable Task to execute on the AWT/EDT.
	 */
	public Cancelable schedule(int delay, final Runnable runnable) {
		// After shutDown the timer cannot take tasks, since a canceled java.util.Timer throws on
		// schedule; callers must handle the null result.
		if (timer == null || timer.isCanceled()) {
			System.err.println("Timer already canceled -- ignore task");
			return null;
		}
		
		final CancelableTimerTask cancelableTimerTask = new CancelableTimerTask();
        cancelableTimerTask.setTimerTask(new TimerTask() {
			@Override
			public void run() {
				// Checked on the timer thread as well, because a cancel that races the start of
				// run would not stop it otherwise.
				if (cancelableTimerTask.isCanceled) {
					return;
				}
				// skip execution while the thread group of the applet is being destroyed
				if (Thread.currentThread().getThreadGroup().isDestroyed()) {
					System.err.println("AppletTimer: ignore task executed while applet is being destroyed");
					return;
				}
				// Posted asynchronously, so the runnable may still run after cancel if cancel
				// comes after this point.
				SwingUtilities.invokeLater(runnable);
			}
		});
		timer.schedule(cancelableTimerTask.timerTask, delay);
		return cancelableTimerTask;
	}
	
    /**
     * Cancels the timer.
     * @see java.util.Timer#cancel() 
	 */
	public void shutDown() {
		logger.info("shutDown");
        if (timer != null) {
            timer.cancel();
        	timer = null;
        	// Clearing the singleton lets the next sharedInstance call build a fresh, usable
        	// timer.
        	sharedInstance = null;
        }
    }
	
	
	private static class CancelableTimerTask implements Cancelable {		
		private TimerTask timerTask;
		/**
		 * Not volatile; set by cancel and read on the timer thread.
		 */
		private boolean isCanceled;
		public CancelableTimerTask() {}
		public void setTimerTask(TimerTask task) {
			this.timerTask = task; 
		}
		@Override
		public void cancel() {
			timerTask.cancel();
			isCanceled = true;
		}
		@Override
		public boolean isCanceled() {
			return isCanceled;
		}
	}	

	/**
	 * Timer that is set to be a daemon, so the JavaVM won't block if there are timer tasks left
	 * when the applet falls out of scope.
	 */
	private static class ETimer extends Timer {
		private volatile boolean isCanceled;
		public ETimer() {
			// The second argument makes the timer thread a daemon.
			super("AppletTimer", true);
		}
		@Override
		public void cancel() {
			// Set before super.cancel so schedule never reaches a Timer that is already canceled.
			isCanceled = true;
			super.cancel();
		}
		public boolean isCanceled() {
			return isCanceled;
		}
	}
}
