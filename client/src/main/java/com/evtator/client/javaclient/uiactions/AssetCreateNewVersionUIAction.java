package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.AssetVersionRestoreAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.logging.Logger;

/** Action which creates a new version from an asset. If the user desires it, the old version is overwriting the new one.
 *
 */
public class AssetCreateNewVersionUIAction extends AssetUIAction {

	Logger logger = Logger.getLogger(getClass().getName());

	public AssetCreateNewVersionUIAction(ApplicationSession appSession, final AppWindow window, final AXml actionXml) {
		super(appSession, window, actionXml);
	}

	@Override
	public boolean calculateEnabledState() {
		if (getAssetSelection() == null) return false;
		AssetRef[] assetRefs = getAssetSelection().getAssets();
		// Currversion 0 is excluded, so only assets with an existing version qualify.
		return assetRefs != null && assetRefs.length == 1 && assetRefs[0].getAsset().getCurrversion() != 0 &&
				 !assetRefs[0].getAsset().isCheckedout() &&
				 AssetPermissionManager.getPermissionRestoreVersion(assetRefs);
	}

	@Override
	public void uiActionPerformed(ActionEvent event) throws Exception {
		//	ask user if he wants the old version to overwrite the new one
		if (getAssetSelection().getAssets() != null && getAssetSelection().getAssets().length == 1) {
			if (DialogFactory.showConfirmDialog (
					      appSession.getLocalizedString("asset-create-new-version-question-title", new Object[0]),
                appSession.getLocalizedString("asset-create-new-version-question-content", new Object[] { getAssetSelection().getAssets()[0].getName() }),
			          null))
			      {
			        //	sample: getAssetSelection().getAssets()[0] is "Fruits.jpg"  current version = 2 -->  use archivedAssetRef version=2 for restore this version as version=3
			        //	it makes a new version from a older version (rollback)
			        ActionManager.execute(new AssetVersionRestoreAction(appSession, getAssetSelection().getAssets()[0].createTempAssetRef()));
			      }
		}
	}
}
