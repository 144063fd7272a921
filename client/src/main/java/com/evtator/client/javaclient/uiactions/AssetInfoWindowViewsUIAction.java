/*
 * Fixes the window type that the inherited WindowViewsUIAction behaviour uses for view lookup.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.actions.WindowViewsUIAction;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

/**
 * This UIAction returns the window type to get the views for (dialog-asset-info).
 */
public class AssetInfoWindowViewsUIAction extends WindowViewsUIAction {

	public AssetInfoWindowViewsUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
	}

	
	/**
	 * Returns a constant, so every instance works with the asset info dialog's views.
	 */
	@Override
	protected String getWindowType() {
		return "dialog-asset-info";
	}

}
