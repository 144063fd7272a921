/*
 * Checks out an InCopy asset locally: the InCopy application opens the document, its file is then
 * opened and the reported selection is applied. The static loadLayoutAsset, used by
 * InCopyCheckoutAsset, resolves a layout asset by ID and content version, loading it when the
 * session is online and creating a temporary asset offline.
 */
package com.evtator.client.javaclient.layout.incopy;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.assetactions.CheckoutLocalAsset;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;

public class InCopyCheckoutLocalAsset extends CheckoutLocalAsset
{

    public InCopyCheckoutLocalAsset (ApplicationSession appSession, LayoutApplication layoutApplication, AssetApplication assetApplication,
                                           AssetRef assetRef, int actionID)
    {
        super(appSession, layoutApplication, assetApplication, assetRef, actionID);
    }

    @Override
    protected LayoutDocument assetCheckoutLocal(AssetRef parentAssetRef, AssetRef assetRef) throws LayoutException, UserCancelledException
    {
        logger.info("assetCheckoutLocal (InCopy) [asset=" + assetRef + ", parentAsset=" + parentAssetRef + "] - start");

        online();

        // online() is called first, as in the non-local checkout.
        LayoutDocument document = getInCopyApplication().openInCopyDocumentLocally(parentAssetRef, assetRef);
        openDocument(document.getFileEx(), true, false);

        setCurrentDocumentSelection(getReportedSelection());

        logger.info("assetCheckoutLocal (InCopy) [asset=" + assetRef + ", parentAsset=" + parentAssetRef + "] - finished");

        return document;
    }

    private InCopyApplication getInCopyApplication()
    {
        return (InCopyApplication)getLayoutApplication();
    }

    /**
     * Cancellation passes through unchanged, because its catch comes before the general one. Every
     * other failure is wrapped in a LayoutException carrying the ID and version, and a null result
     * is reported with the same message key.
     */
    static AssetRef loadLayoutAsset(final Action action, final AssetRef assetRef, long layoutId, int layoutContentVersion) throws UserCancelledException, LayoutException
    {
        AssetRef layoutAssetRef;
        try
        {
            if (action.getSession().isOnline())
            {
                layoutAssetRef = LoadAssetsAction.loadAssetVersion(action, layoutId, layoutContentVersion);
            }
            else
            {
                // In offline mode
                layoutAssetRef = AssetFactory.createTempAsset(assetRef.getAsset().getDBName(), layoutId, layoutContentVersion, 0);
            }
        }
        catch (UserCancelledException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new LayoutException(e, "InCopyAssetApplication.layout-asset-not-found", "error loading layout asset (ID {0}, version {1})", layoutId, layoutContentVersion);
        }
        if (layoutAssetRef == null)
        {
            throw new LayoutException("InCopyAssetApplication.layout-asset-not-found", "formular asset (ID {0}, version {1}) not found", layoutId, layoutContentVersion);
        }
        return layoutAssetRef;
    }
}
