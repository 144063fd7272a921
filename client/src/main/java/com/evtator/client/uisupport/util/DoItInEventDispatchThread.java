package com.evtator.client.uisupport.util;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Executes the doIt method in the event dispatch thread, waiting until it has finished.
 * If the current thread already is the event dispatch thread, doIt executes immediately.
 * Runtime exceptions and errors thrown by doIt are rethrown to the caller of go().
 */
public abstract class DoItInEventDispatchThread {

	private Throwable trace;
	public static boolean setTrace = false;
	/**
	 * Makes go() single-shot: a later call returns true without running doIt.
	 */
	private boolean go;
	private Throwable thr;

	/**
	 * Execute the designated code once.
	 * @return true if go() has already been called before (nothing is executed then), false otherwise.
	 * @throws java.lang.Error if an error was thrown while executing the code in the doIt method.
	 * @throws java.lang.RuntimeException if a runtime exception was thrown in the doIt method.
	 */
	protected final boolean go() {
		if (go) {
			return true;
		}
		go = true;
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				if (setTrace) {
					// Only recorded when setTrace is on; it keeps the starting thread's stack for
					// debugging.
					trace = new Throwable("Trace of how the Runnable was started");
				}
   			  	SwingUtilities.invokeAndWait(new Runnable() {
 
					public void run() {
						try {
							doIt();
						} catch (Throwable exc) {
							// Wrapping lets checked throwables cross Runnable.run; the unwrap
							// below takes getCause twice to reach the original.
							throw new RuntimeException(exc);
						}
					}
				});
			} catch (InterruptedException exc) {
				// suppress
			} catch (InvocationTargetException exc) {
				// unwrap the exception from the wrapping RuntimeException
				handleException(exc.getCause().getCause());
			} 
		} else {
			try {
				doIt();
			} catch (Throwable exc) {
				handleException(exc);
			}
		}
		return false;
	}
	
	/**
	 * Every throwable is stored for getThrowable, but only runtime exceptions and errors are
	 * rethrown; checked ones are only stored.
	 */
	private void handleException(Throwable exc) {
		thr = exc;
		if (thr instanceof RuntimeException) {
			throw (RuntimeException) exc;
		}
		if (thr instanceof Error) {
			throw (Error) exc;
		}
	}
	
	/**
	 * Override to contain the actual code
	 * @throws Throwable already caught and unchained 
	 */
	protected abstract void doIt() throws Throwable;

	/**
	 * Get the Throwable that was thrown while running, null if none
	 * @return Throwable that was thrown wile running, null if none
	 */
	protected final Throwable getThrowable() {
		return thr;
	}
}
