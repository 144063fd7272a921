/*
 * Reacts to the stages of asset commands for collection assets. Each cmd method is called with a
 * cmdState number and acts only on the states its switch lists, ignoring all others. At state 3
 * most methods set the asset manager command string on the asset. Later states write the local
 * info file or remove the local asset folder through assetManager. Content checkout and read-only
 * checkout skip the server command and open the collection window instead. In cmdCheckout the flag
 * isLocalFolderUsed carries across calls on the same instance, so state 0 must come before 5, and
 * 5 before 7.
 */
package com.evtator.client.javaclient.collection;

import com.evtator.client.javaclient.assetcontrol.DefaultAssetAction;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;

public class CollectionAssetAction extends DefaultAssetAction {

    /**
     * Passes a null HistoryLogFunction to the full constructor.
     */
    public CollectionAssetAction(ApplicationSession appSession, AssetApplication assetApplication, AssetRef assetRef,
            int actionID) {
        this(appSession, assetApplication, assetRef, actionID, null);
    }

    public CollectionAssetAction(ApplicationSession appSession, AssetApplication assetApplication, AssetRef assetRef,
            int actionID, HistoryLogFunction logAction) {
        super(appSession, assetApplication, assetRef, actionID, logAction);
    }

    @Override
    public void cmdCheckinNew(int cmdState) throws Exception {
        logger.fine("cmdCheckinNew " + assetRef + ", cmdState=" + getStateAsString(cmdState));
        Asset asset = assetRef.getAsset();
        switch (cmdState) {
            case 3:
                asset.setAssetManagerCmd("checkin-new");
                break;
            case 6:
                // When the asset is kept open, the local folder stays and only its info file is
                // rewritten; otherwise the folder is deleted.
                if (asset.isKeepOpen()) {
                    assetManager.writeLocalInfoFile(assetRef);
                } else {
                    assetManager.removeLocalAssetFolder(asset);
                }
                break;
            case 7:
                // State 7 deletes the local folder whatever the keep-open setting is.
                assetManager.removeLocalAssetFolder(asset);
                break;
        }
    }

    @Override
    public void cmdCheckin(int cmdState) throws Exception {
        logger.fine("cmdCheckin " + assetRef + ", cmdState=" + getStateAsString(cmdState));
        Asset asset = assetRef.getAsset();
        switch (cmdState) {
            case 3:
                // An attribute-only checkin leaves the content version unchanged; any other
                // checkin sets it from getVersion(1).
                if (!asset.isOnlyAttributes()) {
                    asset.setContentVersion(asset.getVersion(1));
                }
                asset.setAssetManagerCmd("checkin");
                break;
            case 6:
                if (asset.isKeepOpen()) {
                    assetManager.writeLocalInfoFile(assetRef);
                } else {
                    assetManager.removeLocalAssetFolder(asset);
                }
                break;
        }
    }

    @Override
    public void cmdCheckoutAbort(int cmdState) throws Exception {
        logger.fine("cmdCheckoutAbort " + assetRef + ", cmdState=" + getStateAsString(cmdState));
        Asset asset = assetRef.getAsset();
        switch (cmdState) {
            case 3:
                asset.setAssetManagerCmd("checkout-abort");
                break;
            case 6:
                assetManager.removeLocalAssetFolder(asset);
                break;
        }
    }

    @Override
    public void cmdCheckoutReadonly(int cmdState) throws Exception {
        logger.fine("cmdCheckoutReadonly " + assetRef + ", cmdState=" + getStateAsString(cmdState));
        Asset asset = assetRef.getAsset();
        switch (cmdState) {
            case 3:
                CollectionAssetApplication.getInstance().openWindow(assetRef, true);
                asset.setAssetManagerCmd("none"); // continue without server command
                break;
        }
    }

    @Override
    public void cmdCheckout(int cmdState) throws Exception {
        logger.fine("cmdCheckout " + assetRef + ", cmdState=" + getStateAsString(cmdState));
        Asset asset = assetRef.getAsset();
        switch (cmdState) {
            case 0:
                // Reset here so that state 7 deletes a folder only if state 5 of this same
                // sequence created it.
                isLocalFolderUsed = false;
                break;
            case 3:
                if (asset.isOnlyAttributes()) {
                    asset.setAssetManagerCmd("checkout");
                } else {
                    asset.setAssetManagerCmd("none"); // no server
                    // checkout, just
                    // prepare
                    // everything for local
                    // editing
                }
                break;
            case 5:
                // An attribute-only checkout gets a fresh local folder with its info file. A
                // content checkout instead opens or shows an editable collection window and
                // creates no local folder.
                if (asset.isOnlyAttributes()) {
                    assetManager.createNewLocalAssetFolder(asset);
                    isLocalFolderUsed = true;
                    assetManager.writeLocalInfoFile(assetRef);
                } else {
                    // open or show the collection window
                    CollectionAssetApplication.getInstance().openWindow(assetRef, false);
                }
                break;
            case 7:
                // Removes the folder only when state 5 created it, so a content checkout never
                // deletes a folder here.
                if (isLocalFolderUsed) {
                    assetManager.removeLocalAssetFolder(asset);
                }
                break;
        }
    }

    /**
     * Does nothing for any state.
     */
    @Override
    public void cmdCheckoutLocal(int cmdState) throws Exception {
    }

}
