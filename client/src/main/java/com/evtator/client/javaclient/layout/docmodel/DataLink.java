package com.evtator.client.javaclient.layout.docmodel;

import com.evtator.client.javaclient.layout.FileLink;
import com.evtator.client.javaclient.layout.LocalFolderFile;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.misc.ListSet;
import com.evtator.client.support.vfs.VFileSystemUtil;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.io.FileBase;
import com.evtator.support.io.URLUtil;
import com.evtator.support.xml.AXml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Representation of a data link in a layout document. A data link may be referenced by any number of
 * "link" child elements, each of which may point to a layout box.
 */
public class DataLink extends LayoutPathQueryElement implements PlaceTarget
{
  /**
   * Link state enum type.
   */
  public static enum LinkState
  {
    /**
     * Only these three states leave the layout model, so every InDesign state other than missing
     * or modified reads as ok.
     */
    ok,
    missing,
    modified
  }

  /**
   * The state names as the layout backend writes them in the "state" attributes; the constant
   * names must match those strings exactly.
   */
  private enum InDesignLinkState
  {
    available,
    missing,
    unmodified,
    modified
  }

  /**
   * Simple class for a "link" AXml element of a data link.
   */
  public static final class Link
  {
    private final DataLink dataLink;
    private final AXml linkXml;

    Link(DataLink dataLink, AXml linkXml)
    {
      this.dataLink = dataLink;
      this.linkXml = linkXml;
    }

    public DataLink getDataLink()
    {
      return this.dataLink;
    }

    /**
     * Returns the URI of the file which is linked from the layout.
     *
     * @return the URI of the linked file
     */
    public String getUri()
    {
      return this.dataLink.getUri();
    }

    /**
     * Returns the link state as reported by the layout backend.
     *
     * @return the link state
     */
    public LinkState getState()
    {
      String stateStr = this.linkXml.getAttr("state");
      // Any state other than missing or modified, including available, unmodified or an absent
      // attribute, maps to ok.
      if (InDesignLinkState.missing.name().equals(stateStr))
      {
        return LinkState.missing;
      }

      if (InDesignLinkState.modified.name().equals(stateStr))
      {
        return LinkState.modified;
      }

      return LinkState.ok;
    }

    /**
     * @see DataLink#belongsToParentAsset(long)
     */
    public boolean belongsToParentAsset(long parentAssetId)
    {
      // A non-positive id or the document's own id means the document itself, which has its own
      // matching rules (text documents, placed story files).
      if (parentAssetId <= 0 || parentAssetId == this.dataLink.document.getAssetID())
      {
        return this.dataLink.doesLinkBelongToDocument(this.linkXml);
      }
      return this.dataLink.doesLinkBelongToParentAsset(this.linkXml, parentAssetId);
    }

    public long getParentAssetId()
    {
      // A parent copy URI, explicit or inherited from an enclosing text element, wins over the
      // frame slugs.
      String parentUri = findParentInCopyUriOrNull(this.dataLink.document, this.linkXml);
      if (parentUri != null)
      {
        return FileLink.getAssetIdFromURL(parentUri);
      }

      String uid = this.linkXml.getAttr("parent_uid", null);
      if (uid == null)
      {
        uid = this.linkXml.getAttr("element_uid", null);
      }
      if (uid != null)
      {
        LayoutElement element = this.dataLink.document.getElementByUid(uid);
        if (element != null)
        {
          // Walks up from the element's frame to the first frame whose slug carries a positive
          // asset id; with none, the document's own asset is the parent.
          LayoutElementBox frame = element.isFrame() ? (LayoutElementBox)element : element.getParentFrame();
          while (frame != null)
          {
            long assetId = frame.getSlug().getAssetID();
            if (assetId > 0)
            {
              return assetId;
            }
            frame = frame.getParentFrame();
          }
        }
      }
      return this.dataLink.document.getAssetID();
    }

    /**
     * @return <code>true</code> if this link is of resource type "other", has no valid box or is placed in a multi-state object
     */
    public boolean isInMsoOrUnsupportedElement()
    {
      String resourceType = this.linkXml.getAttr("resource_type");
      if ("other".equals(resourceType))
      {
        return true;
      }
      String boxUid = this.linkXml.getAttr("element_uid", null);
      if (boxUid == null)
      {
        // not fully valid
        return true;
      }
      LayoutElement element = this.dataLink.document.getElementByUid(boxUid);
      if (element == null || !(element instanceof LayoutElementBox))
      {
        // not fully valid
        return true;
      }
      // multistateobjects require a certain place target
      if (((LayoutElementBox)element).isMultiStateObject())
      {
        return true;
      }
      return false;
    }

    /**
     * Returns the box this link refers to. See {@link DataLink#getBox()}
     *
     * @return the box of this link, or {@code null} if there is none
     */
    public LayoutElementBox getBox()
    {
      String boxUid = this.linkXml.getAttr("element_uid", null);
      if (boxUid != null)
      {
        LayoutElement element = this.dataLink.document.getElementByUid(boxUid);
        if (element != null && element instanceof LayoutElementBox)
        {
          return (LayoutElementBox)element;
        }
      }
      return null;
    }

    private String getResourceType()
    {
      // Defaults to "other", unlike isInMsoOrUnsupportedElement, which reads the attribute with no
      // default.
      String resourceType = this.linkXml.getAttr("resource_type", "other");
      return resourceType;
    }

    /**
     * @return <code>true</code> if this link is a story link or an "other" link placed in a text box
     */
    public boolean isTextLink()
    {
      String resourceType = getResourceType();
      if ("story".equals(resourceType))
      {
        return true;
      }
      if (!"other".equals(resourceType))
      {
        return false;
      }
      // img tag
      LayoutElementBox box = getBox();
      return box != null && box.isTextBox();
    }

    public DataLink getParentDataLink()
    {
      String parentUri = findParentInCopyUriOrNull(this.dataLink.document, this.linkXml);
      if (parentUri != null)
      {
        // Assumes the document is a PageBasedDocument whenever a parent URI is found; otherwise
        // the cast throws ClassCastException.
        return ((PageBasedDocument)this.dataLink.document).getDataLinkByUri(parentUri);
      }
      return null;
    }

    @Override
    public String toString()
    {
      return getUri() + " - " + this.linkXml.toString();
    }

  }

  /**
   * Turns an encoded "/transform%3B..." path segment of a REST asset URL back into plain form, so
   * the URI is stored in one spelling. The segment must not sit at index 0, and the rest of the
   * URL after the next '/' is kept as it is. If decoding fails, the URL is returned unchanged.
   */
  public static String fromInDesignURI(String url)
  {
    if (url != null && url.contains("/service/assets/asset/"))
    {
      // InDesign may manipulate rest links
      int transformStart = url.indexOf("/transform%3B");
      if (transformStart > 0)
      {
        int partEnd = url.indexOf('/', transformStart + 1);
        if (partEnd == -1)
        {
          partEnd = url.length();
        }
        try
        {
          String part = URLUtil.decodePart(url.substring(transformStart + 1, partEnd));
          url = url.substring(0, transformStart) + "/" + part + url.substring(partEnd, url.length());
        }
        catch (Exception e)
        {
          // can't help it
        }
      }
    }
    return url;
  }

  /**
   * Reverse of fromInDesignURI: encodes the "/transform;..." segment up to the next '/' or the end
   * of the string. If encoding fails, the URL is returned unchanged.
   */
  public static String toInDesignURI(String url)
  {
    if (url != null && url.contains("/service/assets/asset/"))
    {
      // InDesign may manipulate rest links
      int transformStart = url.indexOf("/transform;");
      if (transformStart > 0)
      {
        int partEnd = url.indexOf('/', transformStart + 1);
        if (partEnd == -1)
        {
          partEnd = url.length();
        }
        try
        {
          String part = URLUtil.encodePart(url.substring(transformStart + 1, partEnd));
          url = url.substring(0, transformStart) + "/" + part + url.substring(partEnd, url.length());
        }
        catch (Exception e)
        {
          // can't help it
        }
      }
    }
    return url;
  }

  private final LayoutDocument document;
  /** The uri of the data link, converted from the InDesign form. */
  private final String uri;
  private boolean isStoryLink;
  /**
   * Cached lazily; volatile makes the value visible across threads. Racing threads may each
   * compute it, which is harmless because they get the same result.
   */
  private volatile String normalizedUri;

  DataLink(LayoutDocument document, AXml xml)
  {
    super(xml, false);
    // Both a uri attribute and at least one link child are required, so getUri never returns null
    // and getLinks is never empty at construction.
    if (xml.getAttr("uri", null) == null)
    {
      throw new IllegalArgumentException("DataLink without uri");
    }
    if (xml.find("link") == null)
    {
      throw new IllegalArgumentException("DataLink without link child element");
    }
    this.document = document;
    this.uri = fromInDesignURI(getAttribute("uri", null));
    this.isStoryLink = xml.getAttrBoolean("is-story-link", false);

    String stateStr = xml.getAttr("state");
    // getAttr here has no default, so the data link element is expected to carry a state
    // attribute.
    boolean haveMissingLink = stateStr.equals(InDesignLinkState.missing.name());
    boolean haveModifiedLink = stateStr.equals(InDesignLinkState.modified.name());

    // Merges the states of the link children into the data link's own state, but the two flags are
    // not stored anywhere.
    if (!haveMissingLink && !haveModifiedLink)
    {
      for (AXml linkXml : xml.findAll("link"))
      {
        stateStr = linkXml.getAttr("state");
        haveMissingLink |= InDesignLinkState.missing.name().equals(stateStr);
        haveModifiedLink |= InDesignLinkState.modified.name().equals(stateStr);
      }
    }
  }

  @Override
  public LayoutDocument getDocument()
  {
    return this.document;
  }

  /**
   * Returns the filepath of the file which is linked from the layout.
   *
   * @return the filepath of the linked file
   */
  public String getFilepath()
  {
    return getAttribute("filepath", null);
  }

  /**
   * Returns the uri of the file which is linked from the layout.
   *
   * @return the uri of the linked file
   */
  public String getUri()
  {
    return this.uri;
  }

  /**
   * Get normalizedUri attribute.
   *
   * @return the normalizedUri
   */
  public String getUriNormalized()
  {
    if (this.normalizedUri == null)
    {
      // Uses the converted uri, not the raw attribute, so equal links normalize the same way.
      this.normalizedUri = FileLink.normalizeURI(this.uri);
    }
    return this.normalizedUri;
  }

  @Override
  public String toString()
  {
    return this.uri;
  }

  @Override
  protected void updateFromXml()
  {
    // uri never changes here
  }

  public boolean hasTextResourceLink()
  {
    for (Link link : getLinks())
    {
      String resourceType = link.getResourceType();
      if ("story".equals(resourceType))
      {
        return true;
      }
    }
    return false;
  }

  public boolean isTextLink()
  {
    for (Link link : getLinks())
    {
      if (link.isTextLink())
      {
        return true;
      }
    }
    return false;
  }

  /**
   * @return <code>true</code> if the URI of the data link is a <tt>evtator:</tt> URL.
   */
  public boolean isEvtatorDataLink()
  {
    String uri = getUri();
    return uri != null && uri.startsWith("evtator:");
  }

  public boolean isPlacedAsset()
  {
    return this.uri.startsWith("evtator:") || VFileSystemUtil.isVirtualFileSystemURL(this.uri) || FileLink.isVolumePathURL(this.uri);
  }

  public boolean isEvtatorRestURL()
  {
    return this.uri.startsWith("evtator:") && !this.uri.contains(":file:");
  }

  public boolean isVirtualFileSystemPath()
  {
    return VFileSystemUtil.isVirtualFileSystemURL(this.uri);
  }

  public boolean isFile()
  {
    return this.uri.startsWith("file:");
  }

  public boolean isStoryLink()
  {
    return this.isStoryLink;
  }

  public boolean isVolumePath()
  {
    if (!isFile())
    {
      return false;
    }
    return FileLink.isVolumePathURL(getUri());
  }

  public boolean isLocalFolderPath(String dbName, long assetId)
  {
    return isFile() && LocalFolderFile.isLocalFolderFileURL(getUri(), dbName, assetId);
  }

  public boolean isLocalFolderPath(String dbName)
  {
    return isFile() && LocalFolderFile.isLocalFolderFileURL(getUri(), dbName);
  }

  /**
   * @return a newly created file link for the uri of this data link.
   */
  @Override
  public FileLink getFileLink()
  {
    return FileLink.createFromURI(this.document, getUri(), null, this.isStoryLink);
  }

  /**
   * @return the uri itself if it is a rest URL, otherwise the uri converted to a rest URL.
   */
  public String toRestUrl()
  {
    if (isEvtatorRestURL())
    {
      return getUri();
    }
    return VFileSystemUtil.fileUrlToRestUrl(getUri());
  }

  /**
   * Returns the first box belonging to this data link. A data link may have no box at all
   * (data links without visible geometry).
   *
   * @return May be {@code null} or a box which belongs to data link, too
   */
  @Override
  public LayoutElementBox getBox()
  {
    Collection<LayoutElementBox> boxes = getBoxes();
    // The first box is the first in link-child order, since ListSet keeps insertion order and
    // drops duplicates.
    return boxes.isEmpty() ? null : boxes.iterator().next();
  }

  @Override
  public <T extends LayoutPathQueryElement> T saveCast(Class<T> c)
  {
    if (c == DataLink.class)
    {
      return c.cast(this);
    }
    return null;
  }

  public boolean isForBoxUid(String uid)
  {
    for (AXml linkXml : this.xml.findAll("link"))
    {
      if (uid.equals(linkXml.getAttr("element_uid")))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns boxes which refers to this link element. If no one exists (dataLink only, no image), returns empty list.
   *
   * @return All boxes of this document that belong to this data link.
   */
  @Override
  public Collection<LayoutElementBox> getBoxes()
  {
    return getBoxesInternal(null);
  }

  /**
   * Returns boxes which refers to this link element. If no one exists (dataLink only, no image), returns empty list.
   *
   * @param parentAsset the asset the boxes must belong to
   * @return All boxes of the given {@code parentAsset} that belong to this data link.
   */
  public Collection<LayoutElementBox> getBoxesOf(Asset parentAsset)
  {
    if (parentAsset == null)
    {
      throw new NullPointerException("No parentAsset");
    }
    return getBoxesInternal(parentAsset);
  }
  /**
   * Same as the Asset overload, resolving the reference through getAsset.
   */
  public Collection<LayoutElementBox> getBoxesOf(AssetRef parentAsset)
  {
    if (parentAsset == null)
    {
        throw new NullPointerException("No parentAsset");
    }
    return getBoxesInternal(parentAsset.getAsset());
}

  private Collection<LayoutElementBox> getBoxesInternal(Asset parentAssetOpt)
  {
    ListSet<LayoutElementBox> result = new ListSet<LayoutElementBox>();
    for (AXml linkNd : this.xml.findAll("link"))
    {
      String boxUid = linkNd.getAttr("element_uid", null);
      if (boxUid != null)
      {
        LayoutElement element = this.document.getElementByUid(boxUid);
        if (element != null && element instanceof LayoutElementBox)
        {
          LayoutElementBox box = (LayoutElementBox)element;
          // A null parent asset means no filter, so every box found is returned.
          if (!result.contains(box) && (parentAssetOpt == null || box.belongsTo(parentAssetOpt)))
          {
            result.add(box);
          }
        }
      }
    }
    return result;
  }

  /**
   * Chooses the place target for a data link and a box.
   *
   * @param dataLink May be {@code null}
   * @param box May be {@code null}
   * @return the box if the data link is {@code null}; otherwise the data link if box is {@code null} or multistate, else the box
   */
  public static PlaceTarget createPlaceTarget(DataLink dataLink, LayoutElementBox box)
  {
    // A multi-state object cannot be the place target itself, so the data link is used instead.
    if (dataLink == null)
    {
      return box;
    }
    if (box == null)
    {
      return dataLink;
    }
    if (box.isMultiStateObject())
    {
      return dataLink;
    }
    return box;
  }


  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (!(obj instanceof DataLink))
    {
      return false;
    }

    // Identity is the converted uri only, so two links from different documents with the same uri
    // are equal; hashCode follows the same rule.
    return this.uri.equals(((DataLink)obj).uri);
  }

  @Override
  public int hashCode()
  {
    return this.uri.hashCode();
  }

  /**
   * @return <code>true</code> if the data link is a virtual file system path that does not
   * contain a versioned asset URI.
   */
  public boolean isCurrentAssetVersionLink()
  {
    if (isVirtualFileSystemPath())
    {
      return !getUri().contains("/version/");
    }
    return false;
  }

  public boolean belongsToDocument()
  {
    for (AXml linkXml : this.xml.findAll("link"))
    {
      if (doesLinkBelongToDocument(linkXml))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Implementation of
   * {@link #belongsToDocument()} for one
   * {@link DataLink.Link}.
   */
  private boolean doesLinkBelongToDocument(AXml linkXml)
  {
    // With a parent copy URI, only a text document can own the link: first by asset id, then by
    // comparing plain and canonical files.
    String parentUri = findParentInCopyUriOrNull(this.document, linkXml);
    if (parentUri != null)
    {
      if (!this.document.isTextDocument())
      {
        return false;
      }
      long assetId = FileLink.getAssetIdFromURL(parentUri);
      if (assetId > 0)
      {
        return assetId == this.document.getAssetID();
      }

      FileBase documentFile = this.document.getFile();
      FileBase parentFile = FileLink.createFromURI(this.document, parentUri, null, false).getFile();
      try
      {
        // compare plain files first, then canonical files to accept different spellings of the same path
        return documentFile != null && (documentFile.equals(parentFile)
            || documentFile.getCanonicalFile().equals(parentFile.getCanonicalFile()));
      }
      catch (IOException e)
      {
        return false;
      }
    }

    // text documents are not matched by the slugs of parent frames
    if (this.document.isTextDocument() && !"story".equals(linkXml.getAttr("resource_type")))
    {
      return false;
    }
    String uid = linkXml.getAttr("parent_uid", null);
    if (uid == null)
    {
      uid = linkXml.getAttr("element_uid", null);
    }
    if (uid != null && !this.document.isTextDocument())
    {
      LayoutElement element = this.document.getElementByUid(uid);
      if (element != null)
      {
        LayoutElementBox frame = element.isFrame() ? (LayoutElementBox)element : element.getParentFrame();
        while (frame != null)
        {
          long assetId = frame.getSlug().getAssetID();
          if (assetId > 0)
          {
            return assetId == this.document.getAssetID();
          }
          frame = frame.getParentFrame();
        }
      }
    }

    // A story link in a text document belongs to it unless it places the document's own file, that
    // is, the document itself.
    if ("story".equals(linkXml.getAttr("resource_type"))
        && this.document.isTextDocument())
    {
      FileBase documentFile = this.document.getFile();
      FileBase placedFile = FileLink.createFromURI(this.document, getUri(), null, false).getFile();
      try
      {
        return !(documentFile != null && (documentFile.equals(placedFile)
            || documentFile.getCanonicalFile().equals(placedFile.getCanonicalFile())));
      }
      catch (IOException e)
      {
        return false;
      }
    }

    // Links resolved by no rule count as belonging to the document.
    return true;
  }

  /**
   * Returns the {@code parent_uri} attribute of the link, or else the uri of the file link of the
   * nearest enclosing text element of the link's element, or {@code null}.
   */
  private static String findParentInCopyUriOrNull(LayoutDocument document, AXml linkXml)
  {
    String parentUri = linkXml.getAttr("parent_uri", null);
    if (parentUri != null)
    {
      return parentUri;
    }
    // parent_uri attribute is missing: look for an enclosing text element with a file link
    String uid = linkXml.getAttr("element_uid", null);
    if (uid != null)
    {
      LayoutElement element = document.getElementByUid(uid);
      if (element != null)
      {
        // Starts at the parent, so the element's own file link is never taken as its parent URI.
        LayoutElement parentBox = element.getParentElement();
        while (parentBox != null)
        {
          if (parentBox instanceof LayoutElementText)
          {
            FileLink fileLink = ((LayoutElementText)parentBox).getFileLink();
            if (fileLink != null)
            {
              String uri = fileLink.getUri();
              if (uri != null)
              {
                return uri;
              }
            }
          }
          parentBox = parentBox.getParentElement();
        }
      }
    }
    return null;
  }

  /**
   * Checks whether the data link refers to an element of the given parent asset. For the document's own asset
   * or a non-positive id this is {@link #belongsToDocument()}.
   *
   * @param parentAssetId the id of the parent asset
   * @return <code>true</code> if the data link refers to any element of the given {@code parentAssetId}
   */
  public boolean belongsToParentAsset(long parentAssetId)
  {
    if (parentAssetId <= 0 || parentAssetId == this.document.getAssetID())
    {
      return belongsToDocument();
    }
    for (AXml linkXml : this.xml.findAll("link"))
    {
      if (doesLinkBelongToParentAsset(linkXml, parentAssetId))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Implementation of
   * {@link #belongsToParentAsset(long)} for one
   * {@link DataLink.Link}.
   */
  private boolean doesLinkBelongToParentAsset(AXml linkXml, long parentAssetId)
  {
    String parentUri = findParentInCopyUriOrNull(this.document, linkXml);
    if (parentUri != null)
    {
      // An asset id of 0 from a non-asset URI never matches, because callers pass positive ids
      // here.
      return FileLink.getAssetIdFromURL(parentUri) == parentAssetId;
    }

    String uid = linkXml.getAttr("parent_uid", null);
    if (uid == null)
    {
      uid = linkXml.getAttr("element_uid", null);
    }
    if (uid != null)
    {
      LayoutElement element = this.document.getElementByUid(uid);
      if (element != null)
      {
        LayoutElementBox frame = element.isFrame() ? (LayoutElementBox)element : element.getParentFrame();
        while (frame != null)
        {
          long assetId = frame.getSlug().getAssetID();
          if (assetId > 0)
          {
            return assetId == parentAssetId;
          }
          frame = frame.getParentFrame();
        }
      }
    }

    return false;
  }

  /**
   * @param parentAssetId the id of the parent asset
   * @return True if any element of the given {@code parentAssetId} contains MSO or unsupported elements
   */
  public boolean hasMsoOrUnsupportedElementsOf(long parentAssetId)
  {
    // Only the document's own id selects the document rules; a non-positive id goes through the
    // parent-asset rules and so never matches.
    boolean isDocumentId = parentAssetId == this.document.getAssetID();
    for (Link link : getLinks())
    {
      AXml linkXml = link.linkXml;
      boolean mustCheckLink = isDocumentId
          ? doesLinkBelongToDocument(linkXml)
          : doesLinkBelongToParentAsset(linkXml, parentAssetId);
      if (mustCheckLink)
      {
        String resourceType = linkXml.getAttr("resource_type");
        if ("other".equals(resourceType))
        {
          return true;
        }
        String boxUid = linkXml.getAttr("element_uid", null);
        if (boxUid == null)
        {
          // not fully valid
          return true;
        }
        LayoutElement element = this.document.getElementByUid(boxUid);
        if (element == null || !(element instanceof LayoutElementBox))
        {
          // not fully valid
          return true;
        }
        if (((LayoutElementBox)element).isMultiStateObject())
        {
          return true;
        }
      }
    }
    return false;
  }

  public Iterable<Link> getLinks()
  {
    List<Link> result = new ArrayList<Link>(2);
    for (AXml linkXml : this.xml.findAll("link"))
    {
      result.add(new Link(this,linkXml));
    }
    return result;
  }

  public boolean isInDesignCheckout(String elementUid)
  {
    if (elementUid != null)
    {
      for (AXml linkXml : this.xml.findAll("link"))
      {
        if (elementUid.equals(linkXml.getAttr("element_uid")))
        {
          // Only the first link child with that element uid is consulted.
          return linkXml.getAttrBoolean("indesign_checkout", false);
        }
      }
    }
    return false;
  }

  /**
   * @return the extension of the uri including the dot, or an empty string if there is none
   */
  public String getFileExtension()
  {
    String filePath = getUri();
    if (filePath != null)
    {
      int dotIndex = filePath.lastIndexOf('.');
      // Clamped to 0 so a name without a slash still needs a dot after index 0. For example,
      // "a/b.c" returns ".c", but ".x" and "a.b/c" return "".
      int slashIndex = Math.max(0, filePath.lastIndexOf('/'));
      if (dotIndex > slashIndex)
      {
        return filePath.substring(dotIndex);
      }
    }
    return "";
  }

}
