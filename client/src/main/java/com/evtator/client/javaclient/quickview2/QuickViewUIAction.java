/*
 * Action that opens the quick view window for the current asset selection. It is enabled only
 * while that selection exists and is not empty, and performing it either creates the window or
 * shows the existing one again.
 */
package com.evtator.client.javaclient.quickview2;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class QuickViewUIAction extends AssetUIAction {

	public QuickViewUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
	}

	@Override
	public boolean calculateEnabledState() {
		if (getAssetSelection() == null || getAssetSelection().isEmpty()) {
			return false;
		}
		return true;
	}

	@Override
	public void uiActionPerformed(ActionEvent event) throws Exception {
		QuickViewWindow.createInstance(getAssetSelection());
	}
}
