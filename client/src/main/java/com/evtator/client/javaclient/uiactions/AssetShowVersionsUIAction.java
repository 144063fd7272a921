/*
 * Opens one version window through AssetQueryWindow4 for each selected asset. The action is
 * enabled when the selection exists and is enabled, online, unlocked and non-empty.
 * AssetPermissionManager must also grant the show-versions permission for the whole selected
 * array.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.assetquery2.AssetQueryWindow4;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class AssetShowVersionsUIAction extends AssetUIAction {

	public AssetShowVersionsUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
	}

	public void uiActionPerformed(ActionEvent e) {
		logger.finer(getClass().getName()+".uiActionPerformed:"+e);
		// When the click comes, an offline or empty selection opens nothing, even if the action
		// was enabled earlier.
		if (!getAssetSelection().isOnline() || getAssetSelection().getAssets().length == 0) {
			return;
		}
		AssetRef[] assets = getAssetSelection().getAssets();
		for (int ii=0; ii < assets.length; ++ii) {
			AssetQueryWindow4.openAssetVersionWindow(assets[ii]);
		}
	}
	
	@Override
	public boolean calculateEnabledState() {
		return getAssetSelection() != null && getAssetSelection().isEnabled() && getAssetSelection().isOnline() && !isLocked() && !getAssetSelection().isEmpty()
				&& AssetPermissionManager.getPermissionShowVersions(getAssetSelection().getAssets());
	}

}
