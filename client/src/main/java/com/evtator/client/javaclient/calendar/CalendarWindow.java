/*
 * Declares a frame-based window registered under the "calendar-window" key; its action handler and
 * its init step do nothing.
 */
package com.evtator.client.javaclient.calendar;

import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;

import java.awt.event.ActionEvent;
import java.util.Map;

public class CalendarWindow extends AbstractWindow {

	/**
	 * Passed to the AbstractWindow constructor as this window's key.
	 */
	public final static String WINDOW_KEY = "calendar-window";

	public CalendarWindow() {
		super(WINDOW_KEY);
	}

	@Override
	protected WindowImpl createWindowComponent() {
		return new FrameImpl(this);
    }

	public void actionPerformed(ActionEvent e) {
	}

	@Override
	protected void init(Map<String, Object> properties) {
	}
}
