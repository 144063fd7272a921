/*
 * Opens the selected pictures in the picture editor. Enabling requires an enabled, online,
 * non-empty selection, picture editor and checkout permission for the set, and a writable window.
 * Each asset must also be a picture that is either available or checked out by this user with a
 * local info file. uiActionPerformed bundles one picture editor action per asset into a single
 * AssetTransaction and runs it with the window's progress dialog and default state listener.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.pictureeditor.PictureEditorAssetApplication;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.PermissionManager;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class PictureEditorUIAction extends AssetUIAction {

	public PictureEditorUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
	}

	@Override
	public boolean calculateEnabledState() {
		if (getAssetSelection() != null
		    && getAssetSelection().isEnabled()
		    && getAssetSelection().isOnline()
		    && !isLocked()
			&& !getAssetSelection().isEmpty()
		    && AssetPermissionManager.getPermissionPictureEditor(getAssetSelection().getAssets())
		    && AssetPermissionManager.getPermissionCheckout(getAssetSelection().getAssets())
		    && !window.isReadOnly()) {
			AssetRef[] assets = getAssetSelection().getAssets();
			for (int i = 0; i < assets.length; i++) {
				Asset asset = assets[i].getAsset();
				// Any asset whose type lacks the picture main type disables the action for the
				// whole selection.
				if (!Asset.AssetType.PICTURE.hasMainType(asset.getType())) {
					return false;
				}
				AssetBase.AssetState state = asset.getState();
				// AVAILABLE passes, CHECKED_OUT passes only for this user with a local info file,
				// and every other state disables.
				if (state != AssetBase.AssetState.AVAILABLE) {
					if (state == AssetBase.AssetState.CHECKED_OUT) {
						if (assets[i].getAsset().getCheckedOutBy() != appSession.getUserID()) {
							return false;
						}
						if (!assetManager.existsLocalInfoFile(assets[i].getAsset())) {
							return false;
						}
					} else {
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void uiActionPerformed(ActionEvent event) throws Exception {
		logger.finer("uiActionPerformed");
		AssetRef[] assets = getAssetSelection().getAssets();
		if (assets.length == 0) {
		    return;
		}
		// Uses the fixed key app_pictureeditor_all, and per-asset state is not rechecked here.
		if (PermissionManager.getPermission(appSession, "app_pictureeditor_all") && !isLocked()) {
			AssetTransaction assetTransaction = new AssetTransaction(appSession);
			PictureEditorAssetApplication assetApp = PictureEditorAssetApplication.getInstance();
			for (int i = 0; i < assets.length; i++) {
				// Action id 4 is used for assets already checked out and 2 otherwise, so one
				// available and one checked-out asset yield actions 2 and 4 in the same
				// transaction.
				int actionID = 2;
				if (assets[i].getAsset().getState() == AssetBase.AssetState.CHECKED_OUT) {
					actionID = 4;
				}
		 		// Each action gets the temp asset ref created from the selection entry, not the
		 		// entry itself.
		 		AssetAction action = assetApp.createAssetAction(appSession, assets[i].createTempAssetRef(), actionID, null);
		 		assetTransaction.add(action);
			}
			// All per-asset actions run together as one transaction, with progress shown through
			// the window.
			ActionManager.execute(assetTransaction, window.getProgressDialog(assetTransaction), window.getDefaultActionStateListener());
		}
	}
}
