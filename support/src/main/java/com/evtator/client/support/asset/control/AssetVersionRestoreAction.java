/*
 * Restores an asset version by chaining two asset transactions on this action, a checkout followed
 * by a checkin, each with one attributes-only asset action from the default asset application.
 * Before the checkin is queued, the asset's content version is set to the value of getVersion(1).
 * Both constructors store one asset ref, and that ref is the only asset the transactions act on.
 */
package com.evtator.client.support.asset.control;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.model.corpus.impl.Asset;

/**
 * Performs asset checkout and checkin.
 */
public class AssetVersionRestoreAction extends Action {

    AssetRef assetRef;


    public AssetVersionRestoreAction(ApplicationSession appSession, ActionData data) {
        super(appSession, data);
        // Only the first asset ref in the data is used, and it is swapped for the ref returned by
        // createTempAssetRef, so both transactions act on that ref.
        assetRef = data.getAssetRefs()[0];
        assetRef = assetRef.createTempAssetRef();
    }


    public AssetVersionRestoreAction(ApplicationSession appSession, AssetRef assetRef) {
        super(appSession);
        // The given ref is used as is, without a temporary ref.
        this.assetRef = assetRef;
    }



    @Override
    protected void execute() throws UserCancelledException, Throwable {

        // execute operations
        checkout(assetRef);
        checkin(assetRef);
    }

    /**
     * Execute asset checkout only.
     */
    private void checkout(AssetRef assetRef) throws Throwable {
        // make sure local storage folder exists
        AbstractApplication.getInstance().getAssetManager().getLocalFolder(true);

        AssetTransaction assetTransaction = new AssetTransaction(appSession);

        AssetApplication assetApplication = AssetApplicationManager.getInstance().getDefaultAssetApplication();
        AssetAction assetAction = assetApplication.createAssetAction(appSession, assetRef, 2, Asset.HistoryFunction.CHECKOUT);
        // The attributes-only flag is set after the asset action is created but before the
        // transaction runs.
        assetRef.getAsset().setIsOnlyAttributes(true);
        assetTransaction.add(assetAction);
        executeNextEx(assetTransaction);
   }

    /**
     * Execute asset checkin only.
     */
    private void checkin(AssetRef assetRef) throws Throwable {
         AssetTransaction assetTransaction = new AssetTransaction(appSession);
         AssetApplication assetApplication = AssetApplicationManager.getInstance().getDefaultAssetApplication();
         AssetAction assetAction = assetApplication.createAssetAction(appSession, assetRef, 0, Asset.HistoryFunction.CHECKIN);
         assetRef.getAsset().setIsOnlyAttributes(true);
         assetTransaction.add(assetAction);
         // Adjust content_version to version 1
         Asset asset = assetRef.getAsset();
         // The content version is changed after the checkin action is created but before its
         // transaction is queued.
         asset.setContentVersion(asset.getVersion(1));
        executeNextEx(assetTransaction);
    }
}
