/*
 * Clears the deletion marking of the selected assets by giving the inherited deletion action the
 * target state NONE. It limits the action to assets that currently carry a marking, and uses the
 * unmark permission for the whole selection.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.support.xml.AXml;

/**
 * Action to remove deletion marking of the assets.
 */
public class AssetRemoveDeletionUIAction extends AssetDeletionUIAction {

    public AssetRemoveDeletionUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        // NONE is the deletion state the superclass sets on the selected assets.
        super(AssetBase.AssetDeletionState.NONE, appSession, window, actionXml);
    }

    @Override
    boolean canDelete(AssetRef assetRef) {
        enabledStateLogger.info("has deletion for " + assetRef + ": "
                + (assetRef.getAsset().getDeletion() != AssetBase.AssetDeletionState.NONE));
        // Only assets with a deletion state other than NONE qualify; an unmarked asset has nothing
        // to remove.
        return assetRef.getAsset().getDeletion() != AssetBase.AssetDeletionState.NONE;
    }

    @Override
    boolean getPermission() {
        // Permission is checked for all assets of the current selection at once.
        return AssetPermissionManager.getPermissionDeletionUnmark(getAssetSelection().getAssets());
    }

}
