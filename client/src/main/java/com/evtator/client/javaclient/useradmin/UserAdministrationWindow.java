/*
 * Opens the user-administration view as a top-level frame with a status panel; init adds no
 * content and actionPerformed ignores every event.
 */
package com.evtator.client.javaclient.useradmin;

import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;

import java.awt.event.ActionEvent;
import java.util.Map;

public final class UserAdministrationWindow extends AbstractWindow {

	public static final String WINDOW_KEY = "user-admin-window";

	public UserAdministrationWindow() {
		super(WINDOW_KEY);
	}

	@Override
	protected WindowImpl createWindowComponent() {
		return new FrameImpl(this);
	}

	/**
	 * Empty, so nothing is added to the main pane here.
	 */
	@Override
	protected void init(Map<String, Object> properties) {
	}

	public void actionPerformed(ActionEvent e) {
	}

	@Override
	protected boolean hasStatusPanel() {
		return true; // show status panel for user-admin
	}

}
