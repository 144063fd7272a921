package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.assetdetail.AssetInfoWindow;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/** 
 * This class implements an AssetUIAction which opens the AssetInfoWindow.
 */
public class AssetInfoUIAction extends AssetUIAction {

	/**
	 * Constructor
	 * 
	 * @param appSession
	 *            The ApplicationSession of the application
	 * @param window
	 *            The parent window
	 * @param actionXml
	 *            The action description XML
	 */
	public AssetInfoUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
	}

	/**
	 * Calculate enabled state
	 */
	@Override
	public boolean calculateEnabledState() {
		AssetSelection assetSelection = getAssetSelection();
		if (assetSelection == null) {
			return false;
		}
		AssetRef[] selectedAssetRefs = assetSelection.getAssets();

		// On top of the inherited checks, there must be at least one selected asset. A null
		// selection gives false before super is consulted.
		return super.calculateEnabledState() && selectedAssetRefs != null && selectedAssetRefs.length > 0;
	}

	/**
	 * Handles the action event when the menu item is triggered
	 */
	@Override
	public void uiActionPerformed(ActionEvent e) throws XMLEditorException {
		AssetSelection assetSelection = getAssetSelection();
		// No window opens when nothing is selected; this is not treated as an error.
		if (assetSelection != null) {
			AssetRef[] selectedAssetRefs = assetSelection.getAssets();
			if (selectedAssetRefs != null && selectedAssetRefs.length > 0) {
				AssetInfoWindow.show(appSession, selectedAssetRefs);
			}
		}
	}

}
