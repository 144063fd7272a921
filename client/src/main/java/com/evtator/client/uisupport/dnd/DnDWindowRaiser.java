/*
 * Brings a window to the front after a delay. createAndStart schedules a one-shot Swing timer
 * that, after RAISE_DELAY, activates the application through MacUIUtilities and calls toFront;
 * calling cancel before then stops it.
 */
package com.evtator.client.uisupport.dnd;

import com.evtator.client.uisupport.application.MacUIUtilities;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public class DnDWindowRaiser {

	/**
	 * Delay in milliseconds.
	 */
	public static final int RAISE_DELAY = 750;
	
	private final Window window;
	private Timer timer;
	
	private DnDWindowRaiser(Window window) {
		this.window = window;
	}
	
	/**
	 * Creates window raiser. It will raise window after <code>RAISE_DELAY</code>
	 * delay. To cancel action {@link #cancel()} should be called.  
	 */
	public static DnDWindowRaiser createAndStart(Window window) {
		DnDWindowRaiser wr = new DnDWindowRaiser(window);
		wr.start();
		return wr;
	}
	
	public Window getWindow() {
		return window;
	}

	private void start() {
		timer = new Timer(RAISE_DELAY, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MacUIUtilities.activateApplication();
				window.toFront();
			}
		});
		timer.setRepeats(false);
		timer.start();
	}

	/**
	 * Can be called more than once; later calls return early because the timer is already null.
	 */
	public void cancel() {
		if (timer == null) {
			return;
		}
		timer.stop();
		timer = null;
	}
}
