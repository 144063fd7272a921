/*
 * Runs the content editor's part of check-out and check-in for a content asset, called once per
 * command state of an action. During check-out, state 5 loads the asset's input form template and
 * checks that both documents are well-formed XML. State 6 then opens the editor window with the
 * template's content type, using the template stored by state 5. A failure in state 6 of a normal
 * check-out closes the window and releases the check-out lock before the error is thrown again.
 * During check-in, state 1 validates the content and commits the metadata, state 2 commits the
 * content, and state 6 either keeps the window open or closes it.
 */
package com.evtator.client.javaclient.contenteditor;

import com.evtator.client.javaclient.assetcontrol.SimpleAssetAction2;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.contenteditor.ContentEditorUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ContentEditorContentAssetAction extends SimpleAssetAction2 {

    private static Logger logger = MiscUtil.getLogger();
    
    /**
     * Set in state 5 and read in state 6, so state 6 relies on state 5 having run earlier on the
     * same instance.
     */
    private AssetRef inputFormAssetRef;
    
    public ContentEditorContentAssetAction(AssetRef assetRef, int actionID, HistoryLogFunction historyLogFunction) {
        super(ApplicationSession.getSession(), ContentEditorAssetApplication.getInstance(), assetRef, actionID, historyLogFunction); 
    }

    @Override
    protected void handleCheckOut(int cmdState) throws Exception {
        switch (cmdState) {
        case 5:
            // When the template loader returns null, the check-out is stopped as a user
            // cancellation.
            inputFormAssetRef = ContentEditorUtil.loadStructureTemplateAsset(assetRef, AssetUtil.getInputFormProductionFlags(), true, logger);
            if (inputFormAssetRef == null) {
                throw new UserCancelledException();
            }
            handleCheckOutPreCommit(inputFormAssetRef);
            break;
        case 6:
            // If the post-commit step fails, the window is force-closed, ignoring any error from
            // that, and the check-out lock is released. The original exception is then thrown
            // again.
            try {
                handleCheckOutPostCommit(inputFormAssetRef);
            } catch (Exception e) {
                try {
                    ContentEditorAssetActionHelper.forceCloseWindow(false, assetRef);
                } catch (Throwable t) {
                    // ignored, the original error is thrown below
                }
                forceCheckoutAbortIfCheckedOut();
                throw e; // Throw error again
            }
            break;
        }
    }
    
    /**
     * Same steps as handleCheckOut, but a failure in state 6 is thrown straight away without
     * closing the window or releasing the lock.
     */
    @Override
    protected void handleCheckOutLocal(int cmdState) throws Exception {
        switch (cmdState) {
        case 5:
            inputFormAssetRef = ContentEditorUtil.loadStructureTemplateAsset(assetRef, AssetUtil.getInputFormProductionFlags(), true, logger);
            if (inputFormAssetRef == null) {
                throw new UserCancelledException();
            }
            handleCheckOutPreCommit(inputFormAssetRef);
            break;
        case 6:
            handleCheckOutPostCommit(inputFormAssetRef);
            break;
        }
    }
    
    private void handleCheckOutPreCommit(AssetRef inputFormAssetRef) throws Exception {
        ContentEditorUtil.checkXmlWellFormed(assetRef);
        ContentEditorUtil.checkXmlWellFormed(inputFormAssetRef);
    }
    
    private void handleCheckOutPostCommit(AssetRef inputFormAssetRef) throws Exception {
        ContentType contentType = ContentEditorAssetApplication.getContentType(inputFormAssetRef);
        ContentEditorAssetActionHelper.checkoutPostCommit(false, assetRef, false, inputFormAssetRef, contentType);
        // Both overloads of the helper are called, one after the other; only the first one
        // receives the input form and the content type.
        ContentEditorAssetActionHelper.checkoutPostCommit(false, assetRef);
    }

    @Override
    protected void handleCheckOutReadOnly(int cmdState) throws Exception {
        // A read-only check-out does all of its work in state 5: it loads and checks the template,
        // checks the asset, and opens the window with the read-only flag set to true.
        switch (cmdState) {
        case 5:
            AssetRef inputFormAssetRefLoaded = ContentEditorUtil.loadStructureTemplateAsset(assetRef, AssetUtil.getInputFormProductionFlags(), true, logger);
            if (inputFormAssetRefLoaded == null) {
                throw new UserCancelledException();
            }
            ContentEditorUtil.checkXmlWellFormed(inputFormAssetRefLoaded);
            ContentEditorUtil.checkXmlWellFormed(assetRef);
            ContentType contentType = ContentEditorAssetApplication.getContentType(inputFormAssetRefLoaded);
            ContentEditorAssetActionHelper.checkoutPostCommit(true, assetRef, false, inputFormAssetRefLoaded, contentType);
            break;
        }
    }

    @Override
    protected void handleCheckOutAbort(int cmdState) throws Exception {
        switch (cmdState) {
        // After an aborted check-out, the window is closed in state 6.
        case 6:
            // close window after abort
            ContentEditorAssetApplication.closeContentAppWindow(assetRef, false, true);
            break;
        }
    }

    @Override
    protected void handleCheckIn(int cmdState) throws Exception {
        Asset asset = assetRef.getAsset();
        switch (cmdState) {
        case 1:
            // If the content check fails, the check-in is cancelled before any metadata is
            // committed.
            if (!ContentEditorAssetApplication.checkContent(assetRef, getAssetTransaction())) {
                throw new UserCancelledException();
            }
            ContentEditorAssetApplication.commitMetaData(assetRef);
            break;
        case 2:
            ContentEditorAssetApplication.commitContent(assetRef, getAssetTransaction());
            break;
        case 6:
            // The asset's keep-open flag decides whether the saved version stays open in the
            // window or the window is closed.
            if (asset.isKeepOpen()) {
                ContentEditorAssetApplication.handleVersionSaved(assetRef);
            } else {
                // close window after save
                ContentEditorAssetApplication.closeContentAppWindow(assetRef, false, false);
            }
            break;
        }
    }

    @Override
    protected void handleCheckInNew(int cmdState) throws Exception {
        Asset asset = assetRef.getAsset();
        switch (cmdState) {
        case 1:
            if (!ContentEditorAssetApplication.checkContent(assetRef, getAssetTransaction())) {
                // Before cancelling, the id is reset to -1, so the new asset again has a
                // non-positive id, which the editor window treats as not yet stored.
                asset.setId(-1);
                throw new UserCancelledException();
            }
            ContentEditorAssetApplication.commitMetaData(assetRef);
            break;
        case 2:
            ContentEditorAssetApplication.commitContent(assetRef, getAssetTransaction());
            break;
        case 6:
            if (asset.isKeepOpen()) {
                ContentEditorAssetApplication.handleVersionSaved(assetRef);
            } else {
                // close window after save
                ContentEditorAssetApplication.closeContentAppWindow(assetRef, false, false);
            }
            break;
        }
    }
    
    /**
     * Reloads the asset by id and, only if the current user holds the check-out, sends a
     * checkout-abort server step in a new transaction and commits it. Any error is logged and the
     * transaction is rolled back, so this method never throws.
     */
    private void forceCheckoutAbortIfCheckedOut() {
        // Force abort 
        AssetTransaction ta = new AssetTransaction();
        try {
            AssetRef assetRef = LoadAssetsAction.forceLoadAsset(assetTransaction.getActiveAction(), new AssetCacheKey(this.assetRef.getId(), 0, -2) );
            // If asset is checked out we have to release the checkout lock.
            if (assetRef != null && assetRef.getAsset().getCheckedOutBy() == appSession.getUserID()) {
                logger.info("Checkout abort of " + this.assetRef);
                assetRef.setAssetManagerCmd("checkout-abort");
                ta.executeServerStep(assetRef);
                ta.commit();
            }
        } catch (Throwable e) {
            logger.log(Level.WARNING, "Failed to abort the check out", e);
            // Failed to abort checkout -> rollback transaction
            ta.rollback();
        }        
    }
}
