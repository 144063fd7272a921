/*
 * Prepares the abort of an InCopy checkout. It acts only when the current user holds the checkout
 * and a local info file exists. When online, it looks for the open document and closes it if it is
 * standalone. It always returns null, and errors are logged as warnings instead of being thrown.
 */
package com.evtator.client.javaclient.layout.incopy;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.assetactions.CheckoutAbortAsset;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.api.HistoryLogFunction;

import java.util.logging.Level;

public final class InCopyCheckoutAbortAsset extends CheckoutAbortAsset {
	
	public InCopyCheckoutAbortAsset (ApplicationSession appSession, LayoutApplication layoutApplication, AssetApplication assetApplication, 
			AssetRef assetRef, int actionID, HistoryLogFunction function) {
		super(appSession, layoutApplication, assetApplication, assetRef, actionID, function);
	}

	@Override
	protected LayoutDocument prepareAssetCheckoutAbort(AssetRef parentAssetRef, AssetRef assetRef) {
        // Both conditions must hold: the asset is checked out by this session's user and the asset
        // manager finds a local info file for it.
        boolean isLocalAbort = assetRef.getAsset().getCheckedOutBy() == appSession.getUserID() && assetManager.existsLocalInfoFile(assetRef.getAsset());
        if (!isLocalAbort) // nothing to do without a local document checked out by this user
            return null;
        logger.info("assetCheckoutAbortTextPrepare (InCopy) [asset=" + assetRef + ", parentAsset=" + parentAssetRef + "] - start");

        LayoutDocument document = null;
        try {
	        // Offline, no document lookup or close is attempted; the method only logs and returns.
	        if (getLayoutApplication().isOnline()) {
	            document = getOpenDocument(parentAssetRef, assetRef);
	            // Only a standalone document, one with no parent asset, is closed. A document
	            // belonging to a parent stays open.
	            if (document != null && parentAssetRef == null) {
	                closeDocument(document, false, null);
	            }
	        }
	        if (document != null)
	            logger.info("assetCheckoutAbortTextPrepare (InCopy) [asset=" + assetRef + ", document " + document.toDialog() + "] - finished");
	        else
	            logger.info("assetCheckoutAbortTextPrepare (InCopy) [asset=" + assetRef + "] - finished");
        } catch (Exception e) {
            // Any exception is logged at WARNING level and swallowed, so the method returns null
            // whether or not the close succeeded.
            logger.log(Level.WARNING, "error in assetCheckoutAbortTextPrepare (InCopy): asset=" + assetRef + ", parentAsset=" + parentAssetRef, e);
        }
        return null;
    }
}
