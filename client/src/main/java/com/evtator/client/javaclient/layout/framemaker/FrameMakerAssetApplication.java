package com.evtator.client.javaclient.layout.framemaker;

import com.evtator.client.javaclient.assetcontrol.DefaultAssetAction;
import com.evtator.client.javaclient.layout.LayoutAssetApplication;
import com.evtator.client.javaclient.layout.assetactions.CheckinAsset;
import com.evtator.client.javaclient.layout.assetactions.CheckinNewAsset;
import com.evtator.client.javaclient.layout.assetactions.CheckoutAbortAsset;
import com.evtator.client.javaclient.layout.assetactions.CheckoutAsset;
import com.evtator.client.javaclient.layout.assetactions.CheckoutLocalAsset;
import com.evtator.client.javaclient.layout.assetactions.Detach;
import com.evtator.client.javaclient.layout.assetactions.ExchangeOpi;
import com.evtator.client.javaclient.layout.assetactions.ReplaceStorage;
import com.evtator.client.javaclient.layout.assetactions.UpdateContent;
import com.evtator.client.javaclient.layout.assetactions.UpdateGeometry;
import com.evtator.client.javaclient.layout.book.CheckinBook;
import com.evtator.client.javaclient.layout.book.CheckoutAbortBook;
import com.evtator.client.javaclient.layout.book.CheckoutBook;
import com.evtator.client.javaclient.layout.book.DetachFromBook;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.DefaultAssetManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.io.FileBase;

/**
 * Provides all supported asset actions based on <code>com.evtator.client.support.asset.control.AssetAction</code> object.
 */
public class FrameMakerAssetApplication extends LayoutAssetApplication {

    /**
     * The FrameMaker application id is passed on so this asset application is registered under the
     * same id as the layout application.
     */
    public FrameMakerAssetApplication(FrameMakerApplication layoutApplication) {
        super(FrameMakerApplication.APPLICATION_ID, layoutApplication);
    }

    // ---------- instance methods ----------

    /**
    * Creates the asset action.
    * @param appSession The ApplicationSession.
    * @param assetRef The AssetRef.
    * @param actionId The action id to create the asset action object.
    * @param logFunction The log function.
    */
    @Override
    public AssetAction createAssetAction(ApplicationSession appSession, AssetRef assetRef, int actionId, HistoryLogFunction logFunction) {
        // create asset action for FrameMaker.
        switch(actionId) {

            // ####### CHECK_IN_ASSET #################################
            case 0: 
                // Books get the book-specific check-in; other FrameMaker assets use the generic
                // action.
                if (isBookAsset(assetRef))
                    return new CheckinBook(appSession, getLayoutApplication(), this, assetRef, actionId, logFunction);
                else
                    return new CheckinAsset(appSession, getLayoutApplication(), this, assetRef, actionId, logFunction);

            // ####### CHECK_IN_NEW_ASSET ##############################
            case 1: 
                return new CheckinNewAsset(appSession, getLayoutApplication(), this, assetRef, actionId, logFunction);

            // ####### CHECK_OUT_ASSET ##########################
            case 2: 
                // The final false marks a normal checkout, as opposed to checkout inside in case
                // 5.
                if (isBookAsset(assetRef))
                    return new CheckoutBook(appSession, getLayoutApplication(), this, assetRef, actionId, logFunction, false);
                else
                    return new CheckoutAsset(appSession, getLayoutApplication(), this, assetRef, actionId, logFunction, false);

            // ####### CHECK_OUT_ASSET_ABORT ###################
            case 3: 
                if (isBookAsset(assetRef))
                    return new CheckoutAbortBook(appSession, getLayoutApplication(), this, assetRef, actionId, logFunction);
                else
                    return new CheckoutAbortAsset(appSession, getLayoutApplication(), this, assetRef, actionId, logFunction);

            // ####### CHECK_OUT_ASSET_TO_FILE ##########################
            case 4:
                // A local checkout takes no log function.
                return new CheckoutLocalAsset(appSession, getLayoutApplication(), this, assetRef, actionId);

            // ####### CHECK_OUT_INSIDE_ASSET ##########################
            case 5: 
                // The same checkout classes as case 2, but with the inside flag set to true.
                if (isBookAsset(assetRef))
                    return new CheckoutBook(appSession, getLayoutApplication(), this, assetRef, actionId, logFunction, true);
                else
                    return new CheckoutAsset(appSession, getLayoutApplication(), this, assetRef, actionId, logFunction, true);

            // Ids without FrameMaker-specific behaviour fall back to the default action.
            case 6: 
                return new DefaultAssetAction(appSession, this, assetRef, actionId, logFunction);

            // ####### DETACH_STORAGE #########################
            case 7: 
                // A document detached from a book needs book-aware detaching.
                if (isBookAsset(assetRef))
                    return new DetachFromBook(appSession, getLayoutApplication(), this, assetRef, actionId, logFunction);
                else
                    return new Detach(appSession, getLayoutApplication(), this, assetRef, actionId, logFunction);

            case 8: 
                return new DefaultAssetAction(appSession, this, assetRef, actionId, logFunction);

            case 9: 
                return new DefaultAssetAction(appSession, this, assetRef, actionId, logFunction);

            // ####### REPLACE STORAGE ############################
            case 10: 
                return new ReplaceStorage(appSession, getLayoutApplication(), this, assetRef, actionId, logFunction);

            case 11: 
                return new DefaultAssetAction(appSession, this, assetRef, actionId, logFunction);

            // ####### UPDATE_CONTENT #############################
            case 12: 
                return new UpdateContent(appSession, getLayoutApplication(), this, assetRef, actionId, logFunction);

            // ####### UPDATE_GEOMETRY #############################
            case 13: 
                return new UpdateGeometry(appSession, getLayoutApplication(), this, assetRef, actionId, logFunction);

            // ####### UPDATE_OPI_URL #########################
            case 14: 
                return new ExchangeOpi(appSession, getLayoutApplication(), this, assetRef, actionId, logFunction);

            default:
                // Any id outside 0 to 14 is rejected.
                throw new IllegalArgumentException("unknown actionID " + actionId);
        }
    }

    /**
     * Returns a boolean flag, that indicates if the given asset is a FrameMaker book.
     * @param assetRef FrameMaker asset.
     * @return <code>true</code> if book document type.
     */
    public boolean isBookAsset(AssetRef assetRef) {
        // The cast holds because the constructor only accepts a FrameMakerApplication.
        return ((FrameMakerApplication)getLayoutApplication()).isBookAsset(assetRef);
    }

    /**
     * Returns a boolean flag, that indicates in the given asset is a FrameMaker book.
     * @param asset FrameMaker asset.
     * @return <code>true</code> if book document type.
     */
    public boolean isBookAsset(Asset asset) {
        return ((FrameMakerApplication)getLayoutApplication()).isBookAsset(asset);
    }

    /**
     * Returns the local file for the given filename.
     * For a document checked out inside a book, the file of the book asset is used.
     */
    @Override
    public FileBase getLocalFileFromFilename(Asset placementAsset, String opiUrl) {
        // Returns null when there is no local file access, so callers must handle null.
        DefaultAssetManager assetManager = AbstractApplication.getInstance().getAssetManager();

        // only possible with local file access
        if(!assetManager.supportsLocalFileAccess())
            return null;

        // first get frame maker application asset
        assert AssetApplicationManager.getInstance().getAssetApplication(placementAsset.getActualApplication()) == this;
        // if not a book ...
        if (!isBookAsset(placementAsset)) {
            // now check if he is checked out inside a book ...
            if (placementAsset.getCheckedOutInsideId() != -1) {
                // ok book file is required, so overwrite the asset and assetref
                long bookId = placementAsset.getCheckedOutInsideId();
                // A document checked out inside a book resolves its file through the book asset,
                // so the lookup is redirected to the book id.
                AssetRef bookRef = AssetFactory.createTempAsset(appSession.getDatabaseName(), bookId, 0, 0);
                placementAsset = bookRef.getAsset();
            }
        }
        // Books, and documents that are not checked out inside a book, use their own asset here.
        return super.getLocalFileFromFilename(placementAsset, opiUrl);
    }
}
