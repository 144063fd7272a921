package com.evtator.client.javaclient.layout.docmodel;

import com.evtator.client.javaclient.layout.FileLink;
import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutRTException;
import com.evtator.client.javaclient.layout.LayoutRectangle;
import com.evtator.client.javaclient.layout.LayoutUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.layout.BoxInterface;
import com.evtator.client.support.layout.DocumentInterface;
import com.evtator.client.support.layout.LayoutPreferences;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.misc.ListSet;
import com.evtator.client.support.util.CheckL;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.xml.AXml;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Abstract LayoutDocument.
 */
public abstract class PageBasedDocument extends LayoutDocument implements DocumentInterface {

    private final LayoutElementSet<LayoutElement> elementSet = new LayoutElementSet<>();
    private final LayoutElementSet<LayoutElement> masterElementSet = new LayoutElementSet<>();

    @SuppressWarnings("PMD.UselessTypeConversions")
    public static PageBasedDocument cast(LayoutDocument document) {
        if(document != null && !(document instanceof PageBasedDocument))
            throw new ClassCastException("document is not a PageBasedDocument: "
                    + document + " (" + document.getClass().getSimpleName() + ")");
        return (PageBasedDocument) document;
    }

    protected PageBasedDocument(LayoutApplication layoutApplication) {
        super(layoutApplication);
    }

    protected abstract <T extends LayoutElement> T createElement(ElementType<T> type, AXml xml, boolean isNew);

    /**
     * check that all uids are unique in document (by scanning all elements)
     */
    public abstract void checkUniqueIDs();

    @Override
    public boolean isBook() {
        return false;
    }

    @Override
    public void dispose() {
        super.dispose();
        masterElementSet.clear();
        elementSet.clear();
    }

    @Override
    public void clear() {
        elementSet.clear();
        masterElementSet.clear();
    }

    @Override
    public LayoutElementSet<LayoutElement> getElements() {
        return elementSet;
    }

    @Override
    public LayoutElementSet<LayoutElement> getMasterElements() {
        return masterElementSet;
    }

    public Iterator<LayoutElement> getMasterChildElements() {
        return new LayoutElement.ChildIterator(getMasterElements(), false, false);
    }

    @Override
    public final Iterator<LayoutElement> getChildElementsIter() {
        return new LayoutElement.ChildIterator(getElements(), false, false);
    }

    @Override
    public final Iterable<LayoutElement> getAllElements() {
        return new AllElementsIter();
    }

    /**
     * Iterates master elements first, then regular elements, as one sequence. It is its own
     * Iterable, so each call of getAllElements() must create a fresh instance; the returned object
     * can be iterated only once.
     */
    private final class AllElementsIter implements Iterator<LayoutElement>, Iterable<LayoutElement> {

        private Iterator<LayoutElement> iter;
        private boolean isMasterElements;

        AllElementsIter() {
            iter = masterElementSet.iterator();
            isMasterElements = true;
        }

        @Override
        public boolean hasNext() {
            if (isMasterElements) {
                // While still on master elements, more remain if the master iterator has entries
                // or the regular set is non-empty; an empty master set therefore still yields the
                // regular elements.
                return iter.hasNext() || elementSet.size() > 0;
            }
            return iter.hasNext();
        }

        @Override
        public LayoutElement next() {
            // The switch to the regular set happens lazily in next(), so remove() after the last
            // master element still acts on the master iterator, and remove() right after the
            // switch acts on the regular one.
            if (isMasterElements && !iter.hasNext()) {
                isMasterElements = false;
                iter = elementSet.iterator();
            }
            return iter.next();
        }

        @Override
        public void remove() {
            iter.remove();
        }

        @Override
        public Iterator<LayoutElement> iterator() {
            return this;
        }
    }

    @Override
    protected void updateFromXml() {
        super.updateFromXml();
        // First pass: every known element loses its relations and is marked not found, so the XML
        // walk below can tell which elements still exist.
        for (LayoutElement element : getAllElements()) {
            assert !element.isDisposed() : "element " + element + " is disposed";
            element.clearRelations();
            element.found = false;
        }
        // Walks the element tree recursively; each element met is created or updated and flagged
        // found. The root gets sorting base 0.
        updateFromXmlSubElements(xml, getInitialSorting(0));
        // Relations are rebuilt only after all elements exist, since a relation may point to an
        // element created later in the walk.
        for (LayoutElement element : getAllElements()) {
            element.updateRelations();
        }

        // dispose unused elements
        boolean haveFrames = false;
        // Elements not seen in the XML are disposed and removed through the iterator, which is the
        // only way to remove while iterating the combined sequence.
        for (Iterator<LayoutElement> iter = getAllElements().iterator(); iter.hasNext();) {
            LayoutElement element = iter.next();
            if (!element.found) {
                element.dispose();
                iter.remove();
            } else if (!haveFrames && (element.isFrame() || element.getSlug().getAssetID() != -1)) {
                haveFrames = true;
            }
        }
        // Stored for containsPlacedAssetFrames(), which getBoxesByElementRel uses to decide
        // whether to try the target-frame lookup first.
        containsFrames = haveFrames;

        // Sorting must come after disposal so removed elements are not ordered and new ones take
        // their place by sorting value.
        masterElementSet.sort(SORTING_COMPARATOR);
        elementSet.sort(SORTING_COMPARATOR);
    }

    /**
     * Orders elements by their sorting value; both element sets are re-sorted with it after every
     * XML update so iteration follows document order.
     */
    private static final Comparator<LayoutElement> SORTING_COMPARATOR = new Comparator<LayoutElement>() {

        @Override
        public int compare(LayoutElement e1, LayoutElement e2) {
            // Subtraction instead of Integer.compare; it stays correct only while sorting values
            // are close enough that the difference cannot overflow int, which holds for the small
            // positive and negative values assigned here.
            return e1.sorting - e2.sorting;
        }
    };

    private boolean containsFrames;

    /**
     * Recursive over nested "element" nodes; each child's sorting is derived from its parent's
     * sorting, so parents must be handled before their children.
     */
    private void updateFromXmlSubElements(AXml xml, int parentSorting) {
        for (AXml elementXml = xml.find("element"); elementXml != null; elementXml = elementXml.findNext()) {
            final String uid = elementXml.getAttr("uid");
            final ElementType<?> type = ElementType.string2type(elementXml.getAttr("type"));
            // Unknown element types are skipped together with their whole subtree, since recursion
            // happens only further down.
            if (type == null)
                continue;
            // skip additional text runs of a text element
            if (LayoutElementText.TYPE == type) {
                // A text element may appear once per text run; only run index 0 (the default when
                // the attribute is absent) creates or updates the element, later runs are ignored.
                int textRunIndex = elementXml.getAttrInt("textrunindex", 0);
                if (textRunIndex != 0) {
                    continue;
                }
            }

            // Elements without a uid are never matched and are always created anew.
            LayoutElement element = uid != null ? getElementByUid(uid) : null;
            if (element == null) {
                // Whether the new element goes into the master set or the regular set depends only
                // on its uid.
                element = createLayoutElement(type, elementXml, false,
                    LayoutElement.isMasterUid(uid));
            } else {
                element.updateMeFromXml(elementXml);
            }
            element.found = true;
            // Set on every pass, also for reused elements, so sorting always reflects the current
            // XML position.
            element.sorting = element.getInitialSorting(parentSorting);

            updateFromXmlSubElements(elementXml, element.sorting);
        }
    }

    /**
     * Creates an element and registers it in the master or regular set; fails if the subclass does
     * not know the type or if an equal element is already registered.
     */
    private LayoutElement createLayoutElement(ElementType<?> type, AXml xml, boolean isNew, boolean isMasterElement) {
        final LayoutElement element = createElement(type, xml, isNew);
        if (element == null)
            throw new IllegalStateException("unknown element type '" + type + "'");
        final LayoutElementSet<LayoutElement> set = isMasterElement ? masterElementSet : elementSet;
        // A false return from add means a duplicate element, which would break uid lookup, so it
        // is treated as an error rather than ignored.
        if (!set.add(element)) {
            throw new IllegalStateException("elementSet already contains element " + element);
        }
        return element;
    }

    /**
     * Must be called after an element gets its uid so the owning set can index it; the set is
     * picked from the uid, as in the lookups below.
     */
    public void uidWasAssignedToElement(LayoutElement element) {
        final String uid = element.getUidEx();
        (isMasterUid(uid) ? masterElementSet : elementSet).uidWasAssignedToElement(element);
    }

    @Override
    public LayoutElement getElementByUid(String uid) {
        // Lookups go only to the set that the uid prefix indicates, so a master element is never
        // found in the regular set.
        return (isMasterUid(uid) ? masterElementSet : elementSet).getByUid(uid);
    }

    @Override
    public LayoutElement getElementByUidEx(String uid) {
        return (isMasterUid(uid) ? masterElementSet : elementSet).getByUidEx(uid);
    }

    @Override
    public LayoutElementBox getBoxByUid(String uid) {
        final LayoutElement element = getElementByUid(uid);
        if (element == null)
            return null;
        // Returns null when nothing is found but throws when the uid belongs to an element that is
        // not a box.
        if (element.getType() != LayoutElementBox.TYPE)
            throw new LayoutRTException("LayoutDocument.20", "element with uid {0} is not a box", uid);
        return (LayoutElementBox) element;
    }

    public LayoutElementBox getBoxByUidEx(String uid) {
        final LayoutElementBox result = getBoxByUid(uid);
        CheckL.notNull(result, "LayoutDocument.70", "box with uid {0} not found", uid);
        return result;
    }

    @Override
    public <T extends LayoutElement> void getElementsByClass(Class<T> c, Collection<? super T> result) {
        // Only regular elements are searched; master elements are excluded here and in the other
        // type queries unless the method says otherwise.
        LayoutElement.findElementsByClass(elementSet, c, result);
    }

    @Override
    public <T extends LayoutElement> void getElementsByType(ElementType<T> type, Collection<? super T> result) {
        LayoutElement.findElementsByType(elementSet, type, result);
    }

    public LinkedList<LayoutElementBox> getBoxes() {
        final LinkedList<LayoutElementBox> result = new LinkedList<>();
        getBoxes(result);
        return result;
    }

    public void getBoxes(Collection<? super LayoutElementBox> result) {
        LayoutElement.findElementsByType(elementSet, LayoutElementBox.TYPE, result);
    }

    /**
     * Master boxes are added before regular boxes, so callers using an ordered collection get
     * master boxes first.
     */
    public void getAllBoxes(Collection<? super LayoutElementBox> result) {
        // boxes in master elements come first
        LayoutElement.findElementsByType(masterElementSet, LayoutElementBox.TYPE, result);
        LayoutElement.findElementsByType(elementSet, LayoutElementBox.TYPE, result);
    }

    /**
     * Find placed-asset frame target of given {@link ChildAssetElementRel}.
     * <p>
     * This method may also return text boxes if they are targets of a multi-state object (MSO).
     *
     * @deprecated Use {@link #getBoxByElementRel(ChildAssetElementRel)} or {@link #getBoxesByElementRel(ChildAssetElementRel)} (MSO) instead.
     */
    @Deprecated
    public LayoutElementBox getTargetFrame(ChildAssetElementRel rel) {
        return LayoutElement.findTargetFrame(elementSet, rel);
    }

    /**
     * Find placed-asset frame target of given {@link ChildAssetElementRel}; fail if not found.
     * <p>
     * This method may also return text boxes if they are targets of a multi-state object (MSO).
     *
     * @deprecated Use {@link #getBoxByElementRel(ChildAssetElementRel)} or {@link #getBoxesByElementRel(ChildAssetElementRel)} (MSO) instead.
     */
    @Deprecated
    public LayoutElementBox getTargetFrameEx(ChildAssetElementRel rel) {
        return LayoutElement.findTargetFrameEx(elementSet, rel);
    }

    public LayoutElementBox getSourceFrame(AssetElement element) {
        return LayoutElement.findSourceFrame(elementSet, element);
    }

    public LayoutElementBox getSourceFrameEx(AssetElement element) {
        return LayoutElement.findSourceFrameEx(elementSet, element);
    }

    /**
     * Despite the name, only regular elements are searched; the collection overload above also
     * includes master boxes.
     */
    public ArrayList<LayoutElementBox> getAllBoxes() {
        final ArrayList<LayoutElementBox> result = new ArrayList<>();
        LayoutElement.findElementsByType(elementSet, LayoutElementBox.TYPE, result);
        return result;
    }

    /**
     * get all frames in the document
     *
     * @return array list of LayoutElementBox
     * @deprecated Use {@link #getAllAssetBoxes()} instead.
     */
    @Deprecated
    public ArrayList<LayoutElementBox> getAllFrames() {
        final ArrayList<LayoutElementBox> frames = new ArrayList<>();
        for (final LayoutElement element : elementSet) {
            if (element.getType() == LayoutElementBox.TYPE && element.isFrame()) {
                frames.add((LayoutElementBox) element);
            }
        }
        return frames;
    }

    /**
     * get all frames in the document having a placed asset ("frame == box with asset")
     *
     * @return array list of LayoutElementBox
     */
    public ArrayList<LayoutElementBox> getAllAssetBoxes() {
        final ArrayList<LayoutElementBox> boxes = new ArrayList<>();
        for (final LayoutElement element : elementSet) {
            if (element.getType() == LayoutElementBox.TYPE && element.hasPlacedAsset()) {
                boxes.add((LayoutElementBox) element);
            }
        }
        return boxes;
    }

    /**
     * Get frame in document by placed document asset id.
     * <p>
     * Note that this method only works in simple documents with one frame per placed
     * document asset. In a document where the same placed document asset is placed multiple times,
     * this method will only return the first occurrence of the placed document asset.
     *
     * @return the frame in the document, or null if not found
     * @deprecated it doesn't work correctly in documents where an asset is placed multiple times
     */
    @Deprecated
    public LayoutElementBox getFrame(long assetID) {
        for (final LayoutElement element : elementSet) {
            if (element.getType() == LayoutElementBox.TYPE && element.isFrame() && element.getAssetID() == assetID) {
                return (LayoutElementBox) element;
            }
        }
        return null;
    }

    /**
     * check that this is a LayoutDocumentSingle
     */
    public void checkExists1Box() {
        // nothing to check by default
    }

    /**
     * Returns root elements of the document represented by documentAssetRef.
     * <p>
     * What are "root elements" of a document?
     * <ul>
     *   <li>For document and picture assets this is simply the pages contained in the document</li>
     *   <li>For print-frame assets and text-frame this is the frames contained in the document</li>
     * </ul>
     *
     * @param result receives root elements
     */
    public void getRootElementsOfDocument(Collection<LayoutElement> result, AssetRef documentAssetRef) {
        if (documentAssetRef == null)
            throw new IllegalArgumentException("getRootElementsOfDocument called with documentAssetRef=null");

        long assetID = documentAssetRef.getId();
        // An ID of -1 marks an asset not yet stored, which has no root elements to resolve.
        if (assetID == -1)
            throw new IllegalStateException("getRootElements called on new document (no assetId)");

        ArrayList<LayoutElementPage> pageElements = new ArrayList<>();
        getPages(pageElements);

        // Frame and text assets resolve to the boxes below the pages that belong to this asset ID;
        // all other asset types resolve to the pages.
        if((LayoutSupport.isFrameAsset(documentAssetRef) || LayoutSupport.isTextAsset(documentAssetRef))) {
            ArrayList<LayoutElementBox> boxes = new ArrayList<>();
            LayoutElement.findSubFrames(pageElements, documentAssetRef.getId(), boxes);
            result.addAll(boxes);
        } else {
            result.addAll(pageElements);
        }
    }

    /**
     * See {@link #getRootElementsOfDocument(Collection, AssetRef)}; fails if a root element is not a box.
     */
    public void getRootBoxesOfDocument(Collection<? super LayoutElementBox> result, AssetRef documentAssetRef) {
        if (documentAssetRef == null)
            throw new NullPointerException("getRootFrames: documentAssetRef is null");

        List<LayoutElement> tempList = new ArrayList<>();
        getRootElementsOfDocument(tempList, documentAssetRef);

        for (LayoutElement element : tempList) {
            // Pages are not boxes, so this fails for document and picture assets, whose root
            // elements are pages.
            if (element.getType() != LayoutElementBox.TYPE)
                throw new IllegalStateException("root element is not a box (type is " + element.getType() + "): " + element + "(document " + documentAssetRef.getDisplayName() + ")");
            result.add((LayoutElementBox)element);
        }
    }

    /**
     * Retrieves ALL frames (nested ones also) of the "placed child document" in the
     * document represented by given "parent" asset.
     * <p>
     * Example: Document A is placed in a frame of another text document B.
     * For text document B the parent asset has to be A, not B.
     *
     * @param result  the result array to be filled (nonsorted)
     * @param documentAssetRef  The document that is to be searched, examples: A document object or a frame or a text document.
     * @param assetRef  The asset whose embeddings to search for. Example: The placed(!) document or picture.
     */
    public void getBoxesOfPlacedChild(Collection<? super LayoutElementBox> result, AssetRef documentAssetRef, AssetRef assetRef) {
        if (documentAssetRef == null)
            throw new IllegalArgumentException("getFramesOfPlacedChild called with documentAssetRef=null");

        long assetID = documentAssetRef.getId();
        if (assetID == -1)
            throw new IllegalStateException("getFramesOfPlacedChild called on new document (no assetId)");

        if (assetRef == null)
            throw new IllegalArgumentException("getFramesOfPlacedChild called with assetRef=null");
        // A document cannot be its own placed child; equal IDs are rejected before any search.
        if (documentAssetRef.getId() == assetRef.getId())
            throw new IllegalArgumentException("getFramesOfPlacedChild called with same assetRef as documentAssetRef (" + documentAssetRef  + ")");

        ArrayList<LayoutElement> rootElements = new ArrayList<>();
        getRootElementsOfDocument(rootElements, documentAssetRef);

        // For frame assets the page elements are appended to the root boxes, so the search also
        // covers boxes reachable from the pages.
        if(LayoutSupport.isFrameAsset(documentAssetRef)) {
            // we have to search page elements not nested frames
            getPages(rootElements);
        }

        LayoutElement.findSubAssetBoxes(rootElements, assetRef.getAsset().getId(), result);
    }

    /**
     * Create a new box on the given page element. Assign given content (slug name)
     * to the box.
     *
     * @param parentPage parent page of the new box.
     * @param rect  rect in page coordinates which is assigned to the box
     * @param content content (slug name) of the box
     * @return newly created layout element box
     */
    public LayoutElementBox createBoxElement(LayoutElementPage parentPage, LayoutRectangle rect, String content) {
        return createBoxElement(parentPage, rect, content, null);
    }

    public LayoutElementBox createBoxElement(LayoutElementPage parentPage, LayoutRectangle rect, String content, String parentUid) {
        logger.info("create box on document '" + getUid() + "': pageUid=" + parentPage.getUid()
                + ", pageIndex=" + parentPage.getPageIndex() + ", content=" + content + ", bounds=" + rect + ", parentUid=" + parentUid);

        final AXml boxXml = AXml.createElement("element");
        // No uid is set here; the element is created with isNew set, and its uid is assigned
        // through uidWasAssignedToElement.
        boxXml.put("@type", "box"); // new element
        boxXml.put("@page", parentPage.getUid());
        boxXml.put("@content", content);

        if (parentUid != null) {
            boxXml.put("@parent_uid", parentUid);
        }

        // A box goes into the master set exactly when its page is a master element.
        LayoutElementBox boxElement = (LayoutElementBox) createLayoutElement(LayoutElementBox.TYPE, boxXml, true, parentPage.isMasterElement());

        // The new box sorts after every existing element in both sets, for example 8 when the
        // highest sorting so far is 7.
        boxElement.sorting = getNextSorting();

        boxElement.setPageX(rect.getX());
        boxElement.setPageY(rect.getY());
        boxElement.setWidth(rect.getWidth());
        boxElement.setHeight(rect.getHeight());

        return boxElement;
    }

    public LayoutElementText createTextContentElement(LayoutElementBox box) {
        final AXml contentXml = AXml.createElement("element");
        // The text element uid is derived from the box, and the element is registered in the same
        // set as the box.
        contentXml.put("@uid", box.createContentUid("text"));
        contentXml.put("@type", "text");
        contentXml.put("@parent_uid", box.getUidEx());

        final LayoutElementText layoutElementText = (LayoutElementText) createLayoutElement(LayoutElementText.TYPE,
            contentXml, false, box.isMasterElement());
        layoutElementText.setParentElement(box);

        // The box slug name is switched to "text" without generating a new value.
        box.setAttributeNoNewVal("content", "text"); // change slug name of box to "text"
        return layoutElementText;
    }

    /**
     * Returns the highest sorting over both sets plus one, and at least 1 when the document is
     * empty or all values are below 1.
     */
    private int getNextSorting() {
        int maxSorting = 0;
        for (final LayoutElement element : elementSet) {
            final int sorting = element.sorting;
            if (sorting > maxSorting) {
                maxSorting = sorting;
            }
        }
        for (final LayoutElement element : masterElementSet) {
            final int sorting = element.sorting;
            if (sorting > maxSorting) {
                maxSorting = sorting;
            }
        }
        return maxSorting + 1;
    }

    @Override
    public boolean isChanged() {
        // Document-level changes are checked before any element so the scan can end early.
        if (isNewDeletedOrModified())
            return true;
        for (final LayoutElement element : getAllElements()) {
            if (element.isChanged()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void applyChanges() {
        // Nothing is applied when no change exists; otherwise the document is applied before its
        // elements.
        if (!isChanged())
            return;
        super.applyChanges();
        for (final LayoutElement element : getAllElements()) {
            element.applyChanges();
        }
    }

    public LayoutElementPage appendPageElement() {
        List<LayoutElementPage> pages = new ArrayList<>();
        getElementsByType(LayoutElementPage.TYPE, pages);
        // The next page index is the number of existing regular pages, so with 3 pages the new uid
        // is "p3". The uid repeats if pages were removed out of order.
        final int nextPageIndex = pages.size();
        final String uid = "p" + nextPageIndex;

        final AXml pageXml = AXml.createElement("element");
        pageXml.setAttr("type", LayoutElementPage.TYPE.toString());
        pageXml.setAttr("uid", uid);
        // Every appended page references master spread "ms0".
        pageXml.setAttr("master_spread_uid", "ms0");

        LayoutElementPage page = createElement(LayoutElementPage.TYPE, pageXml, true);
        // Unlike createLayoutElement, the add result is not checked here.
        elementSet.add(page);
        // set position which is used for sorting
        page.sorting = -2;
        return page;
    }

    public void getPages(Collection<? super LayoutElementPage> result) {
        getElementsByType(LayoutElementPage.TYPE, result);
    }

    @Override
    public String toString() {
        if (isDisposed())
            return type + "[uid=" + uid + ", disposed)";
        return type + "[uid=" + uid + ", name=" + getName() + ", parentUID=" + getParentUid()
                + ", assetID=" + getAssetID()
                + ", #elements=" + elementSet.size()
                + ", #master-elements=" + masterElementSet.size()
                + ", file=" + getFile()
                + "]";
    }

    @Override
    public AXml toFlatXml() {
        AXml resultXml = super.toFlatXml();
        for (final LayoutElement element : getAllElements()) {
            resultXml.appendChild(element.toXml());
        }
        return resultXml;
    }

    @Override
    public AXml toXml() {
        AXml resultXml = super.toXml();
        // master elements come first
        for (Iterator<LayoutElement> iter = getMasterChildElements(); iter.hasNext(); ) {
            LayoutElement child = iter.next();
            resultXml.appendChild(child.toXmlTree());
        }
        for (Iterator<LayoutElement> iter = getChildElementsIter(); iter.hasNext(); ) {
            LayoutElement child = iter.next();
            resultXml.appendChild(child.toXmlTree());
        }

        // Data links are deep-copied so the result XML does not share nodes with the live links.
        AXml linksNd = resultXml.create("data_links");
        for (DataLink link : getDataLinks()) {
            linksNd.appendChild(link.xml().cloneMutableDeep());
        }

        return resultXml;
    }

    @Override
    public AXml toXmlTree() {
        // The document XML is already a tree, so the tree form equals toXml().
        return toXml();
    }

    @Override
    public AXml toDebugXml() {
        AXml resultXml = super.toDebugXml();
        for (final LayoutElement element : getMasterElements()) {
            AXml elementXml = element.toXml();
            elementXml.setAttr("sorting", element.sorting);
            resultXml.appendChild(elementXml);
        }
        for (final LayoutElement element : getElements()) {
            AXml elementXml = element.toXml();
            elementXml.setAttr("sorting", element.sorting);
            resultXml.appendChild(elementXml);
        }
        return resultXml;
    }

    /**
     * Return list of {@link PlaceTarget}s for {@link DataLink}s where the data target in the actual
     * parent asset relation does not exist.
     * <p>
     * The same File may exist multiple times on different boxes!
     *
     * @param parentAssetRefOpt the parent asset of the placement
     * @param parentBoxesOpt the parent boxes of the placement, may be null
     *
     * @return List of {@link PlaceTarget}s for {@link DataLink}s where the data target in the actual
     * parent asset relation does not exist.
     */
    public List<PlaceTarget> getUnusedPlaceTargetsWithFilePath(AssetRef parentAssetRefOpt, Iterable<LayoutElementBox> parentBoxesOpt) {

        if (parentAssetRefOpt == null)
            throw new IllegalArgumentException("No parentAssetRef (or documentAssetRef) given");

        // VFS mode and non-VFS mode use different rules to decide which placements count as
        // unused.
        if(getLayoutApplication().isVFSMode()) {
            return getUnusedPlaceTargetsWithFilePathInVFSMode(parentAssetRefOpt);
        } else {
            return getUnusedPlaceTargetsWithFilePathNoVFS(parentAssetRefOpt, parentBoxesOpt);
        }
    }

    private List<PlaceTarget> getUnusedPlaceTargetsWithFilePathNoVFS(AssetRef parentAssetRefOpt, Iterable<LayoutElementBox> parentBoxesOpt) {
        // might have multiple PlaceTargets for a single file (which then has multiple boxes on which it is used).
        final ListSet<PlaceTarget> result = new ListSet<>();
        // Without data links, every non-frame image box found in the placement is reported, with
        // no check against existing relations.
        if(!supportsDataLinks()) {
            List<BoxWithFileLocator> allImageBoxes = getAllImageBoxesWithPlacementNonVFS(parentAssetRefOpt, parentBoxesOpt);
            for(BoxWithFileLocator bl : allImageBoxes) {
                if(!bl.box.isFrame()) { // Omit frames
                    result.add(bl.box);
                }
            }
        } else {
            long parentAssetId = parentAssetRefOpt.getId();

            // Relations that already exist directly in the parent asset have the root AssetElement's index as parentIdx
            final AssetElement rootElement = parentAssetRefOpt.struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);

            String dbName = ApplicationSession.getSession().getDatabaseName();
            for(DataLink dataLink : getDataLinks()) {
                if(!dataLink.belongsToParentAsset(parentAssetId)) {
                    continue;
                }
                final boolean dataLinkIsLocalFolder = dataLink.isLocalFolderPath(dbName);
                for (LayoutElementBox box : dataLink.getBoxes()) {
                    // Embedded images and frames are never place targets.
                    if ( box.isEmbeddedImage() || box.isFrame() ) {
                        continue;
                    }
                    // if the box is below another box that is an asset-container (e.g. inline frame), then it belongs to that container, not to this document
                    LayoutElementBox parentAssetBox = box.getParentAssetBox();
                    // A box with no enclosing asset box belongs to this document and counts only
                    // when the parent asset is this document; otherwise it must sit under a box of
                    // the parent asset.
                    if(parentAssetBox == null) {
                        if ( parentAssetId != getAssetID() ) {
                            continue;
                        }
                    } else if ( parentAssetId != parentAssetBox.getAssetID() ) {
                        continue;
                    }
                    // skip text boxes directly on pages of text documents for new assets or local folder links
                    if((parentAssetRefOpt.getAsset().isNew() || dataLinkIsLocalFolder) && box.isTextBox() && isTextDocument() && box.getParentElement() instanceof LayoutElementPage) {
                        continue;
                    }

                    // Ordinary boxes are always reported. Multi-state objects are reported only
                    // when no actual relation for the URI hangs directly on the parent asset's
                    // root element.
                    if(!box.isMultiStateObject()) {
                        logger.info("unused: " + dataLink +  " --> " + box.getUid());
                        result.add(DataLink.createPlaceTarget(dataLink, box));
                    } else {
                        boolean found = false;
                        // If the parent asset has no root element, nothing can match, so the
                        // multi-state box is reported.
                        if(rootElement != null) {
                            for(ChildAssetElementRel elemRel : LayoutUtil.getActualChildElementRelsByUri(parentAssetRefOpt, dataLink.getUri(), 0)) {
                                if(elemRel.getParentIdx() == rootElement.getIdx()) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if(!found) {
                            logger.info("unused: " + dataLink + " --> " + box.getUid());
                            result.add(DataLink.createPlaceTarget(dataLink, box));
                        }
                    }
                }
            }
        }
        return result;
    }

    private List<PlaceTarget> getUnusedPlaceTargetsWithFilePathInVFSMode(AssetRef parentAssetRefOpt) {
        final ListSet<PlaceTarget> result = new ListSet<>(); // Should make sure that a same File is not added twice
        for(DataLink dataLink : getDataLinks()) {
            // Virtual file system and local-folder links are never reported in VFS mode.
            if(dataLink.isVirtualFileSystemPath() || dataLink.isLocalFolderPath(ApplicationSession.getSession().getDatabaseName())) {
                continue;
            }
            boolean mustHandle = dataLink.belongsToParentAsset(parentAssetRefOpt.getId());
            if(mustHandle) {
                // we must not handle embedded images
                for(LayoutElementBox box : dataLink.getBoxes()) {
                    // One embedded or excluded box makes the whole link ignored, because VFS mode
                    // reports links, not boxes.
                    if(box.isEmbeddedImage()) {
                        mustHandle = false;
                        break;
                    }
                    // This check is very similar to box.isPlaceHolderBox(), but it omits the check on media content nodes.
                    if(parentAssetRefOpt.getAsset().isNew() && box.isTextBox() && isTextDocument() && box.getParentElement() instanceof LayoutElementPage) {
                        mustHandle = false;
                        break;
                    }
                }
            }
            if(mustHandle) {
                // A link without a placed asset is reported directly; a placed one only when the
                // parent asset has no actual child relation for its URI.
                if(!dataLink.isPlacedAsset()) {
                    // an unplaced asset can be passed as PlaceTarget directly
                    result.add(dataLink);
                } else {
                    // Check if @target is available below asset.
                    boolean exists = IterableFj.exists(LayoutUtil.getActualChildElementRelsByUri(parentAssetRefOpt, dataLink.getUri(), 0));
                    if(!exists) {
                        result.add(dataLink);
                    }
                }
            }
        }
        return result;
    }

    public static class BoxWithFileLocator{
        public final FileLink fileLocator;
        public final LayoutElementBox box;

        BoxWithFileLocator(FileLink fileLocator, LayoutElementBox box) {
            this.fileLocator = fileLocator;
            this.box = box;
        }

        @Override
        public String toString() {
            return box.getUid() + '[' + fileLocator + ']';
        }
    }

    /**
     * Getting the corresponding elementBoxes for each local file representing also the tree of placed childs/frames for this document.
     * Note: The file names of the elementBox may be placeholders. And, there may be multiple equal files placed at the element boxes.
     * A list of pairs File/LayoutElementBox is returned.
     * <p>
     * <strong>Note: the returned boxes may include text boxes if they are MSO targets</strong>
     *
     * @param parentAssetRefOpt the parent asset; if null, the asset of the document is used
     * @param parentBoxesOpt if given, only boxes below the first text box of one of these boxes are returned;
     *                       if null, all boxes not inside a frame of another asset are returned.
     */
    private List<BoxWithFileLocator> getAllImageBoxesWithPlacementNonVFS(AssetRef parentAssetRefOpt, Iterable<LayoutElementBox> parentBoxesOpt) {
        List<BoxWithFileLocator> result = new ArrayList<>();
        List<LayoutElementMediaContent> allImages = new ArrayList<>();
        document.getElementsByClass(LayoutElementMediaContent.class, allImages);
        // With no parent asset given, this document's own asset ID is used.
        long parentAssetId = parentAssetRefOpt != null ? parentAssetRefOpt.getId() : document.getAssetID();
        for (LayoutElementMediaContent image : allImages) {
            // embedded images are not gathered
            if (!image.isEmbedded()) {
                FileLink imageLocator = image.getFileLink();
                LayoutElementBox box = (LayoutElementBox) image.getParentElement();
                // Images without a file URI or without a parent box are skipped; the cast assumes
                // the parent of media content is a box.
                if (imageLocator == null || imageLocator.getUri() == null || box == null) {
                    continue;
                }
                if (parentBoxesOpt == null) {
                    // With no parent boxes given, a box is kept unless its nearest asset frame
                    // belongs to another asset; boxes not inside any frame are always kept.
                    LayoutElementBox parentFrame = box.getParentFrame(); // nearest parent box with asset
                    if(parentFrame != null && parentFrame.getAssetID() != parentAssetId) {
                        continue;
                    }
                    result.add( new BoxWithFileLocator(imageLocator, box) );
                    continue;
                }
                for(LayoutElementBox parentBox : parentBoxesOpt) {
                    // With parent boxes given, each image box is added at most once, for the first
                    // parent box whose first text box contains it.
                    if(box.isDescendant(parentBox.getFirstTextBox(), false)) {
                        result.add( new BoxWithFileLocator(imageLocator, box));
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Called on document import; returns the files placed in this document.
     * <p>
     * With data links: the files of all data links belonging to this document that are not virtual file system paths.
     * <p>
     * Without data links: only image boxes that are not inside text or frame assets.
     *
     * @see #getUnusedPlaceTargetsWithFilePath(AssetRef, Iterable)
     */
    @Override
    public Set<FileLink> getPlacedFilesOnImport() {
        Set<FileLink> result = new HashSet<>();
        if(!supportsDataLinks()) {
            List<BoxWithFileLocator> allImageBoxes = getAllImageBoxesWithPlacementNonVFS(null, null);
            for(BoxWithFileLocator bl : allImageBoxes) {
                if(!bl.box.isFrame()) {
                    result.add(bl.fileLocator);
                }
            }
        } else {
            for(DataLink dataLink : getDataLinks()) {
                if(dataLink.isVirtualFileSystemPath()) {
                    continue;
                }
                // Only links of this document itself are collected, not those of embedded assets;
                // duplicates collapse in the set.
                if(!dataLink.belongsToDocument()) {
                    continue; // only data of this document itself, not of an embedded asset
                }
                FileLink fileLocator = dataLink.getFileLink();
                result.add(fileLocator);
            }
        }
        return result;
    }

    public void getPlaceholderBoxes(Collection<? super LayoutElementBox> result) {
        for (LayoutElement element : getElements()) {
            if (element.getType() == LayoutElementBox.TYPE && ((LayoutElementBox) element).isPlaceholderBox()) {
                result.add((LayoutElementBox) element);
            }
        }
    }

    /**
     * Adds boxes that have given group id to result, in order of appearance in the document
     *
     * @param result  the result
     */
    public void getBoxesByGroupId(int groupId, Collection<? super LayoutElementBox> result) {
        for (LayoutElement element : getElements()) {
            if (element.getType() == LayoutElementBox.TYPE && ((LayoutElementBox) element).getGroupId() == groupId) {
                result.add((LayoutElementBox) element);
            }
        }
    }

    /**
     * Retrieve boxes that have group id identified by given arg, in order of appearance in the doc
     *
     * @param groupId  the group id
     * @return array list of matching LayoutElementBox
     */
    public List<LayoutElementBox> getBoxesByGroupId(int groupId) {
        ArrayList<LayoutElementBox> result = new ArrayList<>(30);
        getBoxesByGroupId(groupId, result);
        return result;
    }

    /**
     * Get all boxes that are of the same group id as the param box. Note the result contains at a minimum the param box.
     *
     * @param box given layout element box
     * @return array list of LayoutElementBox
     */
    public List<LayoutElementBox> getBoxesOfSameGroup(BoxInterface box) {
        int groupId = box.getGroupId();
        // A group ID of -1 means ungrouped; the box is returned alone, so the result always has at
        // least one entry.
        if (groupId == -1) {
            // element is not grouped, so only this box is in the group
            ArrayList<LayoutElementBox> result = new ArrayList<>(1);
            result.add((LayoutElementBox)box);
            return result;
        } else {
            // The search covers regular elements only, so a master box's group resolves without
            // the box itself.
            return getBoxesByGroupId(groupId);
        }
    }

    /**
     * Returns all boxes where the {@link LayoutElementMediaContent} with given image file is used.
     */
    public Set<LayoutElementBox> getBoxesByFile(File file) {
        Set<LayoutElementBox> result = new ListSet<>();
        if(supportsDataLinks()) {
            DataLink dataLink = getDataLinkByFile(file);
            if(dataLink != null) {
                for(LayoutElementBox box : dataLink.getBoxes()) {
                    if(box.isEmbeddedImage()) {
                        continue;
                    }
                    result.add(box);
                }
            }
        } else {
            for (LayoutElement element : getElements()) {
                if(LayoutElementMediaContent.isMediaContentElement(element)) {
                    LayoutElementMediaContent image = (LayoutElementMediaContent) element;
                    if(!image.isEmbedded() && image.getFileLink() != null && image.getFileLink().isEqualFile(file)) {

                        // only images on boxes are considered
                        LayoutElement box = image.getParentElement();
                        // Media content whose parent is not a box is ignored.
                        if(box.getType() == LayoutElementBox.TYPE) {
                            result.add((LayoutElementBox)box);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the {@link DataLink} in this document, referencing given file.
     * Returns {@code null}, if no DataLink found.
     * Always returns {@code null} if data links are not supported.
     */
    public DataLink getDataLinkByFile(File file) {
        if(!supportsDataLinks()) {
            return null;
        }
        DataLink result = null;
        for(DataLink dataLink : getDataLinks()) {
            // Only file links are compared; the first match wins when several links point to the
            // same file.
            if(dataLink.isFile()) {
                FileLink fileLocator = dataLink.getFileLink();
                if(fileLocator.isEqualFile(file)) {
                    result = dataLink;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the {@link DataLink} in this document with given URI.
     * Returns {@code null}, if no DataLink found.
     * Always returns {@code null} if data links are not supported.
     *
     * @param uri see {@link DataLink#getUri}
     */
    public DataLink getDataLinkByUri(String uri) {
        if(!supportsDataLinks()) {
            return null;
        }

        // The argument is normalized so it can be compared with the stored normalized URIs.
        uri = FileLink.normalizeURI(uri);

        DataLink result = null;
        for(DataLink dataLink : getDataLinks()) {
            if(dataLink.getUriNormalized().equals(uri)) {
                result = dataLink;
                break;
            }
        }
        return result;
    }

    /**
     * Returns all {@link DataLink}s for parts of this document that use given child element relation.
     *
     * @param elementRel actual child element rel
     */
    public Collection<DataLink> getDataLinksByElementRel(ChildAssetElementRel elementRel) {
        Asset parentAsset = elementRel.getParentAssetDTOEx();

        boolean isMSORelation = false;
        // A relation without an external ID counts as a multi-state relation only if its parent
        // element is a top-level element, that is, its parent index is -1.
        if(elementRel.getIdExtern() == null) {
            AssetElement element = parentAsset.struct().getAssetElementByIndex(AssetTyping.AssetRelType.ACTUAL, elementRel.getParentIdx());
            // MSO elements always live on asset level.
            isMSORelation = element != null && element.getParentIdx() == -1;
        }
        if(!isMSORelation) {
            Collection<LayoutElementBox> boxes = getBoxesByElementRel(elementRel);
            if(boxes.isEmpty()) {
                return Collections.emptySet();
            }
            // A single non-multi-state box gives its links as they are; with several boxes or a
            // multi-state box, links are filtered by URI.
            if(boxes.size() == 1) {
                LayoutElementBox box = IterableFj.first(boxes);
                if(!box.isMultiStateObject()) {
                    return box.getDataLinks();
                }
            }
            Set<DataLink> result = new ListSet<>();
            for(LayoutElementBox box : boxes) {
                List<DataLink> dataLinks = box.getDataLinks();
                // A box with at most one link keeps it without a URI check; boxes with more links
                // keep only those matching the relation.
                if(dataLinks.size() <= 1) {
                    result.addAll(dataLinks);
                    continue;
                }
                for(DataLink dataLink : dataLinks) {
                    if(LayoutUtil.isActualChildElementRelForUri(elementRel, dataLink.getUri(), 0)) {
                        result.add(dataLink);
                    }
                }
            }
            return result;
        } else {
            // For multi-state relations, all links of the parent asset that match the relation URI
            // are collected.
            Set<DataLink> result = new ListSet<>();
            Collection<DataLink> dataLinks = getDataLinksOf(parentAsset);
            for(DataLink dataLink : dataLinks) {
                if(LayoutUtil.isActualChildElementRelForUri(elementRel, dataLink.getUri(), 0)) {
                    result.add(dataLink);
                }
            }
            return result;
        }
    }

    /**
     * @return for the given elementRel the corresponding box, or {@code null} if not found
     */
    public LayoutElementBox getBoxByElementRel(ChildAssetElementRel elementRel) {
        // Returns the first match only; with several multi-state targets the others are ignored.
        return IterableFj.first( getBoxesByElementRel(elementRel) );
    }

    /**
     * Returns boxes that are targets of the given element relation.
     * There are 3 cases to handle:
     * <ul>
     *   <li>the relation has a reference to the exact target box: get the box (may be frame or text box)</li>
     *   <li>asset-MSO relation: get multi-state-object boxes (may be frame or text box) that belong to the asset of the ChildAssetElementRel</li>
     *   <li>element-MSO relation: get multi-state-object boxes (cannot be text box, see isMultiStateObject javadoc)</li>
     * </ul>
     * <p>
     * This method may return text boxes if they are targets of a multi-state object (MSO).
     */
    public Collection<LayoutElementBox> getBoxesByElementRel(ChildAssetElementRel elementRel) {
        Asset parentAsset = elementRel.getParentAssetDTOEx();

        boolean isMSORelation = false;
        String targetBoxUid = elementRel.getIdExtern();

        // The target-frame lookup runs only when the last XML update found frames; a hit returns
        // that single box at once.
        if(document.containsPlacedAssetFrames()){
            // 1. search by @target_uid
            LayoutElementBox frame = getTargetFrame(elementRel);
            if(frame != null) {
                return Collections.singleton(frame);
            }
        }

        // 2. check if it is an MSO relation
        if(targetBoxUid == null) {
            AssetElement element = parentAsset.struct().getAssetElementByIndex(AssetTyping.AssetRelType.ACTUAL, elementRel.getParentIdx());
            // MSO elements always live on asset level.
            isMSORelation = element != null && element.getParentIdx() == -1;
        }

        boolean isText = LayoutSupport.isTextAsset(parentAsset);
        // A non-text parent asset other than this document's asset is treated as a frame asset
        // placed inside this document.
        boolean isInsideFrameAsset = !isText && (parentAsset.getId() != getAssetID());
        ListSet<LayoutElementBox> result = null;

        if(isMSORelation) {
            // 2. search by MSO relation: get all targets of MSO relation that belong to the parent asset

            for(DataLink dataLink : getDataLinks()) {
                if(LayoutUtil.isActualChildElementRelForUri(elementRel, dataLink.getUri(), 0)) {
                    for(LayoutElementBox box : dataLink.getBoxes()) {
                        // For multi-state relations every matching multi-state box of the parent
                        // asset is collected; there is no early return.
                        if(box.isMultiStateObject() && box.belongsTo(parentAsset)) {
                            if(result == null) {
                                result = new ListSet<>(5);
                            }
                            result.add(box);
                        }
                    }
                }
            }
        } else if(isText) {
            // parent asset is a text asset
            for(DataLink dataLink : getDataLinks()) {
                if(LayoutUtil.isActualChildElementRelForUri(elementRel, dataLink.getUri(), 0)) {
                    for(LayoutElementBox box : dataLink.getBoxes()) {
                        if(box.isMultiStateObject()) {
                            continue;
                        }
                        boolean accept = false;
                        LayoutElementBox parentFrame = box.getParentAssetBox();
                        if (parentFrame != null && parentFrame.getAssetID() == parentAsset.getId()) {
                            int parentIndex = parentFrame.getAssetElementIndex();
                            // A box is accepted when its enclosing frame's element index is known
                            // and equals the relation's parent index.
                            if (parentIndex != -1 && elementRel.getParentIdx() == parentIndex) {
                                // 4. search by relation parent index: the frame's element index matches parentIdx of relation
                                accept = true;
                            }
                        } else if(parentAsset.isNew()) {
                            // 5. fallback: for new assets the AssetElementIndex cannot be used, so accept any data links of correct asset
                            accept = true;
                        }
                        if(accept) {
                            if(result == null) {
                                result = new ListSet<>(5);
                            }
                            result.add(box);
                        }
                    }
                }
            }
        } else if(isInsideFrameAsset) {
            // relation belongs to a frame asset placed inside this document

            AssetElement relationParentElement = parentAsset.struct().getAssetElementByIndex(AssetTyping.AssetRelType.ACTUAL, elementRel.getParentIdx());

            for(DataLink dataLink : getDataLinks()) {
                if (LayoutUtil.isActualChildElementRelForUri(elementRel, dataLink.getUri(), 0)) {
                    for(LayoutElementBox box : dataLink.getBoxes()) {
                        if(box.isMultiStateObject()) {
                            continue;
                        }
                        LayoutElementBox parentFrame = box.getParentAssetBox();
                        if (parentFrame != null && parentFrame.getAssetID() == parentAsset.getId()) {
                            int parentIndex = parentFrame.getAssetElementIndex();
                            // A frame with no element index cannot be matched and is skipped.
                            if (parentIndex == -1) {
                                continue;
                            }
                            // Walks up from the relation's parent element toward the root,
                            // stopping before the root itself; the box is accepted once an
                            // ancestor's index equals the frame's element index.
                            for(AssetElement parentElement = relationParentElement;;) {
                                // walk up the AssetElement tree until the element of the frame is found;
                                // stop at the root AssetElement (parentIdx == -1)
                                if(parentElement == null || parentElement.getParentIdx() == -1) {
                                    break;
                                }
                                if(parentElement.getIdx() == parentIndex) {
                                    if(result == null) {
                                        result = new ListSet<>(5);
                                    }
                                    result.add(box);
                                    break;
                                }
                                parentElement = parentElement.struct().getParent();
                            }
                        }
                    }
                }
            }
        } else {
            // 3. search by uid: search and check all text- and frame-boxes for correct uid
            if(targetBoxUid != null) {
                // Falls back to the external ID as a box uid; the box must be a target of the
                // relation and belong to the parent asset.
                LayoutElementBox box = getBoxByUid(targetBoxUid);
                if(box != null && box.isTargetOf(elementRel) && box.belongsTo(parentAsset)) {
                    return Collections.singleton(box);
                }
            }
        }

        // Callers always get a non-null collection; the empty one is immutable.
        return result == null ? Collections.emptySet() : result;
    }

    public LayoutPreferences getPreferences() {
        // The layout application itself serves as the preferences.
        return getLayoutApplication();
    }

    @Override
    public boolean containsPlacedAssetFrames() {
        return containsFrames;
    }
}
