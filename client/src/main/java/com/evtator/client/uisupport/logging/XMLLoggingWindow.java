/*
 * A secondary window under the key "xml-logging-window". It is shown in a frame without a status
 * panel and is never the main window.
 */
package com.evtator.client.uisupport.logging;

import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;

import java.util.Map;

public class XMLLoggingWindow extends AbstractWindow {
	/**
	 * Key passed to the AbstractWindow constructor.
	 */
	public static final String WINDOW_KEY = "xml-logging-window";

	//-----------------------------------------------------------------------------------------------------------------
	public XMLLoggingWindow() {
		super(WINDOW_KEY);
	}

	//-----------------------------------------------------------------------------------------------------------------
	@Override
	protected WindowImpl createWindowComponent() {
		return new FrameImpl(this);
	}

	@Override
	protected void init(Map<String, Object> properties) {
	}

	@Override
	protected boolean hasStatusPanel() {
		return false;
	}

	@Override
	public boolean isMainWindow() {
		return false;
	}

	//-----------------------------------------------------------------------------------------------------------------
	@Override
	protected boolean isCloseInOfflineMode() {
		// Returns false for the offline-mode close check.
		return false;
	}

}
