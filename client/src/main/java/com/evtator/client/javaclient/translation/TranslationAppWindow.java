/*
 * Window registered under the key "translation-window", shown as a frame with a status panel; init
 * and actionPerformed do nothing.
 */
package com.evtator.client.javaclient.translation;

import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;

import java.awt.event.ActionEvent;
import java.util.Map;

public final class TranslationAppWindow extends AbstractWindow {

	public static final String WINDOW_KEY = "translation-window";

	public TranslationAppWindow() {
		super(WINDOW_KEY);
	}

	@Override
	protected WindowImpl createWindowComponent() {
		// The window is shown as a FrameImpl wrapping this object.
		return new FrameImpl(this);
	}

	@Override
	protected void init(Map<String, Object> properties) {
	}

	public void actionPerformed(ActionEvent e) {
	}

	@Override
	protected boolean hasStatusPanel() {
		return true;
	}
}
