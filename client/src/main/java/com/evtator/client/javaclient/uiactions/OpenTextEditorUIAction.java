/*
 * An open-with action for the text editor that always requires a master storage item on each
 * asset. In admin mode the asset type and mime type filters are dropped; otherwise the configured
 * filters apply.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

public class OpenTextEditorUIAction extends OpenWithUIAction {

	public OpenTextEditorUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
		// Set after the base constructor runs, so a master item is required even when no mimetype
		// attribute is configured.
		needMasterStorage = true;
	}

	@Override
	public boolean calculateEnabledState() {
		if (AppEnvironment.isAdminMode()) {
			return calculateEnabledState(null, null);
		}
		return calculateEnabledState(assetType, mimeTypes);
	}
	
}
