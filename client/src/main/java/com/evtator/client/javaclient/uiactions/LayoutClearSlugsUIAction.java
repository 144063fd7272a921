/*
 * Clears all slugs of the current layout document. This admin-mode-only action is enabled when the
 * layout application and the asset selection are online and a current document selection exists. A
 * click schedules a background job. The job locks the layout application, delegates the clearing
 * to it, and unlocks in a finally block so that an exception cannot leave the application locked.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.layout.LayoutUIAction;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class LayoutClearSlugsUIAction extends LayoutUIAction {

	public LayoutClearSlugsUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml, false);
	}

	@Override
	public boolean isForAdminModeOnly() {
		return true;
	}

	/**
	 * Admin mode is checked here as well, so the action is also disabled wherever
	 * isForAdminModeOnly is not enforced.
	 */
	@Override
	protected boolean calculateEnabledStateSub() {
		return AppEnvironment.isAdminMode() && layoutApplication.isOnline() && getAssetSelection().isOnline() && layoutApplication.getCurrentDocumentSelection() != null;
	}

	@Override
	public void uiActionPerformed(ActionEvent e) throws Exception {
		scheduleAsync("LayoutClearSlugs");
	}

	@Override
	public void doAsync(Action action) throws Throwable {
		action.setIndeterminate(true);
		action.progressLog("layout-action-progress-message", layoutApplication.getName());
		layoutApplication.lockApplication(action);
		try {
			
			layoutApplication.clearAllSlugsOfCurrentDocument();

		} finally {
			layoutApplication.unlockApplication(action);
		}
	}

}
