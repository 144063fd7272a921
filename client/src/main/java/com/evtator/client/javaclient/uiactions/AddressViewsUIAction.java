package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.actions.WindowViewsUIAction;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

/**
 * {@link UIAction} to open the views in asset edit dialog based on an asset
 * of type address.
 *
 */
public class AddressViewsUIAction extends WindowViewsUIAction {

	public AddressViewsUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
	}

	@Override
	protected String getWindowType() {
		// The window type string picks which asset edit dialog views this action opens; it must
		// match a configured window type.
		return "dialog-asset-edit-address";
	}
}
