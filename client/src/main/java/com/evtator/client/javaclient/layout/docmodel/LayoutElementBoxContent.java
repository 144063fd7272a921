/*
 * Box content elements that carry a link to an external file or story, which is rebuilt from the
 * element's attributes each time they update. updateFileLink reads "filepath" and falls back to
 * "story-link-url", which it marks as a story link. When the application recognises the path as a
 * data link, it builds the FileLink from the URI. Otherwise it converts the path from plugin form
 * and builds the link from a file path. The content is tied to its box through the parent uid:
 * updateRelations resolves the parent, createCmdXml writes it as parent_uid, and getDataLink
 * matches the document's data links against it.
 */
package com.evtator.client.javaclient.layout.docmodel;

import com.evtator.client.javaclient.layout.FileLink;
import com.evtator.support.xml.AXml;

/**
 * Superclass for box contents that can be replaced by links.
 */
public abstract class LayoutElementBoxContent extends LayoutElement
{

    /**
     * Null when neither "filepath" nor "story-link-url" is set; it is replaced with a new object,
     * not changed in place, on every attribute update or story-link change.
     */
    protected FileLink fileLink;


    protected LayoutElementBoxContent(LayoutDocument document, AXml xml, ElementType<?> type, boolean isNew)
    {
        super(document, xml, type, isNew);
    }

    @Override
    public PageBasedDocument getDocument()
    {
        // Box contents are expected to belong to a PageBasedDocument; any other document type
        // makes this cast throw ClassCastException.
        return (PageBasedDocument)document;
    }

    @Override
    protected int getInitialSorting(int parentSorting)
    {
        // Takes the parent's sorting value unchanged instead of a value of its own.
        return parentSorting;
    }

    public FileLink getFileLink()
    {
        return fileLink;
    }

    @Override
    protected void updateAttributes()
    {
        super.updateAttributes();
        // The link is rebuilt after the base attributes are refreshed, so it uses the current
        // "filepath" and "displayname" values.
        updateFileLink();
    }

    private void updateFileLink()
    {
        String path = getAttribute("filepath", null);
        String displayName = getAttribute("displayname", null);

        // "filepath" wins over "story-link-url": with both set, the link comes from filepath and
        // isStoryLink stays false.
        boolean isStoryLink = false;
        if (path == null)
        {
            path = getStoryLinkUrl();
            if (path != null)
            {
                isStoryLink = true;
            }
        }
        if (path == null)
        {
            fileLink = null;
        }
        else
        {
            // Paths the application recognises as data links stay URIs; every other path is
            // treated as a plugin path and converted to a local file path first.
            boolean isEvtatorDataLink = document.getLayoutApplication().isEvtatorDataLink(path);
            if (isEvtatorDataLink)
            {
                fileLink = FileLink.createFromURI(document, path, displayName, isStoryLink);
            }
            else
            {
                // convert from plugin-path
                path = document.getLayoutApplication().fromPluginPath(path);
                fileLink = FileLink.createFromFilePath(document, path, displayName, isStoryLink);
            }
        }
    }

    public void updateUid(String newUid)
    {
        // Sets both the cached uid field and the xml attribute, so getUid and the xml agree; it
        // writes through setAttributeNoNewVal rather than setAttribute.
        uid = newUid;
        setAttributeNoNewVal("uid", newUid);
    }

    /**
     * Whether the box content has a story link.
     *
     * @return whether a story link exists
     */
    public boolean hasStoryLink()
    {
        if (fileLink == null)
        {
            return false;
        }
        return fileLink.isStoryLink();
    }

    /**
     * Whether the box content is embedded.
     *
     * @return whether this content is embedded
     */
    public boolean isEmbedded()
    {
        return false;
    }


    @Override
    public int getPageIndex()
    {
        return 0;
    }

    public String getStoryLinkUrl()
    {
        return getAttribute("story-link-url", null);
    }

    public void setStoryLinkUrl(String storyLinkUrl)
    {
        setAttribute("story-link-url", storyLinkUrl);
        // Rebuilds the link right away so getFileLink and hasStoryLink see the new URL; when
        // "filepath" is set, it still takes precedence.
        updateFileLink();
    }

    @Override
    public void updateRelations()
    {
        // With no parent uid, the current parent element is left as it is.
        if (getParentUid() != null)
        {
            setParentElement(document.getElementByUid(getParentUid()));
        }
    }

    @Override
    public AXml createCmdXml()
    {
        AXml cmdXml = super.createCmdXml();
        if (getParentElement() != null)
        {
            // Adds the box's uid so the command names the box this content belongs to.
            cmdXml.put("@parent_uid", getParentElement().getUid());
        }
        return cmdXml;
    }

    /**
     * Finds the data link of this box content.
     *
     * @return the data link or null
     */
    public DataLink getDataLink()
    {
        if (this.fileLink == null)
        {
            return null;
        }
        else if (!document.supportsDataLinks())
        {
            // If the document does not support data links, this returns null even when a file link
            // exists.
            return null;
        }
        else
        {
            // A match needs the normalized URI to equal the file link's URI and the data link to
            // be for this content's parent box uid; the first match wins.
            String uri = this.fileLink.getUri();
            String uid = getParentUid();
            for (DataLink dataLink : document.getDataLinks())
            {
                if (dataLink.getUriNormalized().equals(uri) && dataLink.isForBoxUid(uid))
                {
                    return dataLink;
                }
            }
            return null;
        }
    }
}
