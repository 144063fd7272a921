/*
 * Top-level frame with a status panel, stored under key "schedule-window";
 * ScheduleAssetApplication builds it and calls initWindow with "assetRef" and "readOnly"
 * properties. Its own init and actionPerformed do nothing.
 */
package com.evtator.client.javaclient.schedule;

import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;

import java.awt.event.ActionEvent;
import java.util.Map;

public class ScheduleWindow extends AbstractWindow {
	
	public static final String WINDOW_KEY = "schedule-window";

	public ScheduleWindow() {
		super(WINDOW_KEY);
	}

	@Override
	protected boolean hasStatusPanel() {
		return true;
	}

	@Override
	protected WindowImpl createWindowComponent() {
		return new FrameImpl(this);
	}

	@Override
	protected void init(Map<String, Object> properties) {
	}

	public void actionPerformed(ActionEvent e) {
	}

}
