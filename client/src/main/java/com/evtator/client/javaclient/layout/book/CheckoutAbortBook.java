/*
 * Aborts the checkout of a book asset in steps chosen by the command state. State 3 runs
 * checkoutAbortBookPrepare only for assets that are not attribute-only and have a local info file,
 * then sets the "checkout-abort" command in every case. State 6 commits the selection and then
 * either rewrites the local info file or removes the local asset folder. State 7 rolls documents
 * back.
 */
package com.evtator.client.javaclient.layout.book;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;

import java.util.logging.Level;

public class CheckoutAbortBook extends BookAssetAction {

    public CheckoutAbortBook(ApplicationSession appSession, LayoutApplication layoutApplication, AssetApplication assetApplication, AssetRef assetRef, int actionId, HistoryLogFunction function) {
        super(appSession, layoutApplication, assetApplication, assetRef, actionId, function);
    }

    @Override
    protected void executeLayoutAction(int cmdState) throws Exception {
        assert parentAssetRef == null : "book assets cannot be checkedout inside (parentAssetRef not null)";
        Asset asset = assetRef.getAsset();
        switch (cmdState) {
        case 3: {
            // Both conditions must hold for the prepare step to run; the asset manager command is
            // set regardless.
            if (asset.isOnlyAttributes() == false) {
                if (assetManager.existsLocalInfoFile(assetRef.getAsset())) { // only update if there is a local info file
                    setProgressToLayoutExecute();
                    checkoutAbortBookPrepare(assetRef);
                }
            }
            assetRef.getAsset().setAssetManagerCmd("checkout-abort");
            break;
        }
        case 6: {
            setProgressToLayoutExecute();
            checkoutAbortBookCommit(layoutDocument);
            if (asset.isKeepOpen()) { // update info file
                assetManager.writeLocalInfoFile(assetRef);
            } else {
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

    private void checkoutAbortBookPrepare(AssetRef assetRef) throws Exception {
        logger.info("checkoutAbortBookPrepare [asset=" + assetRef + "] - start");

        // Only a local abort closes anything: the asset must be checked out by the session's user
        // and a local info file must exist; otherwise the method returns at once.
        boolean isLocalAbort = ((assetRef.getAsset().getCheckedOutBy() == appSession.getUserID()) && assetManager.existsLocalInfoFile(assetRef.getAsset()));
        if (isLocalAbort == false) {
            return;
        }
        try {
            LayoutDocument document = null;
            // The open document is looked up only while the layout application is online; offline,
            // nothing is closed and only the end is logged.
            boolean isOnline = getLayoutApplication().isOnline();
            if (isOnline) {
                document = getOpenDocument(null, assetRef);
                if (document != null) {
                    closeDocument(document, false, null);
                }
            }
            if (document != null) {
                logger.info("checkoutAbortBookPrepare [asset=" + assetRef + ", document " + document.toDialog() + "] - finished");
            } else {
                logger.info("checkoutAbortBookPrepare [asset=" + assetRef + "] - finished");
            }
        } catch(Exception  e) {
            // Any failure while closing is logged as a warning and not rethrown, so the
            // checkout-abort goes on to set its command.
            logger.log(Level.WARNING, "error in checkoutAbortBookPrepare: asset=" + assetRef, e);
        }
    }


    /**
     * Finish checkout-abort of a book.
     *
     * @param document - The book document.
     */
    private void checkoutAbortBookCommit(LayoutDocument document) throws LayoutException, UserCancelledException {
        logger.info("assetCheckoutAbortCommit (no document) - start");

        // The selection is set to the one reported for this action.
        setCurrentDocumentSelection(getReportedSelection());

        logger.info("assetCheckoutAbortCommit (no document) - finished");
    }
}
