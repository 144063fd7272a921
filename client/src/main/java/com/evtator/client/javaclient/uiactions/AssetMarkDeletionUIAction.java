/*
 * Marks the selected assets for deletion by handing the MARKED state to the shared deletion base
 * class. getPermission asks AssetPermissionManager whether the whole selection may be marked, and
 * canDelete admits an asset only while it is not already MARKED.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.support.xml.AXml;

public class AssetMarkDeletionUIAction extends AssetDeletionUIAction {

    public AssetMarkDeletionUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(AssetBase.AssetDeletionState.MARKED, appSession, window, actionXml);
    }

    boolean getPermission() {
        return AssetPermissionManager.getPermissionDeletionMark(getAssetSelection().getAssets());
    }

    boolean canDelete(AssetRef assetRef) {
        // Logs the per-asset verdict before returning the same comparison, so an asset already in
        // MARKED state is both reported and rejected.
        enabledStateLogger.info("not marked for deletion for " + assetRef + ": " + (assetRef.getAsset().getDeletion() != AssetBase.AssetDeletionState.MARKED));
        return assetRef.getAsset().getDeletion() != AssetBase.AssetDeletionState.MARKED;
    }

}
