package com.evtator.client.uisupport.exception;

import com.evtator.client.support.applet.AppEnvironment;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Pause, last-error and counter fields are read and written only in showDialogInEDT, which always
 * runs on the event dispatch thread, so they need no locking.
 */
public class DefaultUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final Logger logger = Logger.getLogger(DefaultUncaughtExceptionHandler.class.getName());

	private long pauseUntilTs = 0;
	private long lastErrorTs;
	private int errorCounter;

	/**
	 * Pass an {@link Throwable} ex to display the {@link ExceptionDialog} on {@link SwingUtilities#isEventDispatchThread()}.
	 */
	@Override
	public void uncaughtException(final Thread t, final Throwable ex) {
		// Logged before any throttling, so errors dropped during a pause still reach the log.
		logger.log(Level.SEVERE, "Uncaught exception in thread " + t, ex);
		if (SwingUtilities.isEventDispatchThread()) {
			showDialogInEDT(t, ex);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					showDialogInEDT(t, ex);
				}
			});
		}
	}

	private void showDialogInEDT(final Thread t, final Throwable ex) {
		final long now = System.currentTimeMillis();
		if (pauseUntilTs > now) {
			return;
		}
		pauseUntilTs = 0;
		// The 5-second gap is measured from the previous error, not from the start of a burst.
		if (now - lastErrorTs > 5000) { // more than 5 seconds since the last error: start counting anew
			errorCounter = 0;
		} else if (++errorCounter > 5) {
			logger.log(Level.SEVERE, "Too many uncaught exceptions in thread " + t.getName() + " - will stop reporting errors for 2 minutes", ex);
			lastErrorTs = 0; // the first error after the pause starts a new count
			pauseUntilTs = now + 120000;
			return;
		}
		boolean isInvocationTargetException = false;
		if (AppEnvironment.isWindows()) {
			// On Windows no dialog is shown for errors with an InvocationTargetException in their cause chain.
			for (Throwable tempEx = ex; tempEx != null; tempEx = tempEx.getCause()) {
				if (tempEx instanceof InvocationTargetException) {
					isInvocationTargetException = true;
					break;
				}
			}
		}
		lastErrorTs = now;
		try {
			logger.log(Level.SEVERE, "Uncaught exception in thread \"" + t.getName() + "\": " + ex.getMessage(), ex);
			// Only one dialog at a time; later errors are only logged while it is open.
			if (!ExceptionDialog.isExceptionDialogOpen() && !isInvocationTargetException) {
				ExceptionDialog.showDialog(null, ex, null, null);
			}
		} catch (Throwable ex2) {
			logger.log(Level.WARNING, "Can't show error dialog", ex2);
		}
	}

}
