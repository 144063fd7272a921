/*
 * Opens an input form template as a new temporary content asset instead of editing the template
 * itself. The action does no check-out and does not use a master storage file, and all of its work
 * happens in command state 6. There it first checks that the asset is a template, then creates a
 * temporary text asset and opens the editor on it with the template's content type and the
 * new-asset flag set.
 */
package com.evtator.client.javaclient.contenteditor;

import com.evtator.client.javaclient.assetcontrol.SimpleAssetAction2;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.applet.misc.OperationCanceledException;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;

public class ContentEditorInputFormAssetAction extends SimpleAssetAction2 {

    public ContentEditorInputFormAssetAction(ApplicationSession appSession, AssetRef assetRef, int actionID, HistoryLogFunction historyLogFunction) {
        super(appSession, ContentEditorAssetApplication.getInstance(), assetRef, actionID, historyLogFunction);
        // The template is only read here, never checked out.
        doCheckOut = false;
        useMasterStorageFile = false; // is a template asset, not a 'normal' asset
    }

    @Override
    protected void handleCheckOut(int cmdState) throws Exception {
        switch (cmdState) {
        case 6:
            // opens the input form as a new temp content asset
            AssetRef inputFormAssetRef = assetRef;
            // Any asset that is not a template stops the action with an exception before a
            // temporary asset is created.
            if (!ContentEditorAssetApplication.isTemplate(inputFormAssetRef)) {
                throw new Exception("Asset is no input form");
            }
            // everything ok -> create new asset with forms content
            AssetRef contentAssetRef = AssetFactory.createTempAsset(appSession, "contenteditor", Asset.AssetType.TEXT.getDBValue(), null);
            ContentType contentType = ContentEditorAssetApplication.getContentType(inputFormAssetRef);
            try {
                // If the user cancels while the editor opens, a transaction is run on a temporary
                // reference made from assetRef, and the cancellation is not thrown further.
                ContentEditorAssetActionHelper.checkoutPostCommit(false, contentAssetRef, true, inputFormAssetRef, contentType);
            } catch (OperationCanceledException e) {
                // Cleanup of the temp asset
                AssetRef tempAssetRef = assetRef.createTempAssetRef();
                AssetTransaction t = new AssetTransaction(appSession);
                t.add(tempAssetRef, 3);
                ActionManager.execute(t);
            }
            break;
        }
    }
}
