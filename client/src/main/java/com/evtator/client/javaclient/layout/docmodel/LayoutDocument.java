package com.evtator.client.javaclient.layout.docmodel;

import com.evtator.client.javaclient.layout.DocumentSelection;
import com.evtator.client.javaclient.layout.FileLink;
import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutProcessId;
import com.evtator.client.javaclient.layout.LayoutRTException;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.io.FileBase;
import com.evtator.support.xml.AXml;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * A document that can be layouted.
 */
public abstract class LayoutDocument extends LayoutElement
{
    /**
     * Element type shared by all documents; element code compares types by identity against
     * constants like this one.
     */
    public static final ElementType<LayoutDocument> TYPE = new ElementType<LayoutDocument>("document");

    /**
     * Uid used for the front document when no document or no uid is at hand.
     */
    public static final String UID_FRONT_DOCUMENT = "Df";

    /**
     * Shared immutable list, so returning its iterator never allocates and callers cannot add
     * children through it.
     */
    protected static final List<LayoutElement> EMPTY_ELEMENT_LIST = Collections.unmodifiableList(new ArrayList<LayoutElement>(0));


    protected LayoutApplication layoutApplication;

    private boolean needSave = false;
    private long manualAssetID = -1;
    protected FileBase manualFile = null;

    private boolean isClosed = false;
    private boolean readonly;

    /**
     * Volatile so a resolver set on one thread is seen by readers on another without locking.
     */
    private volatile DocumentAssetResolver documentAssetResolver;

    /**
     * Holds one entry per distinct uri; rebuilt whole on each updateDocument, so references into
     * it go stale after an update.
     */
    private final List<DataLink> dataLinks = new ArrayList<DataLink>();

    /**
     * Typically constructed in {@link LayoutApplication#createDocument(AXml)}.
     *
     * @param layoutApplication the associated layout app
     */
    protected LayoutDocument(LayoutApplication layoutApplication)
    {
        super(AXml.createElement("document"), TYPE, false);
        // A document is its own document, so inherited code that reaches for the owning document
        // also works on the root.
        this.document = this;
        this.layoutApplication = layoutApplication;
    }

    @Override
    protected int getInitialSorting(int parentSorting)
    {
        // Fixed sorting value regardless of the parent, since a document has no parent to derive
        // one from.
        return -4;
    }

    /**
     * Sets whether this document is readonly.
     * @param readonly <code>true</code> if document is to be readonly
     */
    public final void setReadonly(boolean readonly)
    {
        this.readonly = readonly;
    }

    /**
     * Whether or not this document is in readonly mode.
     * See {@link #setReadonly(boolean)}.
     * @return <code>true</code> if document is readonly
     */
    public final boolean isReadonly()
    {
        return this.readonly;
    }

    /**
     * @return true if this document is a text document. False by default.
     */
    public boolean isTextDocument()
    {
        return false;
    }

    /* Container */
    public abstract LayoutElementSet<LayoutElement> getElements();
    public abstract LayoutElementSet<LayoutElement> getMasterElements();
    public abstract <T extends LayoutElement> void getElementsByClass(Class<T> clazz, Collection<? super T> list);
    public abstract <T extends LayoutElement> void getElementsByType(ElementType<T> type, Collection<? super T> list);
    public abstract Iterable<LayoutElement> getAllElements();
    public abstract LayoutElement getElementByUid(String uid);
    public abstract LayoutElement getElementByUidEx(String uid);
    protected abstract void checkManualAssetID();

    public abstract boolean isBook();


    /* ----- File-Links ----- */

    /**
     * Collect all effectively placed files
     */
    public abstract Set<FileLink> getPlacedFilesOnImport();


    /**
     * Get layout application.
     *
     * @return the layout application reference
     */
    public final LayoutApplication getLayoutApplication()
    {
        return layoutApplication;
    }

    /**
     * Get starter mimetype for this document (derived from application).
     *
     * @return the mimetype
     */
    public String getMimetype()
    {
        return layoutApplication.getMimetypeID();
    }

    /* ---- DataLinks ------ */

    /**
     * Returns the live list of data links. Do not retain over longer times.
     *
     * @return all data links. NOTE: this contains all physically known data link, not only those attached by the document.
     * @see #getDataLinksOfDocument()
     */
    public final Collection<DataLink> getDataLinks()
    {
        return this.dataLinks;
    }

    /**
     * Computes whether this document supports data links at all.
     * @return {@code true} if document supports data links.
     */
    public boolean supportsDataLinks()
    {
        // Only the "indesign" and "incopy" application IDs can report true; any other application
        // returns false before the process is checked.
        if (!"indesign".equals(this.layoutApplication.getID())
                && !"incopy".equals(this.layoutApplication.getID()))
        {
            return false; // only InDesign and InCopy handle data links
        }

        LayoutProcessId processId = this.layoutApplication.getCurrentProcessId();
        // A known process decides by interface version alone, so a known process below 2.8.23
        // returns false even when data links were read from xml.
        if (processId != null && processId.getMajorVersion() > 0)
        {
            return processId.getInterfaceVersion().isGreaterOrEqual(2, 8, 23);
        }
        // unknown process: rely on the presence of data links in the xml
        return !this.dataLinks.isEmpty();
    }

    /**
     * Snapshot. Do not retain over longer times!!! See {@link #getDataLinks()}
     *
     * @return all data links of this document.
     */
    public final Collection<DataLink> getDataLinksOfDocument()
    {
        // Presized to the full list, since at most every link belongs to the document.
        List<DataLink> result = new ArrayList<DataLink>(this.dataLinks.size());

        for (DataLink dataLink : this.dataLinks)
        {
            if (dataLink.belongsToDocument())
            {
                result.add(dataLink);
            }
        }

        return result;
    }

    /**
     * Snapshot. Do not retain over longer times!!! See {@link #getDataLinks()}
     * <p>
     * It allows to get other than the document's data links.
     *
     * @param parentAsset NOTE: it might be the document asset or another one
     * @return data links of the parentAsset
     */
    public final Collection<DataLink> getDataLinksOf(AssetRef parentAsset)
    {
        return getDataLinksOf(parentAsset.getAsset());
    }
    /**
     * Snapshot. Do not retain over longer times!!! See {@link #getDataLinks()}
     * <p>
     * It allows to get other than the document's data links.
     *
     * @param parentAsset NOTE: it might be the document asset or another one
     * @return data links of the parentAsset
     */
    public final Collection<DataLink> getDataLinksOf(Asset parentAsset)
    {
        // The document's own asset goes through belongsToDocument; any other asset is matched by
        // id through belongsToParentAsset.
        if (parentAsset.getId() == getAssetID())
        {
            return getDataLinksOfDocument();
        }
        else
        {
            List<DataLink> result = new ArrayList<DataLink>(this.dataLinks.size());

            long parentAssetId = parentAsset.getId();
            for (DataLink dataLink : this.dataLinks)
            {
                if (dataLink.belongsToParentAsset(parentAssetId))
                {
                    result.add(dataLink);
                }
            }

            return result;
        }
    }

    /**
     * Maps a data link to this document's current instance: the same object if still listed, else
     * the first listed link with an equal uri, else null.
     */
    public DataLink resolve(DataLink dataLink)
    {
        if (dataLink == null)
        {
            return null;
        }
        else
        {
            // Throws IllegalStateException when the link's document has a different uid, so links
            // of other documents are never matched by uri alone.
            if (!dataLink.getDocument().getUid().equals(uid))
            {
                throw new IllegalStateException("Cannot resolve: DataLink belongs to another document: " + dataLink);
            }
            String uri = dataLink.getUri();
            DataLink candidate = null;
            for (DataLink dl : getDataLinks())
            {
                if (dl == dataLink)
                {
                    return dataLink;
                }
                else if (candidate == null && dl.getUri().equals(uri))
                {
                    candidate = dl;
                }
            }
            return candidate;
        }
    }

    /**
     * Resolve a set of elements
     *
     * @param elements the elements to resolve
     * @return null-values are never included
     * @see #resolve(LayoutElement)
     */
    public <A extends LayoutElement> List<A> resolve(Iterable<A> elements)
    {
        ArrayList<A> result = new ArrayList<A>();
        for (A element: elements)
        {
            // Disposed and null elements are skipped silently instead of being resolved or
            // rejected.
            if (element != null && !element.isDisposed())
            {
                if (!element.getDocument().getUid().equals(uid))
                {
                    throw new IllegalStateException("Cannot resolve: Element belongs to another document: " + element);
                }
                // Elements whose uid is no longer present resolve to null and are dropped from the
                // result.
                element = (A)getElementByUid(element.getUid());
                if (element != null)
                {
                    result.add(element);
                }
            }
        }
        return result;
    }
    /**
     * Resolves the element by its uid in this document via {@link LayoutDocument#getElementByUid(String)}.
     */
    public <A extends LayoutElement> A resolve(A element)
    {
        if (element == null)
        {
            return null;
        }
        else
        {
            if (!element.getDocument().getUid().equals(uid))
            {
                throw new IllegalStateException("Cannot resolve: Element belongs to another document: " + element);
            }
            // Returns null when the uid is no longer present in this document.
            return (A)getElementByUid(element.getUid());
        }
    }

    /**
     * Null document, or a document without uid, both yield "Df".
     */
    public static String getUidOrDf(/*MAY BE NULL*/LayoutDocument document)
    {
        if (document == null)
        {
            return UID_FRONT_DOCUMENT;
        }
        else
        {
            String uid = document.getUid();
            return uid != null ? uid : UID_FRONT_DOCUMENT;
        }
    }
    /**
     * Documents are not master-elements.
     *
     * @see com.evtator.client.javaclient.layout.docmodel.LayoutElement#isMasterElement()
     */
    @Override
    public boolean isMasterElement()
    {
        return false;
    }

    public boolean isVariantSpecificContentEnabled()
    {
        return getLayoutApplication().isVariantSpecificContentEnabled();
    }

    /**
     * Return {@code true}  if the document uses endnotes, {@code false} if not or if there are no endnotes in the document.
     * On default returns {@code false}.
     *@return {@code true} if the document uses endnotes.
     */
    public boolean usesEndnoteFeature()
    {
        return getAttributeBoolean("uses_endnote_feature", false);
    }

    /**
     * Removes all elements of this document. Does nothing by default.
     */
    public void clear()
    {
    }

    public void closeDocument()
    {
        this.isClosed = true;
    }

    /**
     * If this document is closed.
     * @return true if the document is closed
     */
    public final boolean isClosed()
    {
        return this.isClosed;
    }

    /**
     * Returns changed elements ordered by depth, so pages and spreads (depth 0) come before their
     * contents; each also gets its depth stored in "corpus:depth" for the comparator.
     */
    public Iterable<LayoutElement> getChangedElementsForExecute()
    {
        boolean mustSort = false;
        int lastDepth = -1;
        ArrayList<LayoutElement> result = new ArrayList<LayoutElement>();
        for (LayoutElement element: getAllElements())
        {
            if (element.isChanged())
            {
                int depth = calculateElementDepth(element);
                // Sorting is skipped when all changed elements share one depth, keeping the
                // iteration order as is.
                if ((lastDepth != -1) && (lastDepth != depth))
                {
                    mustSort = true;
                }
                lastDepth = depth;
                result.add(element);
                element.xml.setDataAttr("corpus:depth", calculateElementDepth(element));
            }
        }
        if (mustSort)
        {
            // Collections.sort is stable, so elements of equal depth keep their iteration order;
            // depths are small, so the subtraction cannot overflow.
            Collections.sort(result, new Comparator<LayoutElement>() {
                @Override
                public int compare(LayoutElement o1, LayoutElement o2)
                {
                    int depth1 = o1.xml.getAttrInt("corpus:depth", 0);
                    int depth2 = o2.xml.getAttrInt("corpus:depth", 0);
                    return depth1 - depth2;
                }
            });
        }
        return result;
    }

    /**
     * Pages and spreads are 0; otherwise 1 plus one per ancestor, e.g. an element under a parent
     * that has no parent gets 2.
     */
    private static int calculateElementDepth(LayoutElement element)
    {
        if ((element.getType() == LayoutElementPage.TYPE) || (element.getType() == LayoutElementSpread.TYPE)) {
            return 0;
        }

        int depth = 1;
        LayoutElement parent = element.getParentElement();
        while (parent != null) {
            depth++;
            parent = parent.getParentElement();
        }
        return depth;
    }

    @Override
    public Iterator<LayoutElement> getChildElementsIter()
    {
        return EMPTY_ELEMENT_LIST.iterator();
    }

    @Override
    protected void updateFromXml()
    {
        // An empty string stands in for a null uid so the comparison below cannot throw.
        String oldUid = uid == null ? "" : uid;
        super.updateFromXml();

        // A closed document that receives a different uid counts as a newly opened one, so the
        // closed flag is reset.
        if (isClosed && !oldUid.equals(getUid()))
        {
            isClosed = false;
        }

        // Must run after the base update, because the manual asset id check reads the fresh
        // attributes.
        checkManualAssetID();
    }

    /**
     * Update document.
     *
     * @param xml the xml with document informations
     * @param key the document key
     */
    public void updateDocument(AXml xml, String key)
    {
        // Readonly documents reject updates with IllegalStateException before any xml is read.
        if (this.readonly)
        {
            throw new IllegalStateException("document " + getUid() + " is readonly");
        }

        AXml docXml = findDocumentXmlByKeyEx(xml, key);

        updateDocument(docXml);
    }

    public static AXml findDocumentXmlByKeyEx(AXml xml, String key)
    {
        AXml docXml = xml.find("documents.document@key", key);
        if (docXml == null)
        {
            // A missing key throws LayoutRTException instead of returning null.
            throw new LayoutRTException("LayoutDocument.10", "document with key '{0}' not found", key);
        }
        return docXml;
    }

    /**
     * Update document.
     *
     * @param xml the xml with document informations
     */
    public void updateDocument(AXml xml)
    {
        if (this.readonly)
        {
            throw new IllegalStateException("document " + getUid() + " is readonly");
        }

        updateMeFromXml(xml);

        // data links with the same uri are merged into one entry
        Map<String/*uri*/, AXml/*<data_link .../>*/> dataLinkMap = new LinkedHashMap<String, AXml>();
        for (AXml dataLinkXml : xml.findAll("data_links.data_link"))
        {
            String uri = dataLinkXml.getAttr("uri");
            // Entries without uri or without a link child are dropped.
            if (uri != null && dataLinkXml.find("link") != null)
            {
                AXml knownDataLinkXml = dataLinkMap.get(uri);
                if (knownDataLinkXml == null)
                {
                    // Deep mutable clone, because children of later duplicates are appended to it
                    // and the input xml must stay untouched.
                    dataLinkMap.put(uri, dataLinkXml.cloneMutableDeep());
                }
                else
                {
                    knownDataLinkXml.appendChildren(dataLinkXml.cloneMutableDeep());
                }
            }
        }
        // Cleared only after the map is built, so the old list stays intact if reading the xml
        // throws.
        this.dataLinks.clear();
        for (AXml dataLinkXml : dataLinkMap.values())
        {
            this.dataLinks.add(new DataLink(this, dataLinkXml));
        }
    }

    /**
     * This always returns 0 because the document doesn't live on some page.
     */
    @Override
    public int getPageIndex()
    {
        return 0;
    }
    @Override
    public void updateRelations()
    {
        /* no base relation */
    }

    public String getName()
    {
        return getAttribute("docname", "");
    }

    protected String getFilePath()
    {
        // Both a missing and an empty path count as no file.
        String path = getAttribute("filepath", null);
        if (path != null && !path.isEmpty())
        {
            return this.layoutApplication.fromPluginPath(path);
        }
        return null;
    }

    @Override
    public long getAssetID()
    {
        // cached manual assetID has precedence to dynamic asset-ref from slug
        if (this.manualAssetID > 0)
        {
            // Only positive values override; the default -1 and 0 fall back to the slug.
            return this.manualAssetID;
        }
        return slug.getAssetID();
    }

    public boolean getNeedSave()
    {
        return needSave;
    }

    /**
     * Set whether a document, master, contained stories, etc. was modified, and
     * thereby must be saved.
     *
     * @param needSave <code>boolean</code> as given.
     */
    public void setNeedSave(boolean needSave)
    {
        this.needSave = needSave;
    }

    public long getManualAssetID()
    {
        return manualAssetID;
    }

    /**
     * Sets the <code>manualAssetID</code> of this <code>LayoutDocument</code>,
     * which takes precedence over the asset ID of the slug while it is positive.
     *
     * @param manualAssetID <code>long</code> as given.
     */
    public void setManualAssetID(long manualAssetID)
    {
        this.manualAssetID = manualAssetID;
    }

    @Override
    public void dispose()
    {
        super.dispose();
    }

    @Override
    public AXml createCmdXml()
    {
        AXml cmdXml = AXml.createElement(getElementName());
        cmdXml.put("@uid", getUid());

        String[] attrNames = this.xml.getAttrNames();
        for (int i = 0; i < attrNames.length; i++)
        {
            String name = attrNames[i];
            // Only pending change attributes and the command marker are sent, not the whole
            // element state.
            if (name.startsWith("new-val") || name.startsWith("new-fct") || name.equals("corpus:pq-cmd"))
            {
                cmdXml.setAttr(name, getAttributeObject(name, null));
            }
        }
        if (slug.isChanged())
        {
            cmdXml.appendChild(slug.getUpdateXml());
        }

        return cmdXml;
    }

    public void setFile(FileBase file)
    {
        // Passing null removes the path, so getFile falls back to the manual file.
        setAttribute("filepath", file != null ? layoutApplication.toPluginPath(file.getPath()) : null);
        checkManualAssetID();
    }

    public void setSlug(AssetRef assetRef)
    {
        // Version info is kept from the old slug and copied into the new one, then the slug is
        // marked changed so createCmdXml sends it.
        AXml versionInfo = slug.getVersionInfo();
        this.slug = new LayoutSlug(this);
        slug.setAssetRefAttributes(assetRef);
        if (versionInfo != null)
        {
            slug.getXml().appendChild(versionInfo.cloneMutableDeep());
        }
        slug.markChanged();
    }
    public final void setManualFile(FileBase file)
    {
        this.manualFile = file;
    }
    /**
     * This is file of the document (and only), not of any linked stuff!
     *
     * @return document file or <code>null</code> if no such exists
     */
    public FileBase getFile()
    {
        String filePath;
        // A stored file path takes precedence over the manually set file.
        if ((filePath = getFilePath()) != null)
        {
            return ClientFileFactory.getInstance().toFileBase(new File(filePath));
        }
        else
        {
            return manualFile;
        }
    }
    public FileBase getFileEx()
    {
        FileBase file = getFile();
        if (file == null)
        {
            // Variant of getFile that throws LayoutRTException instead of returning null.
            throw new LayoutRTException("LayoutDocument.no-file", "Document '{0}' has no file", getName());
        }
        return file;
    }

    /**
     * Creates a independent clone of this document.
     */
    public LayoutDocument cloneDocument()
    {
        AXml documentXml = toFlatXml();
        LayoutDocument document = this.layoutApplication.createDocument(documentXml);

        // The clone shares the same resolver instance instead of a copy.
        document.documentAssetResolver = this.documentAssetResolver;
        return document;
    }

    @Override
    public String toString()
    {
        if (isDisposed())
        {
            return type + "[uid=" + uid + ", disposed)";
        }
        else
        {
            return type + "[uid=" + uid + ", name=" + getName() + ", assetID=" + getAssetID() + ", file=" + getFile() + "]";
        }
    }

    @Override
    public String toDialog()
    {
        return "\"" + getName() + "\" (uid=" + uid + ")";
    }

    /**
     * Returns a flat clone of the document xml, including the slug.
     */
    public AXml toFlatXml()
    {
        // The slug is appended as a child only when it is not null.
        AXml resultXml = getClonedFlatXml();
        if (!slug.isNull())
        {
            resultXml.appendChild(slug.getXml().cloneMutableDeep());
        }
        return resultXml;
    }

    @Override
    public AXml toXml()
    {
        AXml resultXml = getClonedFlatXml();
        if (!slug.isNull())
        {
            resultXml.appendChild(slug.getXml().cloneMutableDeep());
        }
        return resultXml;
    }

    public AXml toDebugXml()
    {
        AXml resultXml = getClonedFlatXml();
        if (!slug.isNull())
        {
            resultXml.appendChild(slug.getXml().cloneMutableDeep());
        }
        return resultXml;
    }


    public Collection<? extends LayoutElement> getSelectionElements()
    {
        return getElements();
    }
    public DocumentSelection createSelection()
    {
        Collection<? extends LayoutElement> elements = getSelectionElements();

        if (elements.isEmpty())
        {
            return new DocumentSelection(this.layoutApplication, this, new LayoutElement[0]);
        }

        // Sized to the collection so both fill paths write every slot.
        LayoutElement[] selectedElements = new LayoutElement[elements.size()];

        if (this.layoutApplication.isReverseSelectionReport())
        {
            Iterator<? extends LayoutElement> iter = elements.iterator();
            // the application reports the selection in reverse order
            for (int i = elements.size()-1; iter.hasNext(); --i)
            {
                selectedElements[i] = iter.next();
            }
        }
        else
        {
            elements.toArray(selectedElements);
        }

        return new DocumentSelection(this.layoutApplication, this, selectedElements);
    }

    public interface DocumentAssetResolver
    {
        AssetRef getDocumentAssetRef();
    }

    public void setDocumentAssetResolver(DocumentAssetResolver documentAssetResolver)
    {
        this.documentAssetResolver = documentAssetResolver;
    }
    /**
     * A resolver result wins when non-null; otherwise asks the application, and any exception
     * there is logged and yields null.
     */
    public AssetRef getDocumentAssetRef(int currVersion)
    {
        if (this.documentAssetResolver != null)
        {
            AssetRef assetRef = this.documentAssetResolver.getDocumentAssetRef();
            if (assetRef != null)
            {
                return assetRef;
            }
        }
        try
        {
            return getLayoutApplication().getDocumentAssetRef(this, currVersion);
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "Cannot load document asset", e);
        }
        return null;
    }


    /**
     * Check elements, if are placed asset frames.
     *
     * @return whether the document contains placed asset frames
     */
    public boolean containsPlacedAssetFrames()
    {
        for (LayoutElement element : getElements())
        {
            // The cast assumes every frame, and every element whose slug has an asset id, is a
            // LayoutElementBox; anything else throws ClassCastException.
            if (element.isFrame() || (element.getSlug().getAssetID() != -1))
            {
                LayoutElementBox box = (LayoutElementBox) element;
                if (box.isPlacedAssetFrame())
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check whether any data link or box file link of the document
     * points to a virtual file system.
     *
     * @return whether the document contains any link to a virtual file system
     */
    public boolean containsVFSLinks()
    {
        // Documents with data link support check data links only; others check the file links of
        // every box.
        if (document.supportsDataLinks())
        {
            for (DataLink dataLink : document.getDataLinks())
            {
                if (dataLink.isVirtualFileSystemPath())
                {
                    return true;
                }
            }
        }
        else
        {
            for (LayoutElement el : document.getAllElements())
            {
                if (el instanceof LayoutElementBox)
                {
                    LayoutElementBox box = (LayoutElementBox) el;
                    FileLink fileLink = box.getFileLink();
                    if ((fileLink != null) && fileLink.isVirtualFileSystemURL())
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
