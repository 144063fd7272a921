/*
 * Aborts the checkout of a document placed inside a book through prepareAssetCheckoutAbort and
 * assetCheckoutAbortCommit. State 3 stores the master local file in localFile, state 6 deletes it
 * and the asset folder unless the asset is kept open, and state 7 rolls documents back.
 */
package com.evtator.client.javaclient.layout.book;

import com.evtator.client.javaclient.layout.assetactions.CheckoutAbortAsset;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;

public class CheckoutAbortInsideOfBook extends CheckoutAbortAsset {

    private FileBase localFile;

    public CheckoutAbortInsideOfBook(CheckoutAbortAsset action) {
        super(action);
    }

    @Override
    protected void executeLayoutAction(int cmdState) throws Exception {
        Asset asset = assetRef.getAsset();
        switch (cmdState) {
        case 3: {
            if (asset.isOnlyAttributes() == false) {
                if (assetManager.existsLocalInfoFile(assetRef.getAsset())) { // only update if there is a local info file
                    setProgressToLayoutExecute();
                    layoutDocument = prepareAssetCheckoutAbort(parentAssetRef, assetRef);
                }
            }
            assetRef.getAsset().setAssetManagerCmd("checkout-abort");
            // The master file is captured in every case of state 3, even when no prepare step ran,
            // because state 6 reads it whenever the asset is not kept open.
            StorageItem master = asset.struct().getStorageItemEx(StorageItem.StorageItemKey.MASTER.getDBValue());
            localFile = master.getLocalFileEx();
            break;
        }
        case 6: {
            setProgressToLayoutExecute();
            assetCheckoutAbortCommit(layoutDocument);
            if (asset.isKeepOpen()) { // update info file
                assetManager.writeLocalInfoFile(assetRef);
            } else {
                // Deleted only if it still exists; the asset folder is removed either way.
                if (localFile.exists()) {
                    localFile.delete();
                }
                assetManager.removeLocalAssetFolder(asset);
            }
            break;
        }
        case 7: {
            getLayoutApplication().rollbackDocuments();
            break;
        }
        }
    }
}
