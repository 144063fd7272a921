package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.assetdetail.AssetHistoryWindow;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/** 
 * This class implements an AssetUIAction which opens the AssetHistoryWindow.
 */
public class AssetHistoryUIAction extends AssetUIAction {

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
	public AssetHistoryUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
	}

	/**
	 * Enables the action only for non empty asset selections that are of the correct database.
	 */
	@Override
	public boolean calculateEnabledState() {
		AssetSelection assetSelection = window.getAssetSelection();
		if (assetSelection == null || assetSelection.isEmpty()) {
			return false;
		}
		
		AssetRef[] assetRefs = assetSelection.getAssets();
		String sessionDBName = appSession.getDatabaseName();
		// A single asset from another database disables the action for the whole selection.
		for (int ii = 0; ii < assetRefs.length; ii++) {
			Asset asset = assetRefs[ii].getAsset();
			if (!asset.getDBName().equals(sessionDBName)) {
				return false;
			}
		}

		return AssetPermissionManager.getPermissionHistory(assetSelection.getAssets());
	}

	/**
	 * Handles the action event when the menu item is triggered
	 */
	@Override
	public void uiActionPerformed(ActionEvent e) throws Exception {
		logger.finer(getClass().getName() + ".uiActionPerformed:" + e);
		// Checked again on invocation, because the selection or permissions may have changed since
		// the menu state was last computed.
		if (!calculateEnabledState()) {
			return;
		}
		AssetSelection assetSelection = window.getAssetSelection();
    if (assetSelection == null) {
    	return;
    }
    AssetRef[] assets = assetSelection.getAssets();
    if (assets != null && assets.length > 0) {
    	AssetHistoryWindow.show(appSession, assets);
    }
	}

}
