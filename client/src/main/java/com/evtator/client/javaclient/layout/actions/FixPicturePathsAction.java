package com.evtator.client.javaclient.layout.actions;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutUtil;
import com.evtator.client.javaclient.layout.docmodel.DataLink;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.support.fj.IterableFj;

/**
 * This action fixes Uris which are in violation of VirtualFS best practices.
 *
 */
public class FixPicturePathsAction extends Action
{
    private final PageBasedDocument document;
    private final AssetRef parentAssetRef;
    private final LayoutApplication layoutApplication;
    private boolean abortTransactionOnCancel;
    private boolean documentWasModified;

    /**
     * Create new action with document and parentAsset.
     */
    public FixPicturePathsAction(PageBasedDocument document, AssetRef parentAssetRef)
    {
        this.document = document;
        this.parentAssetRef = parentAssetRef;
        this.layoutApplication = document.getLayoutApplication();
    }

    @Override
    public String getDescription()
    {
        return appSession.getLocalizedString("fix-picture-paths-action");
    }

    @Override
    public String getProgressDescription()
    {
        return appSession.getLocalizedString("fix-picture-paths-description");
    }

    /**
     * Returns true if the document was modified.
     */
    public boolean isDocumentModified()
    {
        return documentWasModified;
    }

    /**
     * Defines if the enclosing transaction should be aborted on cancel.
     */
    public void setAbortTransactionOnCancel(boolean abortTransactionOnCancel)
    {
        this.abortTransactionOnCancel = abortTransactionOnCancel;
    }

    /**
     * Run the action
     */
    @Override
    protected void execute() throws UserCancelledException, Throwable
    {
        // call the implementation for VFS or non-VFS mode
        if (layoutApplication.isVFSMode())
        {
            // The VFS and non-VFS modes need different fixes, so this action only chooses the
            // implementation and passes itself to it.
            FixPicturePathsImplVFS impl = new FixPicturePathsImplVFS(this, this.document, this.parentAssetRef);
            impl.execute();
            documentWasModified = impl.isDocumentModified();
        }
        else
        {
            FixPicturePathsImplNonVFS impl = new FixPicturePathsImplNonVFS(this, this.document, this.parentAssetRef);
            impl.execute();
            documentWasModified = impl.isDocumentModified();
        }
    }

    /*
     * This is a workaround to allow a transaction to cancel that contains this action
     */
    @Override
    protected void cancel()
    {
        if (abortTransactionOnCancel)
        {
            super.cancel();
        }
    }

    @Override
    protected boolean cancelParentAction()
    {
        return abortTransactionOnCancel;
    }


    /**
     * @return true document contains uris that must be fixed.
     */
    public static boolean mustFixOrgIdsInRestURIs(PageBasedDocument document, AssetRef parentAssetRef)
    {
        if (!document.supportsDataLinks())
        {
            return false;
        }

        // -1 in the slug means no id is stored there, so the document's own asset id is used
        // instead. documentAssetId is not used after this point.
        long documentAssetId = document.getSlug().getAssetID();
        if (documentAssetId == -1)
        {
            documentAssetId = document.getAssetID();
        }

        for (DataLink dataLink : document.getDataLinks())
        {
            // Local and other URIs are skipped and can never cause a fix.
            if (!(dataLink.isVirtualFileSystemPath()||dataLink.isEvtatorRestURL()))
            {
                // only VirtualFS paths and REST URLs are relevant
                continue;
            }
            if (mustFixOrgId(dataLink, parentAssetRef))
            {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Returns true if the URI of the given data link does not contain the id of the
     * placed asset it is related to in parentAssetRef.
     */
    private static boolean mustFixOrgId(DataLink dataLink, AssetRef parentAssetRef)
    {
        if (!dataLink.isEvtatorRestURL() && !dataLink.isVirtualFileSystemPath())
        {
            return false;
        }
        String uri = dataLink.getUri();
        // Relations are looked up with index 0 first and with -2 as the fallback.
        ChildAssetElementRel elemRel = IterableFj.first(LayoutUtil.getActualChildElementRelsByUri(parentAssetRef, uri, 0));
        if (elemRel == null)
        {
            elemRel = IterableFj.first(LayoutUtil.getActualChildElementRelsByUri(parentAssetRef, uri, -2));
        }
        if (elemRel == null)
        {
            // no relation found for this uri
            return false;
        }
        long placedAssetId = elemRel.getChildAsset();
        // The URI must name the placed asset's own id inside "/service/assets/asset/id/<id>/". For
        // child asset 42, a URI without "/service/assets/asset/id/42/" needs fixing.
        if (!uri.contains("/service/assets/asset/id/"+placedAssetId+"/"))
        {
            return true;
        }
        return false;
    }

}
