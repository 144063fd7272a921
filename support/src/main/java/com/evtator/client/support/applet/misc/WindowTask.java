/*
 * Task tied to a window, with a helper that runs handleUpdateUI on the Swing event dispatch thread
 * and blocks until it has finished. Subclasses override handleUpdateUI to change the interface
 * while their own work runs elsewhere.
 */
package com.evtator.client.support.applet.misc;

import java.awt.Window;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

public abstract class WindowTask extends AbstractTask {

	private Window window;

	public WindowTask(Window window, String title) {
		super(title);
		this.window = window;
	}

	/**
	 * Must not be called on the event dispatch thread, since invokeAndWait throws an Error there,
	 * which the catch blocks below do not handle.
	 */
	protected void updateUI(final Object arg) {
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					handleUpdateUI(arg);
				}
			});
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Default does nothing.
	 */
	protected void handleUpdateUI(Object arg) {
	}

	public Window getWindow() {
		return window;
	}

}
