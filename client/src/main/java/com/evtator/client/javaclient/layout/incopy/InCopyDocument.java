/*
 * Document model for InCopy text documents, filled from XML when it is built. createElement maps
 * each generic layout element type to its InDesign element class. getRootElementsOfDocument picks
 * the elements that belong to a text asset. Standalone documents return all boxes; otherwise the
 * search looks inside layout frames tied to the slug's asset ID, or falls back to the pages
 * themselves. Unique-ID checking is switched off, and the manual asset ID is taken from the local
 * file path.
 */
package com.evtator.client.javaclient.layout.incopy;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.docmodel.ElementType;
import com.evtator.client.javaclient.layout.docmodel.LayoutElement;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementAudio;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementImage;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementMsoContent;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementPage;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementSpread;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementText;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementVideo;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.javaclient.layout.indesign.InDesignElementAudio;
import com.evtator.client.javaclient.layout.indesign.InDesignElementBox;
import com.evtator.client.javaclient.layout.indesign.InDesignElementImage;
import com.evtator.client.javaclient.layout.indesign.InDesignElementMsoContent;
import com.evtator.client.javaclient.layout.indesign.InDesignElementPage;
import com.evtator.client.javaclient.layout.indesign.InDesignElementSpread;
import com.evtator.client.javaclient.layout.indesign.InDesignElementText;
import com.evtator.client.javaclient.layout.indesign.InDesignElementVideo;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AssetManager;
import com.evtator.support.io.FileBase;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Document model implementation for InCopy documents
 */
public final class InCopyDocument extends PageBasedDocument
{

    public InCopyDocument(LayoutApplication layoutApplication, AXml xml)
    {
        super(layoutApplication);
        // Only an InCopyApplication may own this model; the check runs before updateDocument reads
        // the XML.
        if (!(layoutApplication instanceof InCopyApplication))
        {
            throw new IllegalStateException("Attempt to create InCopy document from " + layoutApplication.getName() + " application");
        }
        updateDocument(xml);
    }

    @Override
    protected <T extends LayoutElement> T createElement(ElementType<T> type, AXml xml, boolean isNew)
    {
        // Types are compared by identity against each TYPE constant. The unchecked casts hold only
        // while each TYPE belongs to the matching element class, and any other type raises
        // IllegalArgumentException.
        if (LayoutElementBox.TYPE == type)
        {
            return (T) new InDesignElementBox(this, xml, isNew);
        }
        else if (LayoutElementSpread.TYPE == type)
        {
            return (T) new InDesignElementSpread(this, xml, isNew);
        }
        else if (LayoutElementPage.TYPE == type)
        {
            return (T) new InDesignElementPage(this, xml, isNew);
        }
        else if (LayoutElementImage.TYPE == type)
        {
            return (T) new InDesignElementImage(this, xml, isNew);
        }
        else if (LayoutElementText.TYPE == type)
        {
            return (T) new InDesignElementText(this, xml, isNew);
        }
        else if (LayoutElementMsoContent.TYPE == type)
        {
            return (T) new InDesignElementMsoContent(this, xml, isNew);
        }
        else if (LayoutElementVideo.TYPE == type)
        {
            return (T) new InDesignElementVideo(this, xml, isNew);
        }
        else if (LayoutElementAudio.TYPE == type)
        {
            return (T) new InDesignElementAudio(this, xml, isNew);
        }

        throw new IllegalArgumentException("unknown element type \"" + type + "\"");
    }

    @Override
    public boolean isTextDocument()
    {
        return true;
    }

    @Override
    protected void checkManualAssetID()
    {
        // -1 means no match. Without a file, or when the asset manager reports -1 for the path,
        // the manual asset ID is left unchanged.
        long assetID = -1;
        FileBase file = getFile();
        if (file != null)
        {
            AssetManager assetManager = (AssetManager) AbstractApplication.getInstance().getAssetManager();
            assetID = assetManager.getAssetIdOfLocalFilePath(file);
        }
        if (assetID != -1)
        {
            setManualAssetID(assetID);
        }
    }

    @Override
    public void checkUniqueIDs()
    {
        // unique IDs are not checked for InCopy documents
    }

    public boolean isStandaloneDoc()
    {
        // Absent attribute means the document belongs to a layout.
        return getAttributeBoolean("stand_alone_doc", false);
    }

    @Override
    public void getRootElementsOfDocument (Collection<LayoutElement> result, AssetRef documentAssetRef)
    {
        // Callers must pass a saved asset: null and the -1 ID of a new document are both rejected.
        if (documentAssetRef == null)
        {
            throw new IllegalArgumentException("getRootElementsOfDocument called with documentAssetRef=null");
        }
        long documentAssetId = documentAssetRef.getId();
        if (documentAssetId == -1)
        {
            throw new IllegalStateException("getRootElements called on new document (no assetId)");
        }
        if (isStandaloneDoc())
        {
            getAllBoxes(result);
        }
        else
        {
            ArrayList<LayoutElementPage> pageElements = new ArrayList<LayoutElementPage>();
            getPages(pageElements);
            // The slug's asset ID identifies the layout whose frames may enclose this text's
            // boxes.
            long layoutAssetId = getSlugEx().getAssetID();

            // search for layout frames (boxes with ac-id=layoutAssetId):
            ArrayList<LayoutElementBox> layoutRootFrames = new ArrayList<LayoutElementBox>();
            LayoutElement.findSubFrames(pageElements, layoutAssetId, layoutRootFrames);
            // Non-VFS mode searches with findSubFrames and VFS mode with findSubAssetBoxes. Both
            // search inside layout frames when any exist, else directly below the pages. For
            // example, if layout 10 has a frame holding a box with ID 42, document 42 gets that
            // box; if no frame for 10 exists, boxes with ID 42 are found straight under the pages.
            if (!layoutApplication.isVFSMode())
            {
                if (! layoutRootFrames.isEmpty())
                {
                    // process and return all frames, that have the content asset id of this asset
                    // as ac-id and should be nested in a layout frame.
                    LayoutElement.findSubFrames(layoutRootFrames, documentAssetId, result);
                }
                else
                {
                    // no layout frame found: get all root elements that have our asset id.
                    LayoutElement.findSubFrames(pageElements, documentAssetId, result);
                }
            }
            else
            {
                if (! layoutRootFrames.isEmpty())
                {
                    // process and return all frames, that have the content asset id of this asset
                    // as ac-id and should be nested in a layout frame.
                    LayoutElement.findSubAssetBoxes(layoutRootFrames, documentAssetId, result);
                }
                else
                {
                    // no layout frame found: get all root elements that have our asset id.
                    LayoutElement.findSubAssetBoxes(pageElements, documentAssetId, result);
                }
            }
        }
    }

}
