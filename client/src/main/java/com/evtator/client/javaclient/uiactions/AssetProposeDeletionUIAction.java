/*
 * Proposes the selected assets for deletion by passing the PROPOSED state to the shared deletion
 * base class. Permission comes from AssetPermissionManager for the whole selection, and canDelete
 * accepts an asset only while it is not already PROPOSED.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.support.xml.AXml;

public class AssetProposeDeletionUIAction extends AssetDeletionUIAction {

    public AssetProposeDeletionUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(AssetBase.AssetDeletionState.PROPOSED, appSession, window, actionXml);
    }

    boolean canDelete(AssetRef assetRef) {
        // The log line repeats the same comparison as the return, so the logged flag always equals
        // the result.
        enabledStateLogger.info("not proposed for deletion for " + assetRef + ": " + (assetRef.getAsset().getDeletion() != AssetBase.AssetDeletionState.PROPOSED));
        return assetRef.getAsset().getDeletion() != AssetBase.AssetDeletionState.PROPOSED;
    }

    boolean getPermission() {
        return AssetPermissionManager.getPermissionDeletionPropose(getAssetSelection().getAssets());
    }

}
