/*
 * Replaces the geometry of an InCopy asset with its input formular, in two steps. The prepare step
 * loads the current version of the formular, closes the locally opened document, copies the
 * formular into the local folder, reopens the document and returns it. The commit step saves that
 * document and stores the formular reference on the asset and on its registry entry. The
 * formularAssetRef field carries the formular from prepare to commit, so prepare has to run first.
 */
package com.evtator.client.javaclient.layout.incopy;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.assetactions.UpdateGeometry;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetRegistry;
import com.evtator.client.support.asset.data.ClientAsset;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.support.util.Check;

/**
 * Update geometry for inCopy. That means the input formular
 * is loaded and copied to the local folder, and the document
 * is closed and reopened.
 */
public class InCopyUpdateGeometry extends UpdateGeometry {

    /**
     * the loaded asset ref of the formular asset
     */
    private AssetRef formularAssetRef;

    /**
     * Creates a new instance of UpdateGeometry and
     * assigns it to all the needed references
     * ({@link ApplicationSession}, {@link LayoutApplication},
     * {@link AssetApplication}, and {@link AssetRef})
     */
    public InCopyUpdateGeometry(ApplicationSession appSession, LayoutApplication layoutApplication,
            AssetApplication assetApplication, AssetRef assetRef, int actionID, HistoryLogFunction function) {
        super(appSession, layoutApplication, assetApplication, assetRef, actionID, function);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PageBasedDocument assetUpdateGeometryPrepare(AssetRef assetRef) throws LayoutException, UserCancelledException {
        logger.info("assetUpdateGeometryPrepare (InCopy) [asset=" + assetRef + "] - start");
        try {
            online(); // must be performed online only
            ClientAsset ca = ClientAsset.wrap(assetRef);
            long formularAssetId = ca.getLocalFormularInputID();
            // An asset whose formular ID is zero or negative fails here, before any document is
            // opened or closed.
            Check.isTrue(formularAssetId > 0, "internal error: asset {0} has no input formular", new Object[] { assetRef });
            // The last argument of loadAssetCurrVersion is passed as it stands, and a missing
            // asset is caught by the next check.
            formularAssetRef = LoadAssetsAction.loadAssetCurrVersion(getAssetTransaction(), formularAssetId, 0);
            Check.notNull(formularAssetRef, "input formular of asset {0} does not exist: ID {1}", new Object[] { assetRef, formularAssetId });
            logger.info("loaded formular asset: " + formularAssetRef);
            logger.info("assetUpdateGeometryPrepare (InCopy) [asset=" + assetRef + ", formular=" + formularAssetRef + "] - finished");

            PageBasedDocument document = ((InCopyApplication) getLayoutApplication()).openInCopyDocumentLocally(null, assetRef);
            // The document is closed before the formular copy, and a fresh local open follows it.
            // The document returned is therefore the one read after the formular in the local
            // folder was replaced.
            closeDocument(document, true, null);
            ((InCopyApplication) getLayoutApplication()).copyInputFormularToLocalFolder(formularAssetRef, assetRef);
            document = ((InCopyApplication) getLayoutApplication()).openInCopyDocumentLocally(null, assetRef);
            // The reference is set here on the wrapped asset and set again in the commit step,
            // after the save.
            ca.setLocalFormularInputAssetRef(formularAssetRef);
            openDocument(document.getFileEx(), true, false);
            return document;
        }
        catch (LayoutException e) {
            throw e;
        }
        catch (UserCancelledException e) {
            throw e;
        }
        catch (Throwable e) {
            // Any failure other than a LayoutException or a user cancel is wrapped, so callers
            // only see these two exception types.
            throw new LayoutException(e);
        }
    }

    @Override
    protected void assetUpdateGeometryCommit(PageBasedDocument document) throws LayoutException, UserCancelledException {
        // A null document means prepare returned nothing, so there is nothing to save or record.
        if (document == null)
            return;

        logger.info("assetUpdateGeometryCommit (InCopy) [" + document + "] - start");
        saveDocument(document, null, true, false);

        ClientAsset.wrap(assetRef).setLocalFormularInputAssetRef(formularAssetRef);

        // The registry entry for the same asset ID gets the same formular reference, so the two
        // objects agree. If it is not found, only a warning is logged and the commit still
        // finishes.
        AssetRef registeredAssetRef = AssetRegistry.getInstance(assetRef.getAsset()).getRegAsset(assetRef.getId(), -2);
        if (registeredAssetRef != null) {
            ClientAsset.wrap(registeredAssetRef).setLocalFormularInputAssetRef(formularAssetRef);
        }
        else {
            logger.warning("checkedout version of InCopy asset " + assetRef.getDisplayName() + " not found in asset registry");
        }

        setCurrentDocumentSelection(getReportedSelection());
        logger.info("assetUpdateGeometryCommit (InCopy) - finished");
    }

}
