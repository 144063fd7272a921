/*
 * Physically deletes the selected assets by passing the PHYSICAL state to the shared deletion base
 * class, with the permission and per-asset checks defined here. In the planning window it also
 * refuses to enable while the selection contains the issue asset.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.xml.AXml;

public class AssetPhysDeletionUIAction extends AssetDeletionUIAction {

	/**
	 * Cached issue asset db id, used in {@link #calculateEnabledState()} to disable deletion of the issue asset.
	 */
	private long issueAssetId = -1;

	public AssetPhysDeletionUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(AssetBase.AssetDeletionState.PHYSICAL, appSession, window, actionXml);
	}

	boolean canDelete(AssetRef assetRef) {
		enabledStateLogger.info("not physically deleted for " + assetRef + ": " + (assetRef.getAsset().getDeletion() != AssetBase.AssetDeletionState.PHYSICAL));
		return assetRef.getAsset().getDeletion() != AssetBase.AssetDeletionState.PHYSICAL;
	}

	boolean getPermission() {
		return AssetPermissionManager.getPermissionDeletionPhysical(getAssetSelection().getAssets());
	}

	public final boolean calculateEnabledState() {
		// Example: a selection holding an ISSUE asset with id 42 caches 42 and disables the
		// action; later selections containing id 42 disable it again, while those without it fall
		// through to the base class check.
		if (window.getKey().equals("planning-window")) {
			if (getAssetSelection() != null) {
				for (AssetRef toBeDeleted : getAssetSelection().getAssets()) {
					if (issueAssetId == -1) {
						if (toBeDeleted.getType().equals(Asset.AssetType.ISSUE.getDBValue())) {
							issueAssetId = toBeDeleted.getId();
							return false;
						}
					}
					else {
						if (toBeDeleted.getId() == issueAssetId) {
							return false;
						}
					}
				}
			}
		}
		return super.calculateEnabledState();
	}

}
