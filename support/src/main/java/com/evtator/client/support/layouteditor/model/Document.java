package com.evtator.client.support.layouteditor.model;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.layout.BoxInterface;
import com.evtator.client.support.layout.DocumentInterface;
import com.evtator.client.support.layout.LayoutPreferences;
import com.evtator.client.support.layouteditor.GroupIdent;
import com.evtator.client.support.layouteditor.PlaceholderGroup;
import com.evtator.client.support.misc.ListSet;
import com.evtator.model.corpus.api.AssetElementStruct;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.support.util.Check;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Document represents a cascade of {@link Page}s which is created from a layout or a preference asset.
 */
public final class Document implements DocumentInterface, PageModel, Cloneable {

    /** counter to count the number of document instances */
    private final static AtomicInteger idGenerator = new AtomicInteger();
    
    /** an immutable ID that's unique for this Document instance */
    private final int id = idGenerator.incrementAndGet();

    private final ComponentBuilder builder;

    private final LayoutEditorModel planningModel;

    private final AssetRef documentAssetRef;
    private final Asset documentAsset;
    private final boolean isAutoClientVariant;
    private final String mimetype;
    private final int filterGroupId;

    /** a list of all document pages */
    private final ArrayList<Page> pages;
    /** a list holding every document component (pages, boxes, pageareas, ...) */
    private final ArrayList<DocumentComponent> components;
    /** unmodifiable list view of {@link #components} */
    private final List<DocumentComponent> unmodifiableComponentsList;
    /** a map used to quickly resolve components by their external id */
    private final Map<String, DocumentComponent> componentsMap;

    private final boolean isDoubleSided;
    /** a set containing the ids of every placed asset */
    private final Set<Long> placedAssetIdsSet = new HashSet<>();

    /** next ID for external identification of components */
    private int nextExternalId = 1000;
    /** ID of the highest group */
    private int maxUsedGroupId = -1;

    private volatile boolean cacheFieldsInvalid = true;

    
    /**
     * Creates a new Document instance.
     * @param planningModel the model thas holds this document
     * @param documentAssetRef asset ref with the layout or preference asset
     * @param mimetype name of the mime type saved in {@code documentAsset} 
     * @param filterGroupId id of the filter group to apply 
     */
    Document(LayoutEditorModel planningModel, AssetRef documentAssetRef, String mimetype, int filterGroupId) {
        this.planningModel = planningModel;
        this.documentAssetRef = documentAssetRef;
        this.documentAsset = documentAssetRef.getAsset();
        this.isAutoClientVariant = AssetUtil.isClientAutoVariant(documentAsset);
        this.mimetype = mimetype;
        this.filterGroupId = filterGroupId;
        this.builder = new ComponentBuilder(this);

        Asset asset = documentAssetRef.getAsset();
        AssetElementStruct assetStruct = asset.struct();
        List<AssetElement> pageElements = assetStruct.getActualChildSequenceIter().toList();
        int countComponents = 0;
        boolean haveLeftSidePages = false;
        boolean haveRightSidePages = false;

        this.pages = new ArrayList<>(pageElements.size());

        AssetElement[] childElementsTreeArr = null;
        AssetElement rootElement = assetStruct.getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
        if (rootElement != null) {
            List<AssetElement> childElementsTree = rootElement.struct().getChildElementsRecursiveIter().toList();
            childElementsTreeArr = childElementsTree.toArray(new AssetElement[childElementsTree.size()]);
            
            // sort the child elements by z-order
            Arrays.sort(childElementsTreeArr, DocumentComponent.Z_ORDER_COMPARATOR);
        }
        
        for (int i = 0; i < pageElements.size(); i++) {
            // create pages from each content element of the layout asset
            Page page = builder.createPage(pageElements.get(i), i, filterGroupId, childElementsTreeArr);
            pages.add(page);
            countComponents += page.getCountComponents();
            if (page.isRightSide()) {
                haveRightSidePages = true;
            } else {
                haveLeftSidePages = true;
            }
        }
        // check if document has pages on the right and left page of the spread
        this.isDoubleSided = haveLeftSidePages && haveRightSidePages;
        // create list holding all document components (by now done sequentially)
        components = new ArrayList<>(countComponents);
        componentsMap = new HashMap<>(countComponents);
        unmodifiableComponentsList = Collections.unmodifiableList(components);

        // Each page is added before its descendants, so components holds pages and their children
        // in page order; the copy constructor relies on this order to pair components by index.
        for (Page page : pages) {
            components.add(page);
            page.getAllComponents(components);
        }

        // create hashmap for component lookup based on uid
        for (DocumentComponent c : components) {
            componentsMap.put(c.getUid(), c);
            if (c.isBox()) {
                Box box = (Box)c;
                // create the shortcut to the next frame for creating cascades of frames
                int nextIndex = box.getAssetElementStub().getNextIndex();
                // -1 marks a box without a following frame; an index with no matching box leaves
                // the link unset.
                if (nextIndex != -1) {
                    Box nextBox = getBoxByElementIndex(nextIndex);
                    if (nextBox != null) {
                        box.setNextBox(nextBox);
                    }
                }
            }
        }
    }
    
    /**
     * Adds a component to the data structures of this document. The caller must <b>make sure</b> that the new component
     * is added at a consistent position.
     * @param comp
     */
    private void addComponent(DocumentComponent comp) {
        // Appends at the end and overwrites any map entry with the same uid, so the caller keeps
        // list order and uid uniqueness.
        components.add(comp);
        componentsMap.put(comp.getUid(), comp);
    }

    /**
     * Removes a component from the data structures of this document. If the component has children and the children are
     * supposed to be removed too, then {@link #removeComponents(Iterable)} or {@link #removeComponent(DocumentComponent)}
     * for every component is recommended.
     * @param comp
     */
    final void removeComponent(DocumentComponent comp) {
        // Children stay registered; callers must remove them as well.
        components.remove(comp);
        componentsMap.remove(comp.getUid());
    }

    /**
     * Remove a collection of components from the document.
     * @param componentList
     */
    final void removeComponents(Iterable<? extends DocumentComponent> componentList) {
        for (DocumentComponent c : componentList) {
            removeComponent(c);
        }
    }
    
    /**
     * Copy constructor.
     * @param other another document object whose components will be copied
     * @param newDocumentAssetRef a new asset ref via which the asset properties are fixed, if {@code null} the reference
     *     is copied
     */
    private Document(Document other, AssetRef newDocumentAssetRef) {
        this.planningModel = other.planningModel;
        this.documentAssetRef = newDocumentAssetRef != null ? newDocumentAssetRef : other.documentAssetRef;
        this.documentAsset = documentAssetRef.getAsset();
        this.isAutoClientVariant = other.isAutoClientVariant;
        this.mimetype = other.mimetype;
        this.filterGroupId = other.filterGroupId;
        this.isDoubleSided = other.isDoubleSided;
        this.nextExternalId = other.nextExternalId;
        this.maxUsedGroupId = other.maxUsedGroupId;

        this.builder = new ComponentBuilder(this);
        this.components = new ArrayList<>(other.components.size());
        this.unmodifiableComponentsList = Collections.unmodifiableList(components);
        // components is still empty here, so the map starts at the default capacity and grows as
        // clones are added.
        this.componentsMap = new HashMap<>(components.size());
        this.pages = new ArrayList<>(other.pages.size());
        
        // Phase 1 creates every component first so phase 2 can refer to any of them when copying
        // attributes; both loops depend on the clone keeping the same order as other.components.
        for (DocumentComponent orgComp : other.components) {
            DocumentComponent newComp = orgComp.clonePhase1(this);
            addComponent(newComp);
            if (newComp instanceof Page) {
                this.pages.add((Page)newComp);
            }
        }
        // copy attributes
        int nComponents = components.size();
        // Index i pairs each clone with its source component because phase 1 appended them in the
        // same order.
        for (int i = 0; i < nComponents; i++) {
            components.get(i).clonePhase2(this, other.components.get(i));
        }
        
        // Only when relinking to a different asset are elements and placements re-read; a plain
        // clone keeps the copied ones.
        if (newDocumentAssetRef != null) {
            // fix asset elements
            fixAssetElements(newDocumentAssetRef);
            // fix boxes without valid asset element info
            fixPlacements();
        }
        // Throws IllegalStateException if cloning produced duplicate external ids.
        checkDocument();
    }
    
    /** Returns a unique ID for this document. */
    public int getId() {
        return id;
    }

    /**
     * Builds a new document from the current one and a given (new or restored) layout or preference asset. The geometry
     * of each component alongside placement information and attributes are inherited.
     * @param newDocumentAssetRef the layout asset that serves as a model for this document
     * @return the new document instance
     * @see #rebuildDocumentFromAsset(AssetRef, boolean)
     */
    public Document rebuildDocumentFromAsset(AssetRef newDocumentAssetRef) {
        return rebuildDocumentFromAsset(newDocumentAssetRef, false, null);
    }
    
    /**
     * Builds a new document from the current one and a given (new or restored) layout or preference asset. The geometry
     * of each component alongside placement information and attributes are inherited.
     * @param newDocumentAssetRef the layout asset that serves as a model for this document
     * @param newUids a collection which will be filled with external ids of new components
     * @return the new document instance
     * @see #rebuildDocumentFromAsset(AssetRef, boolean)
     */
    public Document rebuildDocumentFromAsset(AssetRef newDocumentAssetRef, Collection<String> newUids) {
        return rebuildDocumentFromAsset(newDocumentAssetRef, false, newUids);
    }

    /**
     * Builds a new document from the current one and a given (new or restored) layout or preference asset. The geometry
     * of each component alongside placement information and attributes are inherited. 
     * @param newDocumentAssetRef the layout asset that serves as a model for this document
     * @param useTempPlacements if {@code true} use temp asset for placements 
     * @return the new document instance
     */
    public Document rebuildDocumentFromAsset(AssetRef newDocumentAssetRef, boolean useTempPlacements) {
        return rebuildDocumentFromAsset(newDocumentAssetRef, useTempPlacements, null);
    }

    /**
     * Builds a new document from the current one and a given (new or restored) layout or preference asset. The geometry
     * of each component alongside placement information and attributes are inherited.
     * @param newDocumentAssetRef the layout asset that serves as a model for this document
     * @param useTempPlacements if {@code true} use temp asset for placements
     * @param newUids a collection which will be filled by external ids of new components
     * @return the new document instance
     */
    public Document rebuildDocumentFromAsset(AssetRef newDocumentAssetRef, boolean useTempPlacements,
            Collection<String> newUids) {
        Document newDocument = planningModel.createPlaceholderDocument(newDocumentAssetRef, getFilterGroupId());

        // copy body geometry, attributes, ...
        // note: placements may not be restored, because not every asset is valid/linked in asset structure
        newDocument.copyAttributesFromDocument(this, newUids);

        // update placement cache from temp assets
        if (useTempPlacements) {
            newDocument.refreshTempPlacements();
        } else {
            newDocument.refreshPlacements();
        }

        //second step -> restore states of pages, pageareas, boxes
        for (Page page : newDocument.getPages()) {
            // All pages get state bit 0 set and bit 2 cleared after a rebuild; discardLocalChanges
            // sets only bit 0.
            page.setStateBits(new Integer[]{0});
            page.setStateBits(false, new Integer[]{2});
        }

        newDocument.checkDocument();

        return newDocument;
    }

    /**
     * Builds a new document restoring a the document without any changes. The geometry
     * of each component alongside placement information and attributes are inherited.
     * @return the new document instance
     */
    public Document discardLocalChanges() {
        // Always rebuilds from the model's current document asset ref, not from this document's
        // own ref.
        Document newDocument = planningModel.createPlaceholderDocument(planningModel.getDocumentAssetRef(), getFilterGroupId());

        // copy body geometry, attributes, ...
        // note: placements may not be restored, because not every asset is valid/linked in asset structure
        newDocument.copyAttributesFromDocument(this, null);

        // update placement cache
        newDocument.refreshPlacements();

        //second step -> restore states of pages, pageareas, boxes
        for (Page page : newDocument.getPages()) {
            page.setStateBits(new Integer[]{0});
        }

        newDocument.checkDocument();

        return newDocument;
    }

    ComponentBuilder getComponentBuilder() {
        return builder;
    }

    /**
     * Generates a temporary external id for a component of this document.
     *
     * @return the next external ID
     */
    public String nextTempUid() {
        // Temporary ids start at "#1000" and increase per call; the counter is copied into clones,
        // so a clone continues the same sequence.
        return "#" + (nextExternalId++);
    }

    /**
     * Generates the next group id to be used. If at least one placeholder has a higher value, the value returned could possibly
     * be even bigger. 
     * @return the next group ID
     */
    int nextGroupId() {
        // -1 means not yet computed; the first call scans all placeholder boxes once and later
        // calls just increment. Example: highest placeholder group 7 gives 8, then 9.
        if (maxUsedGroupId == -1) {
            maxUsedGroupId = 0;
            for (DocumentComponent component : components) {
                if (component.isPlaceholderBox()) {
                    int groupId = ((Box)component).getGroupId();
                    maxUsedGroupId = Math.max(maxUsedGroupId, groupId);
                }
            }
        }
        return ++maxUsedGroupId;
    }

    /**
     * Lookup AssetElements from database and link each with corresponding component in this document queried by external id 
     * @param newDocumentAssetRef
     */
    private void fixAssetElements(AssetRef newDocumentAssetRef) {
        for (AssetElement assetElement : newDocumentAssetRef.getAsset().getAll(AssetElement.class)) {
            // Only actual elements below the root that are pages (level 1), placeholders or
            // pageareas are matched; each must already exist here under the same external id,
            // otherwise Check fails.
            if (assetElement.getType() == AssetTyping.AssetRelType.ACTUAL
                    && assetElement.struct().getParent() != null
                    && (assetElement.struct().getHierarchyLevel() == 1 
                    || assetElement.isPlaceholder() || assetElement.isPagearea())) {
                String externalId = assetElement.getIdExtern();
                Check.isTrue(externalId != null && externalId.length() > 0, "asset element with index {0} has no external id", assetElement.getIdx());
                DocumentComponent component = getComponentByExternalId(externalId);
                Check.notNull(component, "asset element with external id {0} exists in new document asset {1}, but not in current document",
                        externalId, newDocumentAssetRef);
                component.updateAssetElement(newDocumentAssetRef, assetElement);
                // The component kind must not have changed in the new asset; a page turning into a
                // box or a placeholder losing its flag fails the check.
                if (component.isPlaceholderBox()) {
                    Check.isTrue(assetElement.isPlaceholder(), "asset element with external id {0} is no longer a placeholder", externalId);
                } else if (component.isPageareaBox()) {
                    Check.isTrue(assetElement.isPagearea(), "component with external id {0} is no longer a pagearea", externalId);
                } else if (component.isBox()) {
                    Check.isTrue(assetElement.struct().getHierarchyLevel() > 1, "component with external id {0} is no longer a frame box", externalId);
                } else {
                    Check.isTrue(assetElement.struct().getHierarchyLevel() == 1, "component with external id {0} is no longer a page", externalId);
                }
            }
        }
    }

    /**
     * Clears the placement of each non-new box whose asset element relation was removed.
     */
    private void fixPlacements() {
        for (DocumentComponent c : components) {
            if (c.isBox()) {
                Box box = (Box)c;
                // State 10 boxes are skipped because only non-new elements can have a database
                // relation; a missing relation on an existing box means it was removed.
                if (box.hasPlacement() && !box.hasState(10) && box.getAssetElementStub().getChildElementRel() == null) {
                    // reset placement if database relation was removed by user
                    box.clearPlacement();
                }
            }
        }
    }
    
    @Override
    protected Document clone() {
        return new Document(this, null);
    }

    /**
     * Clones a document. Attributes are copied from the original document, but the new document is linked against the specified
     * new asset ref. Asset elements and external ids are read from the asset.
     * @param newDocumentAssetRef
     */
    protected Document clone(AssetRef newDocumentAssetRef) {
        return new Document(this, newDocumentAssetRef);
    }

    public LayoutEditorModel getModel() {
        return planningModel;
    }

    /**
     * Indicates if the geometry of the components in this document geometry cannot be modified.
     * @return {@code true} if it's not possible to modify the geometry 
     */
    public boolean isGeometryLocked() {
        // Geometry is locked exactly for automatic client variants.
        return isAutoClientVariant();
    }

    /**
     * Indicates if the document asset is an automatic client variant.
     * @return {@code true} if the document asset is an automatic client variant
     */
    public boolean isAutoClientVariant() {
        return isAutoClientVariant;
    }

    @Override
    public boolean isDoubleSided() {
        return isDoubleSided;
    }

    /**
     * Returns the filter group that is applied to filter the contents.
     * @return the filter group ID or 0
     */
    int getFilterGroupId() {
        return filterGroupId;
    }

    /**
     * Copies the attributes of the components of the specified document to the components of this document with the
     * same external id.
     * @param document source document to copy data from
     * @param newUids a collection which will be filled with external ids of components without counterpart; may be
     *     {@code null}
     */
    void copyAttributesFromDocument(Document document, Collection<String> newUids) {
        for (DocumentComponent component : components) {
            DocumentComponent oldComponent = document.getComponentByExternalId(component.getUid());
            if (oldComponent != null) {
                component.copyAttributesFrom(oldComponent);
            } else if (newUids != null) {
                newUids.add(component.getUid());
            }
        }
    }

    /**
     * Dispose all resources assigned to this instance.
     */
    public void dispose() {
        // Only pages are disposed here; other components are not visited.
        for (Page page : pages)
            page.dispose();
    }

    public final AssetRef getDocumentAssetRef() {
        return documentAssetRef;
    }

    public final Asset getDocumentAsset() {
        return documentAsset;
    }

    /**
     * Returns all pages of the document
     * @return a list with page components
     */
    public final List<Page> getPages() {
        return pages;
    }
    
    /**
     * Returns the page count of the document
     * @return the count of all pages
     */
    @Override
    public final int getPageCount() {
        return pages.size();
    }

    /**
     * Returns a list with all document components (pages, boxes, ...)
     * @return a list with all components
     */
    public final List<DocumentComponent> getComponents() {
        // Read-only view that follows later additions and removals.
        return unmodifiableComponentsList;
    }

    public final Iterable<Box> getBoxes() {
        return new Box.BoxIterator(components);
    }

    /**
     * Gets a set of all groups defined for this document.
     * @return a set with one entry per group
     */
    public Set<GroupIdent> getAllGroups() {
        ListSet<GroupIdent> result = new ListSet<>();
        Set<Integer> groupIds = new HashSet<>();
        // Only positive group ids count; the first box seen for a group supplies the group name.
        for (Box box : getBoxes()) {
            if (box.getGroupId() > 0) {
                if (groupIds.add(box.getGroupId())) {
                    result.add(new GroupIdent(box.getGroupId(), box.getGroupName()));
                }
            }
        }
        return result;
    }

    @Override
    public String getMimetype() {
        return mimetype;
    }

    /**
     * Return a list with all boxes belonging to a group.
     * @param groupId the group id
     * @return a list with boxes belonging to the requested group
     */
    @Override
    public List<Box> getBoxesByGroupId(int groupId) {
        ArrayList<Box> result = new ArrayList<>();
        getBoxesByGroupId(groupId, result);
        return result;
    }
    
    /**
     * Returns a list of all boxes belonging to a group.
     * @param groupId the group id
     * @param result output list to fill this with boxes that belong to {@code groupId}
     */
    public void getBoxesByGroupId(int groupId, Collection<Box> result) {
        // Only placeholder boxes are returned; non-placeholder boxes with the same group id are
        // left out.
        if (groupId <= 0) {
            throw new IllegalArgumentException("groupId must be > 0: " + groupId);
        }
        for (DocumentComponent c : components) {
            if (c.isPlaceholderBox()) {
                Box box = (Box)c;
                if (groupId == box.getGroupId()) {
                    result.add(box);
                }
            }
        }
    }

    @Override
    public List<Box> getBoxesOfSameGroup(BoxInterface box) {
        int groupId = box.getGroupId();
        // -1 means no group, so the box forms a group of its own; other values are passed on and 0
        // or below make getBoxesByGroupId throw.
        if (groupId == -1) {
            ArrayList<Box> result = new ArrayList<>(1);
            result.add((Box)box);
            return result;
        } else {
            return getBoxesByGroupId(groupId);
        }
    }

    /**
     * Returns a list with all boxes having a placement with the specific asset.
     * @param assetId the asset ID to query for
     * @return a list with boxes that have a placement of the specified asset
     */
    public List<Box> getBoxesByAsset(long assetId) {
        ArrayList<Box> result = new ArrayList<>(5);
        for (DocumentComponent c : components) {
            if (c.isBox()) {
                Box box = (Box)c;
                // getPlacedAsset is only called after hasPlacement confirms a placement exists.
                if (box.hasPlacement() && box.getPlacedAsset().getId() == assetId) {
                    result.add(box);
                }
            }
        }
        return result;
    }

    /**
     * Returns a list with boxes whose assets belong to the collection specified.
     * @param collectionAssetId asset id of the collection
     * @return a list with boxes having at least one asset in the collection
     */
    public List<Box> getBoxesByCollection(long collectionAssetId) {
        ArrayList<Box> result = new ArrayList<>();
        for (DocumentComponent c : components) {
            if (c.isBox()) {
                Box box = (Box)c;
                if (box.hasPlacement() && box.getPlacement().getCollectionId() == collectionAssetId) {
                    result.add(box);
                }
            }
        }
        return result;
    }

    /**
     * Returns the group instance associated to this group ID applicated to this document instance.
     * @param groupId the group ID
     * @return the group instance or {@code null} if the group has no boxes
     */
    public PlaceholderGroup getGroup(int groupId) {

        // The group is built on demand each call and discarded when it has no boxes.
        PlaceholderGroup group = new PlaceholderGroup(groupId, this);

        return group.getBoxes().size() > 0 ? group : null;
    }

    /**
     * Returns the current instance of the specified component instance from an older instance which is equal to the specified
     * one (equality is defined by the external id).
     * @param component a component instance from an old document; may be {@code null}
     * @return the equivalent instance from the current document or {@code null} if the component was deleted
     */
    @SuppressWarnings("unchecked")
    public <T extends DocumentComponent> T resolve(T component) {
        if (component == null) {
            return null;
        } else {
            // Lookup is by external id, so a component from an older document maps to its
            // counterpart here; null when it was removed.
            return (T)componentsMap.get(component.getUid());
        }
    }

    /**
     * Searches a component in the document specified by the external id.
     *
     * @param externalId an id generated by {@link #nextTempUid()}
     * @return a component whose {@link DocumentComponent#getUid()} method returns externalId or {@code null}
     */
    public DocumentComponent getComponentByExternalId(String externalId) {
        return componentsMap.get(externalId);
    }

    @Override
    public Box getBoxByUid(String uid) {
        DocumentComponent c = getComponentByExternalId(uid);
        // Also throws when no component has this uid, since null is not a Box.
        if (!(c instanceof Box)) {
            throw new ClassCastException("Component with uid " + uid + " is not a box: " + c);
        }
        return (Box)c;
    }

    public Pagearea getPageareaByExternalId(String externalId) {
        DocumentComponent c = getComponentByExternalId(externalId);
        return (c instanceof Pagearea ? (Pagearea)c : null);
    }
    
    private Box getBoxByElementIndex(int index) {
        for (DocumentComponent c : components) {
            // Components in state 1 are skipped; the first matching box wins if indices repeat.
            if (!c.hasState(1) && c.isBox()) {
                Box box = (Box)c;
                if (box.getAssetElementIndex() == index) {
                    return box;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns the page specified by the zero-based index.
     * @param pageIndex the page index to retrieve (0..pageCount-1)
     * @return a page at the specified zero-based index or {@code null} if the index is too large 
     */
    public final Page getPage(int pageIndex) {
        // Only indices past the end are handled; a negative index throws from the list.
        if (pageIndex >= pages.size()) {
            return null;
        }
        return pages.get(pageIndex);
    }

    @Override
    public Preview getPagePreview(int pageIndex) {
        if (pageIndex >= pages.size()) {
            return null;
        }
        return pages.get(pageIndex).getPreview();
    }

    @Override
    public double getPageWidthPt(int pageIndex) {
        if (pageIndex >= pages.size()) {
            return 0;
        }
        return pages.get(pageIndex).getBounds().width;
    }

    @Override
    public double getPageHeightPt(int pageIndex) {
        if (pageIndex >= pages.size()) {
            return 0;
        }
        return pages.get(pageIndex).getBounds().height;
    }

    @Override
    public boolean isRightSidePage(int pageIndex) {
        if (pageIndex >= pages.size()) {
            return false;
        }
        return pages.get(pageIndex).isRightSide();
    }

    private AssetElement getPageElement(int pageIndex) {
        return pages.get(pageIndex).getAssetElement();
    }
    
    @Override
    public boolean isSectionStart(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= getPageCount()) {
            throw new IndexOutOfBoundsException(String.valueOf(pageIndex));
        }
        // The first page always starts a section; later pages start one when the section name
        // differs from the previous page, with equal nulls counting as the same section.
        if (pageIndex == 0) {
            return true;
        } else {
            return !TypeConversion.equals(getSectionName(pageIndex - 1), getSectionName(pageIndex));
        }
    }

    @Override
    public String getSectionName(int pageIndex) {
        return getPageElement(pageIndex).getLayoutName();
    }

    /**
     * Tries to find a component in the document that is equal to the specified component. In contrast to
     * {@link #resolve(DocumentComponent)}, the method uses the method {@link DocumentComponent#equals(Object)} rather than
     * the external id for matching.
     * @param component a component instance from an old document
     * @return an equivalent component or {@code null}
     */
    public <T extends DocumentComponent> T findComponent(T component) {
        // Linear scan using equals; the first equal component is returned.
        for (DocumentComponent c : components) {
            if (c.equals(component)) {
                return (T)c;
            }
        }
        return null;
    }

    /**
     * Tries to find an equivalent component in the document for each specified component. See
     * {@link #findComponent(DocumentComponent)} for details.
     * @param components components from an old document
     * @return equivalent components from this document
     */
    public <T extends DocumentComponent> List<T> findComponents(Collection<T> components) {
        ArrayList<T> result = new ArrayList<>(components.size());
        for (T c : components) {
            T c2 = findComponent(c);
            if (c2 != null) {
                result.add(c2);
            }
        }
        return result;
    }

    /**
     * Resets the placement cache of each component, if the placement is tracked in the asset element structure. Use this
     * method after the structure of the asset was modified.
     */
    public void refreshPlacements() {
        refreshPlacements(components);
    }
    
    /**
     * Resets the placement cache of the specified components. The element relations of the components must be valid in order
     * to succeed.
     * @param components
     */
    public void refreshPlacements(Iterable<? extends DocumentComponent> components) {
        for (DocumentComponent c : components) {
            if (c.isBox()) {
                Box box = (Box)c;
                // Only boxes with state 9 and without state 10 are refreshed; boxes without a
                // child relation keep their current placement.
                if (box.hasState(9) && !box.hasState(10)) {
                    // note: only non-new elements have database element relations
                    ChildAssetElementRel childElementRel = box.getChildElementRel();
                    if (childElementRel != null) {
                        // update placement
                        AssetRef childAssetRef = getModel().getChildAsset(childElementRel.getChildAsset());
                        boolean canAccess = childAssetRef != null;
                        // Without access a temp asset stands in so the box still shows a name; the
                        // placement is then marked not accessible.
                        if (!canAccess) {
                            // no access or no rights -> use a temp asset with a readable name
                            childAssetRef = AssetFactory.createTempAsset(ApplicationSession.getSession().getDatabaseName(),
                                    childElementRel.getChildAsset(), childElementRel.getChildVersion(), 0);
                            childAssetRef.getAsset().setName("Asset ID" + childElementRel.getChildAsset());
                        }
                        box.setPlacement(childAssetRef, childElementRel, canAccess);
                    }
                }
            }
        }
    }

    /**
     * Resets the placement cache of each component, if the placement is based on a temp asset.
     */
    public void refreshTempPlacements() {
        // Unlike refreshPlacements, new boxes (state 10) are included, and every state 9 box is
        // expected to have a relation.
        for (DocumentComponent c : components) {
            if (c.isBox()) {
                Box box = (Box)c;
                if (box.hasState(9)) {
                    ChildAssetElementRel childElementRel = box.getChildElementRel();
                    assert childElementRel != null;
                    // update placement
                    AssetRef childAssetRef = AssetFactory.createTempAsset(documentAsset.getDBName(),
                            childElementRel.getChildAsset(), childElementRel.getChildVersion(),
                            childElementRel.getChildCurrversion());
                    box.setPlacement(childAssetRef, childElementRel, true);
                }
            }
        }
    }
    
    /**
     * Forces the placed asset cache to be rebuilt on its next use. 
     */
    synchronized void invalidateCacheFields() {
        cacheFieldsInvalid = true;
    }

    /**
     * Determines if the asset is currently placed somewhere on the document.
     * @param assetRef the asset to check for
     * @return {@code true} if the asset is placed in this document
     */
    public synchronized boolean isPlaced(AssetRef assetRef) {
        // The placed id set is built lazily on first query after invalidation. Placement changes
        // on boxes do not reset the flag here; callers must call invalidateCacheFields.
        if (cacheFieldsInvalid) {
            rebuildCacheFields();
        }
        return placedAssetIdsSet.contains(assetRef.getId());
    }

    private synchronized void rebuildCacheFields() {
        placedAssetIdsSet.clear();
        for (DocumentComponent c : components) {
            if (c.isBox()) {
                Box box = (Box)c;
                Placement placement = box.getPlacement();
                if (placement != null) {
                    placedAssetIdsSet.add(placement.getAssetRef().getId());
                    // Collection ids are added to the same set, so isPlaced is true for a
                    // collection whose member is placed; ids 0 or below are ignored.
                    if (placement.getCollectionId() > 0) {
                        placedAssetIdsSet.add(placement.getCollectionId());
                    }
                }
            }
        }
        cacheFieldsInvalid = false;
    }    
    
    
    /**
     * Removes all assets currently placed in any box. Note that the change is not undoable. If the user wants to restore
     * the original placements he may use {@link #discardLocalChanges()}.
     */
    public void clearAllPlacements() {
        for (DocumentComponent c : components) {
            if (c.isBox()) {
                Box box = (Box)c;
                box.clearPlacement();
            }
        }
        // note: forces a rebuild of the placed asset cache when performed the next time
        invalidateCacheFields();
    }

    /**
     * Checks internal structures of this document if its consistent.
     * @throws IllegalStateException if the document is inconsistent
     */
    public void checkDocument() {
        // Every component checks its own state first, then external ids must be unique across the
        // whole document.
        Set<String> knownExternalIds = new HashSet<>(components.size());
        
        for (DocumentComponent c : components) {
            c.checkState();
            String externalId = c.getUid();
            if (!knownExternalIds.add(externalId)) {
                throw new IllegalStateException("External id '" + externalId + "' of component " + c + " is not unique within the document");
            }
        }
    }

    public AXml toDebugXml() {
        AXml xml = AXml.createElement("document");
        xml.setAttr("id", id);
        for (Page page : pages) {
            xml.appendChild(page.toDebugXml());
        }
        return xml;
    }

    /**
     * Adds a component including its children to this document.
     * @param component
     */
    final void addComponentToDocument(DocumentComponent component) {
        // Children are registered after the parent so components keeps parent-before-child order.
        assert resolve(component) == null : "component already belongs to a document: " + component;
        addComponent(component);
        if (component.hasChildren()) {
            for (DocumentComponent child : component.getChildComponentsRecursive()) {
                addComponent(child);
            }
        }
    }

    /**
     * Checks, if 2 components are visible in the same viewport.
     * @param component1 a component
     * @param component2 another component
     * @return {@code true} if the components are on the same spread; {@code false} if either component is {@code null}
     *     or has no page
     */
    public boolean isSameSpread(DocumentComponent component1, DocumentComponent component2) {
        if (component1 == null || component2 == null) {
            return false;
        } else if (component1.equals(component2)) {
            return true;
        } else {
            Page page1 = component1.getPage();
            Page page2 = component2.getPage();
            if (page1 == null || page2 == null) {
                return false;
            } else if (page1.equals(page2)) {
                return true;
            } else if (!isDoubleSided()) {
                // different pages which are not on one spread
                return false;
            } else if (page1.isRightSide() == page2.isRightSide()) {
                return false;
            } else {
                Page leftPage = page1.isRightSide() ? page2 : page1;
                Page rightPage = page1.isRightSide() ? page1 : page2;
                
                // ensure that the right page follows the left page on the spread
                return leftPage.getSequenceIndex() + 1 == rightPage.getSequenceIndex();
            }
        }
    }

    /**
     * Translates a point of the source coordinate system so that it belongs to the destination coordinate system.
     * The returned value is a new instance, {@code srcCoordinates} is not modified. The method ensures that both
     * components are on the same spread.
     * @param srcCoordinates the point coordinates as a double value relative to {@code srcPage}
     * @param srcComponent the point coordinates source system
     * @param destComponent the point coordinates destination system
     * @return the translated point
     */
    public Point2D.Double translateCoordinates(Point2D.Double srcCoordinates, DocumentComponent srcComponent, 
            DocumentComponent destComponent) {
        Point2D.Double result = new Point2D.Double(srcCoordinates.x, srcCoordinates.y);
        if (srcComponent.equals(destComponent)) {
            return result;
        }
        if (!isSameSpread(srcComponent, destComponent)) {
            throw new IllegalArgumentException("Cannot translate coordinates - components not on same spread: " 
                    + srcComponent + ", " + destComponent);
        }
        // the spread uses a different coordinate system that starts at the upper left spread edge and not the left page; 
        // therefore, we must convert the coordinates to a last-page-based system.
        // note: pages are sequential in a spread, the one is not on the left side of the spread is on the right side
        if (!(srcComponent instanceof Page)) {
            // translate from page-relative machine coordinates into page-relative AD coordinates
            result.x += srcComponent.getPageOffsetX();
            result.y += srcComponent.getPageOffsetY();
        }
        Page page1 = srcComponent.getPage();
        Page page2 = destComponent.getPage();
        // page1 and page2 are non-null here because isSameSpread returned true for two distinct
        // components only when both have a page.
        if (!page1.equals(page2)) {
            // Crossing pages on one spread: a left source page lies one page width left of the
            // right destination page, so subtract the source width; a right source page lies right
            // of the left destination page, so add the destination width. Example: left page 595
            // pt wide, point at x=100 on it becomes x=-495 relative to the right page.
            if (!page1.isRightSide()) {
                result.x -= page1.getBounds().width;
            } else {
                result.x += page2.getBounds().width;
            }
        }
        if (!(destComponent instanceof Page)) {
            // translate from page-relative AD coordinates into page-relative machine coordinates
            result.x -= destComponent.getPageOffsetX();
            result.y -= destComponent.getPageOffsetY();
        }
        return result;
    }

    /**
     * Translates a rectangle of the source coordinate system so that it belongs to the destination coordinate system.
     * The returned value is a new instance, {@code srcCoordinates} is not modified. The method ensures that both
     * components are on the same spread.
     * @param srcCoordinates the rectangle coordinates as a double coordinates relative to {@code srcPage}
     * @param srcComponent the rectangle coordinates source system
     * @param destComponent the rectangle coordinates destination system
     * @return the translated rectangle
     */
    public Rectangle2D.Double translateCoordinates(Rectangle2D.Double srcCoordinates, DocumentComponent srcComponent, 
            DocumentComponent destComponent) {
        Rectangle2D.Double result = new Rectangle2D.Double(srcCoordinates.x, srcCoordinates.y, 
                srcCoordinates.width, srcCoordinates.height);
        if (srcComponent.equals(destComponent)) {
            return result;
        }
        if (!isSameSpread(srcComponent, destComponent)) {
            throw new IllegalArgumentException("Cannot translate coordinates - components not on same spread: " 
                    + srcComponent + ", " + destComponent);
        }
        if (!(srcComponent instanceof Page)) {
            // translate from page-relative machine coordinates into page-relative AD coordinates
            result.x += srcComponent.getPageOffsetX();
            result.y += srcComponent.getPageOffsetY();
        }
        Page page1 = srcComponent.getPage();
        Page page2 = destComponent.getPage();
        // Same cross-page shift as in the point variant; only x and y move, width and height stay
        // unchanged.
        if (!page1.equals(page2)) {
            if (!page1.isRightSide()) {
                result.x -= page1.getBounds().width;
            } else {
                result.x += page2.getBounds().width;
            }
        }
        if (!(destComponent instanceof Page)) {
            // translate from page-relative AD coordinates into page-relative machine coordinates
            result.x -= destComponent.getPageOffsetX();
            result.y -= destComponent.getPageOffsetY();
        }
        return result;
    }

    @Override
    public LayoutPreferences getPreferences() {
        return planningModel;
    }

    /**
     * Returns a string that can be used for debugging outputs.
     * @return a debug-friendly string
     */
    @Override
    public String toString() {
        return "document D" + id + "[#" + System.identityHashCode(this) + "]";
    }
}
