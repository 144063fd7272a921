package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.assetdetail.DeleteAssetMessage;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * UI Action to delete selected messages in AssetMessageWindow (evtator-alert messages)
 */
public class AssetMessageWindowDeleteUIAction extends AssetUIAction {

	/**
	 * Reference to the service implementing the deletion of messages
	 */
	private DeleteAssetMessage serv;
	
	public AssetMessageWindowDeleteUIAction(
			ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
		// The delete service is looked up once here, so the window must provide DeleteAssetMessage
		// before this action is built; otherwise serv is null and both methods below throw.
		serv = window.getService(DeleteAssetMessage.class);
	}

	public void uiActionPerformed(ActionEvent ae) {
		serv.deleteMessages();
	}

	/**
	 * Enabled only while at least one message is selected; zero selected disables the action.
	 */
	public boolean calculateEnabledState() {
		return serv.getNumberOfSelectedMessages() > 0;
	}

}
