/*
 * Opens the layout query window ("layout palette") of the layout application and keeps this action
 * enabled only while that window does not exist. Besides the normal enabled check, the action
 * listens to window creation and closing through WindowRegistry and toggles its enabled state
 * directly when the window involved is the query window. The listener is added in initPhase2Sub
 * only when a layout application exists and is removed in dispose.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.layout.LayoutUIAction;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AppWindowListener;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class LayoutApplicationQueryUIAction extends LayoutUIAction implements AppWindowListener {

	public LayoutApplicationQueryUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml, false);
	}

	@Override
	protected void initPhase2Sub() {
		if (layoutApplication != null) {
			WindowRegistry.addAppWindowListener(this);
		}
	}

	@Override
	public void doAsync(Action action) throws Throwable {
		layoutApplication.lockApplication(action);
		try {
			// The window is created under the application lock, and the layout application is then
			// activated at the end of the action.
			layoutApplication.getLayoutWindowController().createLayoutQueryWindow();
			layoutApplication.activateApplicationAtEndOfAction();
		} finally {
			layoutApplication.unlockApplication(action);
		}
	}
	
	@Override
	public void uiActionPerformed(ActionEvent ae) {
		scheduleAsync("Open layout palette");
	}

	@Override
	protected boolean calculateEnabledStateSub() {
		return layoutApplication != null && layoutApplication.isOnline() && !layoutApplication.getLayoutWindowController().exists();
	}
	
	@Override
	public void dispose() {
		WindowRegistry.removeAppWindowListener(this);
		super.dispose();
	}

	
	/**
	 * The created window is compared by identity with the controller's query window. A match
	 * disables the action right away, without waiting for a recalculation.
	 */
	@Override
	public void winCreated(AppWindow win) {
		if (win == layoutApplication.getLayoutWindowController().getLayoutQueryWindow()) {
			setEnabled(false);
		}
	}
	
	@Override
	public void titleChanged(AppWindow win, String newTitle) {
	}
	
	@Override
	public boolean winClosing(AppWindow win) {
		return true;
	}

	/**
	 * Closing the query window enables the action again, but only if the layout application is
	 * still online.
	 */
	@Override
	public void winClosed(AppWindow win) {
		if (win == layoutApplication.getLayoutWindowController().getLayoutQueryWindow()) {
			setEnabled(layoutApplication.isOnline());
		}
	}

}
