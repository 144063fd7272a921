/*
 * An Office content element placed in a page-based document and identified by its "uri" attribute.
 * updateRelations resolves its parent from the parent uid. getChildAssetId maps the URI to a child
 * asset through the parent asset's child relations. getDataLink looks the same URI up in the
 * document's data links.
 */
package com.evtator.client.javaclient.layout.docmodel;

import com.evtator.client.javaclient.layout.FileLink;
import com.evtator.client.javaclient.layout.LayoutUtil;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.xml.AXml;

/**
 * Microsoft Office content element.
 */
public abstract class LayoutElementMsoContent extends LayoutElement
{
    /** The element type. */
    public static final ElementType<LayoutElementMsoContent> TYPE = new ElementType<LayoutElementMsoContent>("mso-content");

    /** The content type of this element type. */
    public static final String CONTENT_TYPE = "mso-content";


    protected LayoutElementMsoContent(LayoutDocument document, AXml xml, boolean isNew)
    {
        super(document, xml, TYPE, isNew);
    }


    @Override
    public PageBasedDocument getDocument()
    {
        // Expects a PageBasedDocument; any other document type makes this cast throw
        // ClassCastException.
        return (PageBasedDocument)document;
    }

    @Override
    public int getPageIndex()
    {
        return 0;
    }

    @Override
    public void updateRelations()
    {
        if (getParentUid() != null)
        {
            // Without a parent uid, the parent element is left unchanged.
            setParentElement(document.getElementByUid(getParentUid()));
        }
    }


    public String getUri()
    {
        return getAttribute("uri", null);
    }


    /**
     * Whether the mso content is active.
     * @return {@code true} if the content is active, {@code false} by default
     */
    public boolean isActive()
    {
        return getAttributeBoolean("is_active", false);
    }

    public long getChildAssetId(AssetRef parentAssetRef)
    {
        String uri = getUri();

        // Only URIs that are virtual file system, REST or volume path URLs are looked up; any
        // other URI, such as a plain file path, yields -1.
        if (FileLink.isVirtualFileSystemURL(uri)
                || FileLink.isEvtatorRestURL(uri)
                || FileLink.isVolumePathURL(uri))
        {
            // find the parent's child relation with this uri
            ChildAssetElementRel assetElementRel = IterableFj.first(
                    LayoutUtil.getActualChildElementRelsByUri(parentAssetRef, uri, 0));
            // Takes the first relation with this URI among the parent asset's actual child
            // relations; if there is none, the method falls through to -1.
            if (assetElementRel != null)
            {
                return assetElementRel.getChildAsset();
            }
        }
        return -1;
    }

    public DataLink getDataLink()
    {
        // Unlike getDocument, this checks the type first and returns null instead of failing the
        // cast.
        if (!(document instanceof PageBasedDocument))
        {
            return null;
        }

        String uri = getUri();
        return ((PageBasedDocument)document).getDataLinkByUri(uri);
    }

    @Override
    public String toString()
    {
        if (isDisposed())
        {
            return type + "[disposed]";
        }
        else
        {
            LayoutElement parent = getParentElement();
            // Prints "none" when no parent element has been resolved.
            return type + "[parent=" + (parent != null ? parent.getUid() : "none") + ", " + getUri() + "]";
        }
    }

}
