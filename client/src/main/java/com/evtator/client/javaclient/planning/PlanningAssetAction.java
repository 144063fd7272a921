/*
 * Planning-specific asset action that reacts to numbered command states during check-in and
 * check-out. For assets holding more than attributes, it replaces the regular transfer with
 * opening or closing a planning window and sets the asset manager command to "none".
 * Attributes-only assets keep the checkin or checkout command and use a local asset folder. Each
 * command method logs its call first; states a switch does not list have no effect.
 */
package com.evtator.client.javaclient.planning;

import com.evtator.client.javaclient.assetcontrol.DefaultAssetAction;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;

public class PlanningAssetAction extends DefaultAssetAction {

	public PlanningAssetAction(ApplicationSession appSession, PlanningAssetApplication assetApplication, AssetRef assetRef, int actionID) {
		// Delegates with a null history-log function.
		this(appSession, assetApplication, assetRef, actionID, null);
	}
	
	public PlanningAssetAction(ApplicationSession appSession, PlanningAssetApplication assetApplication, AssetRef assetRef, int actionID, HistoryLogFunction function) {
		super(appSession, assetApplication, assetRef, actionID, function);
	}

	@Override
	public void cmdCheckin(int cmdState) throws Exception {
		logger.info("cmdCheckin " + assetRef + ", cmdState=" + getStateAsString(cmdState));
		Asset asset = assetRef.getAsset();
		switch (cmdState) {
		case 3:
			if (!asset.isOnlyAttributes()) {
				asset.setAssetManagerCmd("none");
				//close the planning window
				PlanningAssetApplication.closePlanningWindow(appSession, assetRef, false);
			} else {
				asset.setAssetManagerCmd("checkin");
			}
			break;
		case 6:
			// In state 6 the local asset folder is removed whatever the attributes-only flag says.
			assetManager.removeLocalAssetFolder(asset);
			break;
		}
	}

	@Override
	public void cmdCheckout(int cmdState) throws Exception {
		logger.info("cmdCheckout " + assetRef + ", cmdState=" + getStateAsString(cmdState));
		Asset asset = assetRef.getAsset();
		switch (cmdState) {
		case 3:
			if (asset.isOnlyAttributes()) {
				asset.setAssetManagerCmd("checkout");
			} else {
				// open the planning window instead of a server checkout
				assetTransaction.setActivateApplicationAtEnd(true);
				PlanningAssetApplication.createPlanningWindow(appSession, assetRef, false);
				asset.setAssetManagerCmd("none");
			}
			break;
		case 5:
			if (asset.isOnlyAttributes()) {
				// The flag records that this action created the folder, so state 7 removes it only
				// in that case.
				assetManager.createNewLocalAssetFolder(asset);
				isLocalFolderUsed = true;
			}
			break;
		case 6:
			if (asset.isOnlyAttributes()) {
				assetManager.writeLocalInfoFile(assetRef);
			}
			break;
		case 7:
			if (isLocalFolderUsed) {
				assetManager.removeLocalAssetFolder(asset);
			}
			break;
		}
	}

	@Override
	public void cmdCheckoutLocal(int cmdState) throws Exception {
		// Only logs; no state changes the asset here.
		logger.info("cmdCheckoutLocal " + assetRef + ", cmdState=" + getStateAsString(cmdState));
	}

	@Override
	public void cmdCheckoutReadonly(int cmdState) throws Exception {
		logger.info("cmdCheckoutReadonly " + assetRef + ", cmdState=" + getStateAsString(cmdState));
		Asset asset = assetRef.getAsset();
		switch (cmdState) {
		case 3:
			// open planning window for readonly access
			asset.setAssetManagerCmd("none");
			assetTransaction.setActivateApplicationAtEnd(true);
			// Passing true requests a read-only window, which is matched separately from an
			// editable one for the same asset.
			PlanningAssetApplication.createPlanningWindow(appSession, assetRef, true);
			break;
		}
	}

}
