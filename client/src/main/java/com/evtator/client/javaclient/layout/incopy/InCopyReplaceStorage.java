package com.evtator.client.javaclient.layout.incopy;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.assetactions.ReplaceStorage;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.api.AssetElementStruct;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.Mimetype;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;

/**
 * Implements the action replace storage for inCopy.
 */
final class InCopyReplaceStorage extends ReplaceStorage {

    public InCopyReplaceStorage(ApplicationSession appSession, LayoutApplication layoutApplication,
                                AssetApplication assetApplication,
                                AssetRef assetRef, int actionID, HistoryLogFunction function) {
        super(appSession, layoutApplication, assetApplication, assetRef, actionID, function);
    }

    /**
     * No in-place replace here, but the asset's storage and actual structure are rebuilt from the given file.
     */
    @Override
    protected LayoutDocument assetReplaceStorage(AssetRef assetRef, FileBase file) throws Exception {
        // Delete storage items
        Asset asset = assetRef.getAsset();
        // All storage items go first so only the single master item created below remains.
        asset.getAll(StorageItem.class).removeAll();

        // Delete child asset relations and last 'actual' state
        asset.struct().getAssetElementIter(AssetTyping.AssetRelType.ACTUAL).removeAll();
        asset.struct().getChildAssetRelIter(AssetTyping.AssetRelType.ACTUAL).removeAll();
        asset.struct().getChildAssetElementRelIter(AssetTyping.AssetRelType.ACTUAL).removeAll();

        // Create a new actual root element with one child element
        AssetElementStruct es = asset.struct();
        AssetElement assetRootElement = es.createAssetElement(AssetTyping.AssetRelType.ACTUAL);
        AssetElement assetElement = es.createChildElement(assetRootElement);

        // The mimetype is derived from the file; if it is not recognized, getMimetype below fails
        // on null.
        Mimetype mimetype = appSession.getCachedTables().getMimetypeUtil().getByFile(file);
        StorageItem storage = assetElement.struct().createOrGetStorageItem("master", mimetype.getMimetype());
        // Set the real file and update the original file attributes.
        storage.setLocalFile(file);
        storage.setOriginalFileAttributes(file);

        // Marks the asset as belonging to this layout application after the rebuild.
        asset.setApplication(getLayoutApplication().getID());
        // Returns null because no document is opened here.
        return null;
    }

}
