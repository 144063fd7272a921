/*
 * Opens the messages currently selected in an AssetMessageWindow; the constructor resolves the
 * concrete window once, and both the enabled check and the action delegate to it.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.assetdetail.AssetMessageWindow;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * UI Action to open selected messages in AssetMessageWindow (evtator-alert messages)
 */
public class AssetMessageWindowOpenUIAction extends AssetUIAction {

	/**
	 * Reference to Window
	 */
	private AssetMessageWindow window;
	
	public AssetMessageWindowOpenUIAction(
			ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
		// The cast assumes the AppWindow's actual implementation is an AssetMessageWindow; with
		// any other window type, building the action throws ClassCastException.
		this.window = (AssetMessageWindow) window.getActualImplementation();
	}

	public void uiActionPerformed(ActionEvent ae) {
		window.openMessages();
	}

	public boolean calculateEnabledState() {
		return window.getNumberOfSelectedMessages() > 0;
	}

}
