/*
 * Rebuilds the ACTUAL asset-element tree of an asset so that it mirrors a page-based layout
 * document, reusing existing elements by external id where possible. The static entry point builds
 * an instance, and the constructor first clears the found flag on every actual element except the
 * root. doit then runs fixed phases that mark elements found as the document still holds them:
 * level-1 elements (pages, or one frame per spread), pagearea boxes, layout groups, and finally
 * placeholder boxes and boxes with placed assets, including text-box chains. Every element left
 * not found is deleted afterwards, and next/prev links pointing at deleted elements are cleared.
 * The found flags, actualElementsMap and the index alignment between level1LayoutElements and the
 * page sequence are the state these phases share.
 */
package com.evtator.client.javaclient.layout;

import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElement;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBoxContent;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementPage;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementSpread;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.support.applet.misc.UserErrorException;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.model.corpus.api.AssetElementStruct;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.util.Check;
import com.evtator.support.util.Units;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.DXml;
import com.evtator.support.xml.Node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/** 
 * Creates the asset_element structure for a layout.
 */
final class LayoutAssetElementStructure
{
    private static final Logger logger = Logger.getLogger(LayoutAssetElementStructure.class.getName());

    private final LayoutApplication layoutApplication;
    private final PageBasedDocument document;
    private final AssetRef assetRef;
    private final Asset asset;
    private final AssetElementStruct es;
    /**
     * Layout elements of level 1 (document pages, or one frame per spread for frame assets); the
     * list index equals the sequence index of the ACTUAL page asset element built for it, and
     * doit, finishLevel1AssetElements and getParentElements all rely on that alignment.
     */
    private final ArrayList<LayoutElement> level1LayoutElements = new ArrayList<LayoutElement>();
    /**
     * current number of actual assetElements of level 1
     */
    private int countLevel1Elements = 0;
    /** True if the asset is an auto-layout-variant and the document contains a master box */
    private final boolean isAutoVariant;
    /** Only the snippet placements last applied to the document */
    private Collection<SnippetPlacementHandler.SnippetPlaceResult> appliedSnippets;
    /**
     * Maps external id (box uid) to ACTUAL elements below level 1; the root and pages are never
     * added by createActualAssetElementsMap. New elements join through the LayoutSupport create
     * methods, which receive the map, and through createAssetElementForNextTextBox. Lookups skip
     * deleted entries.
     */
    private final Map<String, AssetElement> actualElementsMap = new HashMap<String, AssetElement>();

    private LayoutAssetElementStructure(PageBasedDocument document, AssetRef assetRef)
    {
        layoutApplication = document.getLayoutApplication();
        this.document = document;
        this.assetRef = assetRef;
        this.asset = assetRef.getAsset();
        this.es = new AssetElementStruct(asset);
        // Every actual element starts as not found; each later phase marks what the document still
        // holds, and deleteUnusedActualElements removes the rest.
        for (AssetElement element : asset.struct().getAssetElementIter(AssetTyping.AssetRelType.ACTUAL)) {
            element.setFound(false);
        }
        // The root is marked found up front so it can never be deleted; it is null when the asset
        // has no actual structure yet.
        AssetElement rootAssetElement = es.getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
        if (rootAssetElement != null) {
            rootAssetElement.setFound(true);
        }
        // True only when the asset is an auto variant and at least one box of the document is a
        // master box; the scan stops at the first master box.
        boolean isAutoVariant = false;
        if (AssetUtil.isAutoVariant(assetRef.getAsset())) {
            for (LayoutElementBox box : document.getAllBoxes()) {
                if (box.isMasterBox()) {
                    isAutoVariant = true;
                    break;
                }
            }
        }
        this.isAutoVariant = isAutoVariant;
    }

    /**
     * Without applied snippets, layout-group elements that already exist are only updated; no new
     * ones are created.
     */
    public static void createAssetElements(PageBasedDocument document, AssetRef assetRef) 
        throws LayoutException, UserCancelledException {
        createAssetElements(document, assetRef, null);
    }
    public static void createAssetElements(PageBasedDocument document, AssetRef assetRef,
            Collection<SnippetPlacementHandler.SnippetPlaceResult> appliedSnippets) 
        throws LayoutException, UserCancelledException {
        LayoutAssetElementStructure instance = new LayoutAssetElementStructure(document, assetRef);
        // Must be set before doit, which reads it when creating the layout-group elements.
        instance.appliedSnippets = appliedSnippets;
        instance.doit();
    }


    /**
     * The order of phases matters. Pagearea elements must exist before boxes and groups look them
     * up through getActualAssetElementByUidEx, which fails on a missing uid. Groups must exist
     * before boxes look up their group parent. Deletion runs only after every phase has set its
     * found flags.
     */
    private void doit() throws LayoutException, UserCancelledException {
        createLevel1Elements();
        createActualAssetElementsMap();

        // Create all page area elements
        int sequenceIndex = 0;
        // Pages come in sequence order, so the running index pairs each page asset element with
        // the layout element at the same position in level1LayoutElements.
        for (AssetElement assetElement : es.getPagesIter(AssetTyping.AssetRelType.ACTUAL)) {
            LayoutElement pageLayoutElement = level1LayoutElements.get(sequenceIndex++);
            createAssetElementsForPageareaBoxes(pageLayoutElement, assetElement);
        }

        // Update layout-group elements
        for (AssetElement element : actualElementsMap.values()) {
            // Existing group elements are recomputed from the document's boxes; a group with no
            // boxes left stays not found and is deleted below.
            if ("layout-group".equals(element.getKind())) {
                if (!element.isDeleted() && !element.isFound()) {
                    updateAssetElementForLayoutGroup(element);
                }
            }
        }

        // Create all layout-group elements
        if (appliedSnippets != null) {
            // One snippet placement may yield several groups; a target index of -1 means the new
            // group gets no target link.
            for (SnippetPlacementHandler.SnippetPlaceResult snippetInfo : appliedSnippets) {
                for (Integer groupId : snippetInfo.groupIds) {
                    createAssetElementForLayoutGroup(groupId, snippetInfo.targetElementIndex);
                }
            }
        }

        // Update box elements
        sequenceIndex = 0;
        for (AssetElement pageAssetElement : es.getPagesIter(AssetTyping.AssetRelType.ACTUAL)) {
            LayoutElement pageLayoutElement = level1LayoutElements.get(sequenceIndex++);
            ArrayList<LayoutElementBox> boxes = pageLayoutElement.getChildBoxesRecursive(false);
            for (LayoutElementBox box : boxes) {
                if (!box.isDeleted()) {
                    // True only for the first box of a text chain that has a placeholder group
                    // key; it throws when the boxes of a chain belong to different groups.
                    boolean isPlaceholderBox = checkForPlaceholderBoxes(box);
		    // Multi-state objects never count as holding a placed asset, so no relation lookup is
		    // made for them.
		    boolean hasPlacedAsset = !box.isMultiStateObject() && box.hasPlacedAsset();
		    ChildAssetElementRel childElemRel = null;
		    if (hasPlacedAsset) {
			// try with asset-element relation index (normal case)
			childElemRel = IterableFj.first(LayoutUtil.getActualChildElementRelsByBox(assetRef, box, 
											 0));
                    	// try with asset index (case for locked boxes)
                    	if (childElemRel == null) {
                        	childElemRel = IterableFj.first(LayoutUtil.getActualChildElementRelsByBox(assetRef, box, -2));
			}
			// A missing relation is only logged: the element is still created, and
			// createAssetElementForBox skips the relation update when it gets null.
			if (childElemRel == null) {
			    logger.warning("actual childElementRel not found for box " + box);
			}
		    }
		    // Boxes that are neither placeholders nor hold a placed asset get no asset element, so
		    // any old element for them stays not found and is deleted.
		    boolean mustCreateElement = isPlaceholderBox || hasPlacedAsset;
                    if (mustCreateElement) {
                        createAssetElementForBox(pageLayoutElement, pageAssetElement, box, childElemRel, isPlaceholderBox);
                    }
                }
            }
        }
        // Deletion must come first, because the pointer fix looks for the deleted flag on the
        // elements a link points to.
        deleteUnusedActualElements();
        fixNextAndPrevPointers();

        // Working state is dropped and the struct cache invalidated because the element tree was
        // changed in place.
        level1LayoutElements.clear();
        actualElementsMap.clear();
        asset.invalidateElementStructCache();
    }

    /**
     * Works only on the map, which after deleteUnusedActualElements holds found, non-deleted
     * entries; a link into a deleted element is cut on whichever side is still live.
     */
    private void fixNextAndPrevPointers() {
        // Final check: clear next and prev pointers of the found asset elements
        // that point to deleted asset elements
        for (AssetElement assetElement : actualElementsMap.values()) {
            if (assetElement.isFound() && !assetElement.isDeleted()) {

                Integer nextIdxO = assetElement.getNextIdxO();
                if (nextIdxO != null) {
                    // A next pointer into a deleted element is cleared on this element itself.
                    AssetElement nextAssetElement = asset.struct().getAssetElementByIndex(AssetTyping.AssetRelType.ACTUAL, nextIdxO); 
                    if (nextAssetElement != null && nextAssetElement.isDeleted()) {
                        es.setNextElement(assetElement, null);
                    }
                }

                Integer prevIdxO = assetElement.getPrevIdxO();
                if (prevIdxO != null) {
                    AssetElement prevAssetElement = asset.struct().getAssetElementByIndex(AssetTyping.AssetRelType.ACTUAL, prevIdxO); 
                    if (prevAssetElement != null && prevAssetElement.isDeleted()) {
                        // A deleted predecessor's next pointer is cleared only when it still
                        // points back at this element and the predecessor is not the element
                        // itself.
                        if (!prevIdxO.equals(assetElement.getIdxO()) && prevAssetElement.getNextIdx() == assetElement.getIdx()) {
                            es.setNextElement(prevAssetElement, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Two passes: the first removes each element that is still not found, together with its
     * subtree; the second drops every removed or not-found element from actualElementsMap by its
     * external id.
     */
    private void deleteUnusedActualElements() {
        // Delete unused elements
        for (AssetElement assetElement : asset.struct().getAssetElementIter(AssetTyping.AssetRelType.ACTUAL)) {
            // The isDeleted check skips elements already removed, for instance as children of an
            // earlier subtree.
            if (!assetElement.isFound() && !assetElement.isDeleted()) {
                removeElement(assetElement);
            }
        }

        // Remove from actualElementsMap any deleted entry or any not found entry
        for (AssetElement assetElement : asset.struct().getAssetElementIter(AssetTyping.AssetRelType.ACTUAL)) {
            if (!assetElement.isFound() || assetElement.isDeleted()) {
                actualElementsMap.remove(assetElement.getIdExtern());
            }
        }
    }

    /**
     * Removes an asset element including all its children from an asset storage
     */
    private void removeElement(AssetElement assetElement) {
        // The log pass only runs at INFO level, so the recursive walk over children is not
        // repeated otherwise.
        if (logger.isLoggable(Level.INFO)) {
            for (AssetElement childElement : es.getChildElementsRecursiveIter(assetElement)) {
                logger.info("deleted asset element: index " + childElement.getIdx() + ", external-id " + childElement.getIdExtern());
            }
            logger.info("deleted asset element: index " + assetElement.getIdx() + ", external-id " + assetElement.getIdExtern());
        }
        // Relations and storage items of all descendants are removed before those of the element,
        // and only then is the whole tree deleted.
        for (AssetElement childElement : es.getChildElementsRecursiveIter(assetElement)) {
            removeElementRelsAndStorages(childElement);
        }
        removeElementRelsAndStorages(assetElement);
        es.deleteElementTree(assetElement);
    }

    private void removeElementRelsAndStorages(AssetElement assetElement) {
        // Clears parent relations, child relations and storage items of one element; the element
        // tree itself is left unchanged.
        assetElement.struct().getParentAssetElementRelIter().removeAll();
        assetElement.struct().getChildAssetElementRelIter().removeAll();
        assetElement.struct().getStorageItemIter().removeAll();
    }

    private AssetElement getActualAssetElementByUid(String uid) {
        // Returns null both for an unknown uid and for a deleted entry, so callers treat a uid
        // reused from a deleted element as new.
        AssetElement element = actualElementsMap.get(uid);
        // new objects may have the same uid as deleted objects
        if (element != null && !element.isDeleted()) { 
            return element;
        }
        return null;
    }

    private AssetElement getActualAssetElementByUidEx(String uid) {
        AssetElement element = getActualAssetElementByUid(uid);
        // For callers whose parent element must already exist, such as pagearea parents built
        // earlier in doit; Check.notNull fails otherwise.
        Check.notNull(element, "actual asset element with external_id {0} not found", uid);
        return element;
    }

    /**
     * Creates the next asset element of the 1st level to the document tree.
     */
    private AssetElement createNextLevel1AssetElement() {
        // The counter gives the next sequence index; createOrGetPage reuses an existing page at
        // that index, and marking it found keeps it from being deleted.
        AssetElement page = es.createOrGetPage(countLevel1Elements++, AssetTyping.AssetRelType.ACTUAL);
        page.setFound(true);
        es.getRootAssetElement(AssetTyping.AssetRelType.ACTUAL).setFound(true);
        return page;
    }

    /**
     * Can result in a creation of a frame for asset
     */
    private void createLevel1Elements() throws LayoutException, UserCancelledException {
        // Frame assets get one level-1 element per frame; all other assets get one per document
        // page.
        if (LayoutSupport.isFrameAsset(assetRef)) {
            // IMPORTANT: createLevel1ElementsForFrameAsset() can execute layout application transformations 
            createLevel1ElementsForFrameAsset();
        } else {
            createPageAssetElements();
        }
        // Clears the last page's next pointer so the page chain ends at the last level-1 element;
        // for example, if the document shrank from 5 pages to 3, the page at index 2 no longer
        // points to index 3, and the pages at indexes 3 and 4 stay not found and are deleted.
        if (countLevel1Elements > 0) {
            AssetElement lastPage = es.getPage(countLevel1Elements - 1, AssetTyping.AssetRelType.ACTUAL);
            assert (lastPage != null) : "last page with sequenceIndex=" + (countLevel1Elements - 1) + " not found";
            es.setNextElement(lastPage, null);
        }
        // Requires level1LayoutElements to be filled by either branch above.
        finishLevel1AssetElements();
    }

    /**
     * Runs two passes over the spreads. The first pass repairs the frames of this asset on each
     * spread that has boxes: it creates a missing frame, deletes surplus or mismatched ones and
     * reparents boxes, creating one level-1 asset element per spread. After the document changes
     * are executed, the second pass finds the single remaining frame per spread and appends it to
     * level1LayoutElements in the same spread order, so list indexes match the asset element
     * sequence. It throws when no spread yielded an element.
     */
    private void createLevel1ElementsForFrameAsset() throws LayoutException, UserCancelledException {
        /*
         * There is a (rare) case that the document does not contain any frame for this asset.
         * In this case a new frame is created (with the asset bounding box as default).
         */
        // Frames must be adjusted if the asset has a newer version but no parent asset rels yet.
        boolean mustAdjustFrames = asset.getVersion() > 1 && 
                !asset.struct().getParentAssetRelIter(AssetTyping.AssetRelType.ACTUAL).exists(); 

        // Collect and update the layout frames
        ArrayList<LayoutElementSpread> spreads = new ArrayList<LayoutElementSpread>();
        document.getElementsByType(LayoutElementSpread.TYPE, spreads);

        for (LayoutElementSpread spread : spreads) {
            ArrayList<LayoutElementPage> pages = spread.getChildElements(LayoutElementPage.TYPE);
            // We must remove any box whose parent box is bound to another asset
            ArrayList<LayoutElementBox> boxes = spread.getBoxes();
            for (Iterator<LayoutElementBox> iter = boxes.iterator(); iter.hasNext();) {
                LayoutElementBox box = iter.next();
                LayoutElement parentElement = box.getParentElement();
                if (parentElement instanceof LayoutElementBox &&
                        !parentElement.getSlug().isNull() && parentElement.getSlug().getAssetID() != asset.getId()) {
                    iter.remove();
                }
            }
            // A spread without relevant boxes gets neither a frame nor a level-1 element.
            if (boxes.isEmpty()) {
                continue;
            }
            ArrayList<LayoutElementBox> frames = new ArrayList<LayoutElementBox>();
            // Collects the frames on these pages that are bound to this asset's id.
            LayoutDocument.findSubFrames(pages, asset.getId(), frames);

            if (frames.isEmpty()) {
                // No frame found: create a new one around the boxes
                AssetElement assetElement = createNextLevel1AssetElement();
                BoundingBox boundingBox = LayoutElement.getBoundingBox(boxes);
                createFrameForAsset(assetRef, null, assetElement, document, boundingBox, true);
                continue;
            }

            // From here on boxes holds only the non-frame boxes.
            boxes.removeAll(frames);
            if (boxes.isEmpty()) {
                // Only frames anyway: simply remove them
                for (LayoutElementBox frame : frames) {
                    frame.delete();
                }
                continue;
            }

            // Calculate bounding box here: if there is a problem with the (single) frame
            // we simply replace it with a new one and must have a good default value
            BoundingBox boundingBox = LayoutElement.getBoundingBox(boxes);
			
            if (mustAdjustFrames) {
                // Remove any frame not matching the asset bounding box.
                for (Iterator<LayoutElementBox> iter = frames.iterator(); iter.hasNext();) {
                    LayoutElementBox frame = iter.next();
                    // A frame is dropped when it lies on a different page than the bounding box's
                    // reference page or its bounds differ from the computed bounding box under the
                    // given tolerance.
                    if (!frame.getPageUid().equals(boundingBox.getReferencePage().getUid()) || 
                            !frame.getBounds().isEqual(boundingBox, 1000)) {
                        frame.delete();
                        iter.remove();
                    }
                }
            }
            if (frames.size() > 1) {
                // Handle the problem with more than 1 frame: keep only the first one
                for (Iterator<LayoutElementBox> iter = frames.listIterator(1); iter.hasNext();) {
                    LayoutElementBox frame = iter.next();
                    frame.delete();
                    iter.remove();
                }
            }
            
            // Created after pruning; both the kept-frame path and the new-frame path below link to
            // this element.
            AssetElement assetElement = createNextLevel1AssetElement();
            if (frames.size() == 1) {
                LayoutElementBox frame = frames.get(0);
                

                // Ensure the frame is associated with the asset element (not only with the asset)
                int frameElementIndex = frame.getSlug().getActualAssetElementIndex();
                if (frameElementIndex != assetElement.getIdx()) {
                    frame.setActualAssetElementIndex(assetElement.getIdx());
                }

                // If frame already exists make all found boxes direct children of the frame
                for (LayoutElementBox box : boxes) {
                    // setParentUidIfPossible is applied to each remaining box, so they hang
                    // directly under the kept frame.
                    box.setParentUidIfPossible(frame.getUid());
                }
                continue;
            }
            // no frame left: create a new one
            createFrameForAsset(assetRef, null, assetElement, document, boundingBox, true);

            for (LayoutElementBox box : boxes) {
                // The parent is cleared here; the second pass reparents these boxes to the new
                // frame once the document changes have run.
                box.setParentUidIfPossible(null); 
            }
        }
        if (countLevel1Elements == 0) {
            throw new LayoutException("DocumentValidator.document-without-boxes", 
                    "document contains no boxes");
        }
        // Executing the changes lets the second pass see the created and deleted frames;
        // checkCancelled may throw UserCancelledException.
        layoutApplication.executeDocumentChanges(document);
        layoutApplication.checkCancelled();

        // Collect and sort the spread frames
        for (LayoutElementSpread spread : spreads) {
            ArrayList<LayoutElementPage> pages = spread.getChildElements(LayoutElementPage.TYPE);

            // We must remove any box whose parent box is bound to another asset
            ArrayList<LayoutElementBox> boxes = spread.getBoxes();
            for (Iterator<LayoutElementBox> iter = boxes.iterator(); iter.hasNext();) {
                LayoutElementBox box = iter.next();
                LayoutElement parentElement = box.getParentElement();
                if (parentElement instanceof LayoutElementBox &&
                        !parentElement.getSlug().isNull() && parentElement.getSlug().getAssetID() != asset.getId()) {
                    iter.remove();
                }
            }
            if (boxes.size() > 0) {
                ArrayList<LayoutElementBox> frames = new ArrayList<LayoutElementBox>();
                LayoutDocument.findSubFrames(pages, asset.getId(), frames);
                // The first pass leaves exactly one frame per spread that has boxes, so any other
                // count fails here.
                Check.isTrue(frames.size() == 1, "internal error: size of frames ({0}) is wrong (must be 1): assetId={1}, spread={2}",
                    frames.size(), asset.getId(), spread.getUid());
                LayoutElementBox frame = frames.get(0);
                boxes.remove(frame);
                
                for (LayoutElementBox box : boxes) {
                    box.setParentUidIfPossible(frame.getUid());
                }
                // Frames are appended in spread order, the same order in which the first pass
                // created the level-1 asset elements.
                level1LayoutElements.add(frame);
            }
        }
        layoutApplication.executeDocumentChanges(document);
        layoutApplication.checkCancelled();
    }

    /**
     * Creates a plain box on the bounding box's reference page, applies the application's frame
     * attributes and turns it into an asset frame linked to the given target and actual elements;
     * a null element is logged as index -1.
     */
    private LayoutElementBox createFrameForAsset(AssetRef assetRef, AssetElement targetAssetElement, 
            AssetElement actualAssetElement, PageBasedDocument document, BoundingBox boundingBox, boolean geometryLock) {
        LayoutElementPage page = boundingBox.getReferencePage();
        if (logger.isLoggable(Level.INFO)) {
            int targetIndex = ((targetAssetElement == null) ? -1 : targetAssetElement.getIdx());
            int actualIndex = ((actualAssetElement == null) ? -1 : actualAssetElement.getIdx());
            logger.info("create frame for asset: asset=" + assetRef + ", targetAssetElement=" + targetIndex + 
                    ", actualAssetElement=" + actualIndex + ", pageElement=" + page + ", boundingBox=" + boundingBox + ", geometryLock=" + geometryLock);
        }
        LayoutElementBox frame = document.createBoxElement(page, boundingBox, "none");
        layoutApplication.setFrameAttributes(frame, assetRef);
        frame.changeToAssetFrame(assetRef, targetAssetElement, actualAssetElement, geometryLock);
        return frame;
    }

    /**
     * Per-spread data for finishLevel1AssetElements; firstPageType holds the first page type other
     * than "none" found on the spread, and stays null when every page is "none".
     */
    private static final class SpreadInfo {
        public int pageCount;
        public String firstPageType;
    }

    /**
     * One page asset element per document page, in document order; an empty document raises
     * IllegalStateException.
     */
    private void createPageAssetElements() {
        // Get the pages
        document.getPages(level1LayoutElements);

        int nPages = level1LayoutElements.size();
        if (nPages == 0) {
            throw new IllegalStateException("document contains no pages");
        }
        for (int i = 0; i < nPages; ++i) {
            createNextLevel1AssetElement();
        }
    }

    /**
     * Finishes the creation of all (already created) asset elements of level 1.
     */
    private void finishLevel1AssetElements() {
        int nPages = es.getPageCount(AssetTyping.AssetRelType.ACTUAL);
        assert (nPages == level1LayoutElements.size()) : 
            "number of assetElements of level 1 does not fit number of layoutElements: " + nPages + " != " + level1LayoutElements.size();

        List<AssetElement> targetAssetElements = es.getPages(AssetTyping.AssetRelType.TARGET);

        LayoutElement layoutElement = level1LayoutElements.get(0);
        AssetElement rootAssetElement = es.getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
        rootAssetElement.setWidthMm(layoutElement.getWidthMm());
        rootAssetElement.setHeightMm(layoutElement.getHeightMm());
        
        boolean supportsSpreads = document.getLayoutApplication().isSpreadSupported();
        Map<String, SpreadInfo> spreadInfoMap = new HashMap<String, SpreadInfo>();
        if (supportsSpreads) {
            // First gather information about the spreads
            for (LayoutElement el : level1LayoutElements) {
                // Stops at the first element that is not a page, so for frame assets the map stays
                // empty and the spread attributes below are skipped.
                if (!(el instanceof LayoutElementPage)) {
                    // only process pages
                    break;
                }
                LayoutElementPage layoutPage = (LayoutElementPage) el;
                String spreadUid = layoutPage.getSpreadUid();
                SpreadInfo spreadInfo = spreadInfoMap.get(spreadUid);
                if (spreadInfo == null) {
                    spreadInfo = new SpreadInfo();
                    spreadInfoMap.put(spreadUid, spreadInfo);
                }
                spreadInfo.pageCount++;
                if (spreadInfo.firstPageType == null) {
                    String pageType = layoutPage.getDoubleSidedPageType(); 
                    if (!"none".equals(pageType)) {
                        spreadInfo.firstPageType = pageType;
                    }
                }
            }
        }
        
        int sequenceIndex = 0;
        SpreadInfo currentSpreadInfo = null;
        String lastPageType = null;
        for (AssetElement assetElement : es.getPagesIter(AssetTyping.AssetRelType.ACTUAL)) {
            layoutElement = level1LayoutElements.get(sequenceIndex);
            assetElement.setWidthMm(layoutElement.getWidthMm());
            assetElement.setHeightMm(layoutElement.getHeightMm());
            assetElement.setIdExtern(layoutElement.getUid());
            assetElement.setLayoutName(layoutElement.getLayoutName());
            int paging = layoutElement.getPaging();
            if (paging != -1) {
                assetElement.setPaging(paging);
            }
            // Linking happens only when the target has at least sequenceIndex + 1 pages.
            if (targetAssetElements.size() > sequenceIndex) {
                assetElement.setTargetIdx(targetAssetElements.get(sequenceIndex).getIdx());
            }

            if (!spreadInfoMap.isEmpty()) {
                LayoutElementPage layoutPage = (LayoutElementPage) layoutElement;
                String spreadUid = layoutPage.getSpreadUid();
                SpreadInfo spreadInfo = spreadInfoMap.get(spreadUid);
                // Identity comparison with the previous page's SpreadInfo detects the first page
                // of each spread.
                boolean isNewSpread = (currentSpreadInfo != spreadInfo);
                currentSpreadInfo = spreadInfo;
                boolean isDoubleSided = (spreadInfo.firstPageType != null);
                String pageType = null;
                if (isDoubleSided) {
                    pageType = layoutPage.getDoubleSidedPageType();
                    if ("none".equals(pageType)) {
                        // A "none" page inherits a type: on the first page of a spread it takes
                        // the spread's first type, otherwise the previous page's. For example,
                        // with a spread of types ["none", "right"], firstPageType is "right", so
                        // the first page becomes "right" and the second stays "right"; a spread
                        // whose pages are all "none" is single-sided and gets a null type.
                        pageType = (isNewSpread ? spreadInfo.firstPageType : lastPageType);
                    }
                }
                lastPageType = pageType;
                assetElement.setSpreadUid(spreadUid);
                assetElement.setDoublesided(isDoubleSided);
                assetElement.setPageType(pageType);
            }
            sequenceIndex++;
        }
    }

    /**
     * Registers every actual element below level 1 that has an external id; the root and pages,
     * whose parent is null or the root, are excluded. With duplicate external ids, the element
     * iterated last wins.
     */
    private void createActualAssetElementsMap() {
        AssetElement rootAssetElement = es.getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
        assert (rootAssetElement != null) : "no root element";

        for (AssetElement assetElement : assetRef.getAsset().struct().getAssetElementIter(AssetTyping.AssetRelType.ACTUAL)) {
            AssetElement parentElement = es.getParent(assetElement);
            if (parentElement != null && parentElement != rootAssetElement) {
                String externalId = assetElement.getIdExtern();
                if (externalId != null) {
                    actualElementsMap.put(externalId, assetElement);
                }
            }
        }
    }

    /**
     * Creates the pagearea elements of one level-1 element so that each parent pagearea comes
     * before its nested pageareas. Each pass over the list handles every box whose parent pagearea
     * is absent or already done, and passes repeat until every pagearea is done. Example: for [C
     * under B, B under A, A], pass 1 does A, pass 2 does B and pass 3 does C.
     */
    private void createAssetElementsForPageareaBoxes(LayoutElement level1LayoutElement, AssetElement level1AssetElement) {
        ArrayList<LayoutElementBox> boxes = level1LayoutElement.getChildBoxesRecursive(false);
        ArrayList<LayoutElementBox> pageareaBoxes = new ArrayList<LayoutElementBox>();
        for (LayoutElementBox box : boxes) {
            if (!box.isDeleted()) {
                if (box.isPageareaBox()) {
                    pageareaBoxes.add(box);
                }
            }
        }
        Set<String> doneUids = new HashSet<String>();
        while (doneUids.size() != pageareaBoxes.size()) {
            for (LayoutElementBox box : pageareaBoxes) {
                String uid = box.getUid();
                if (!doneUids.contains(uid)) {
                    LayoutElementBox parentPagearea = box.getParentPageareaBox();
                    if (parentPagearea == null || doneUids.contains(parentPagearea.getUid())) {
                        doneUids.add(uid);
                        createAssetElementForPageareaBox(level1LayoutElement, level1AssetElement, box, parentPagearea);
                    }
                }
            }
        }
    }

    private void createAssetElementForPageareaBox(LayoutElement level1LayoutElement, AssetElement level1AssetElement, 
            LayoutElementBox box, LayoutElementBox parentPagearea) {
        // A pagearea with a file link directly placed in it is rejected with a user error naming
        // its label, uid, paging and file name.
        if (box.getFileLink() != null) {
            String localizedMessage = layoutApplication.getSession().getLocalizedString("error-pagearea-with-direct-placement", // param-1: pagearea label 
                    box.getLabel(), // param-2: pagearea UID 
                    box.getUid(), // param-3: paging
                    box.getPageElement().getPaging(),// param-4: file name of the placed asset
                    getFileName(box.getFileLink().getUri()));
            // Fall-back just in case: the code above can normally be used
            if (localizedMessage == null) {
                localizedMessage = "Pagearea " + box.getLabel() + " (box " + box.getUid() + ") on page " + 
                        box.getPageElement().getPaging() + " has a direct asset placement: \"" + 
                        getFileName(box.getFileLink().getUri()) + "\". That placement must be removed. " +
                                "Otherwise the layout cannot be saved."; 
            }
            throw new UserErrorException(localizedMessage, null);
        }
        AssetElement parentAssetElement;
        // A nested pagearea hangs under its parent pagearea's element, which is guaranteed to
        // exist by the parent-first order; a top-level pagearea hangs under the level-1 element.
        if (parentPagearea != null) {
            parentAssetElement = getActualAssetElementByUidEx(parentPagearea.getUidEx());
        } else {
            parentAssetElement = level1AssetElement;            
        }
        AssetElement assetElement = LayoutSupport.createPageareaAssetElement(es, box.getUidEx(), parentAssetElement, actualElementsMap);
        // Coordinates are taken relative to the parent pagearea box, or else to the level-1 layout
        // element.
        setBoxAssetElementAttributes(assetElement, box, 
                (parentPagearea != null ? parentPagearea : level1LayoutElement), parentAssetElement, false);
        assetElement.setFound(true);
    }

    private static String getFileName(String uri) {
        // Text after the last '/', or the whole string when there is none; for example,
        // "a/b/c.pdf" yields "c.pdf".
        return uri.substring(uri.lastIndexOf('/')+1);
    }

    /**
     * Updates the given layout-group asset element.
     */
    private void updateAssetElementForLayoutGroup(AssetElement groupAssetElement) {
        // The group id is parsed back from the element's external id.
        int groupId = LayoutSupport.getGroupIdFromExternalIdEx(groupAssetElement.getIdExtern());
        createOrUpdateAssetElementForLayoutGroup(groupAssetElement, groupId);
    }

    private void createAssetElementForLayoutGroup(int groupId, int targetElementIndex) {
        AssetElement groupAssetElement = createOrUpdateAssetElementForLayoutGroup(null, groupId);
        // For a group with no boxes, the create call returns null and nothing is linked; otherwise
        // the element takes the target index and the version of that TARGET element.
        if (groupAssetElement != null && targetElementIndex != -1) {
            groupAssetElement.setTargetIdx(targetElementIndex);
            AssetElement targetAssetElement = es.getAssetElementByIndexEx(AssetTyping.AssetRelType.TARGET, targetElementIndex);
            groupAssetElement.setVersion(targetAssetElement.getVersion(1));
        }
    }

    /**
     * Gathers the group's boxes, sorted by page index and then uid, and keeps those of the spread
     * holding most of them. It then places the element under the parent of the first box and
     * stores the group's bounding box in that parent's coordinates. When called with null it
     * creates a new element; otherwise it updates the given one. With no boxes, an existing
     * element is marked not found so it is deleted later, and null stays null.
     */
    private AssetElement createOrUpdateAssetElementForLayoutGroup(AssetElement groupAssetElement, int groupId) {
        TreeSet<LayoutElementBox> boxes = new TreeSet<LayoutElementBox>(new Comparator<LayoutElementBox>() {
            @Override
            public int compare(LayoutElementBox box1, LayoutElementBox box2) {
                int result = box1.getPageIndex() - box2.getPageIndex();
                if (result != 0) {
                    return result;
                }
                return box1.getUid().compareTo(box2.getUid());
            }
        });
        document.getBoxesByGroupId(groupId, boxes);

        if (boxes.isEmpty()) {
            // no boxes => mark the group element as not found but keep it
            if (groupAssetElement != null) {
                groupAssetElement.setFound(false);
            }
            return groupAssetElement;
        } 
        List<LayoutElementBox> spreadBoxes = getBoxesOfMainSpread(boxes);
        LayoutElementBox firstBox = spreadBoxes.get(0);

        BoundingBox boundingBox = LayoutElement.getBoundingBox(spreadBoxes);
        // The bounding box must be anchored on the first box's page, since the offsets below are
        // measured against that page.
        if (!firstBox.getPageUid().equals(boundingBox.getReferencePage().getUid())) {
            throw new IllegalStateException("Different reference pages: " + firstBox.getPageUid() + " != " + boundingBox.getReferencePage().getUid());
        }

        ElementPair parentElements = getParentElements(firstBox);

        if (groupAssetElement == null) {
            groupAssetElement = LayoutSupport.createLayoutGroupAssetElement(groupId, es, parentElements.assetElement, actualElementsMap);
        } else {
            LayoutSupport.updateLayoutGroupAssetElement(groupAssetElement, groupId, es, parentElements.assetElement, actualElementsMap);
        }
        groupAssetElement.setFound(true);

        // Adjust bounding box in the local coordinate of parent 
        if (parentElements.layoutElement instanceof LayoutElementBox) {
            LayoutElementBox parentBox = (LayoutElementBox) parentElements.layoutElement;
            double pageXOffsetParent = parentBox.getSpreadElement().getPageOffsetEx(parentBox.getPageElementEx());
            double pageXOffsetLayoutGroup = firstBox.getSpreadElement().getPageOffsetEx(firstBox.getPageElementEx());   
            // Converts the spread-wide position to the parent box's local x; for example, a group
            // at x 50 on a page with spread offset 600, whose parent box lies at x 100 on a page
            // with offset 0, gets x = 600 + 50 - (0 + 100) = 550.
            boundingBox.x = pageXOffsetLayoutGroup + boundingBox.x -
                    (pageXOffsetParent + parentBox.getBoundPageX());
            boundingBox.y -= parentBox.getBoundPageY();
        }

        groupAssetElement.setXoffsmm(boundingBox.getXmm());
        groupAssetElement.setYoffsmm(boundingBox.getYmm());
        groupAssetElement.setWidthMm(boundingBox.getWidthMm());
        groupAssetElement.setHeightMm(boundingBox.getHeightMm());
        return groupAssetElement;
    }

    /**
     * Returns all boxes belonging to the spread containing the maximum (and the majority) of all boxes.
     * One case of multiple spreads is if boxes of the group are moved on another spread 
     * (and force a segmentation).
     * @param boxes List of boxes sorted by page index (first box per page is the first box of the group)
     */
    public static List<LayoutElementBox> getBoxesOfMainSpread(Iterable<LayoutElementBox> boxes) {
        Map<String, List<LayoutElementBox>> boxesPerSpread = new HashMap<String, List<LayoutElementBox>>();
        List<LayoutElementBox> max = Collections.emptyList();
        for (LayoutElementBox box : boxes) {
            String spreadUid = box.getSpreadUid();
            List<LayoutElementBox> list = boxesPerSpread.get(spreadUid);
            if (list == null) {
                list = new ArrayList<LayoutElementBox>();
                boxesPerSpread.put(spreadUid, list);
            }
            list.add(box);
            if (max.size() < list.size()) {
                max = list;
            }
        }
        return max;
    }

    private boolean checkForPlaceholderBoxes(LayoutElementBox box) {
        // continue only with the first box of a chain
        if (box.getPreviousTextBoxUid() != null) {
            // don't continue here: box is not the first box in thread
            return false;
        } 
        // Every later chain box with a non-null key must equal this key; later boxes with null
        // keys are accepted, but a first box with a null key fails against any later non-null key.
        Object groupKey = box.getPlaceholderGroupKey();
        if (box.getNextTextBoxUid() != null) {
            for (LayoutElementBox nextBox = box.getNextTextBox(); nextBox != null; nextBox = nextBox.getNextTextBox()) {
                Object key = nextBox.getPlaceholderGroupKey();
                if (key != null) {
                    if (key.equals(groupKey)) {
                        // proper setting: all boxes in a chain belong to the same group
                    } else {
                        throw new LayoutRTException("layout-application-not-all-chained-boxes-in-same-group", 
                                "All boxes in a chain of text boxes must belong to the same group");
                    }
                }
            }
        }
        // Only the first box of a chain can be a placeholder box; later boxes get their elements
        // through the chain walk in createAssetElementForBox.
        return (groupKey != null);
    }

    /**
     * @param childElementRel may be null if the box does not contain any placed asset
     */
    private void createAssetElementForBox(LayoutElement level1LayoutElement, AssetElement level1AssetElement, 
            LayoutElementBox box, ChildAssetElementRel childElementRel, boolean isPlaceholderBox) {
        // Determine the parent asset element
        AssetElement parentAssetElement = null;
        int groupId = box.getGroupId();
        if (groupId != -1) {
            // Null when the group has no element or only a deleted one; the box then falls back to
            // a pagearea or page parent.
            parentAssetElement = getActualAssetElementByUid(LayoutSupport.createGroupExternalId(groupId));
            if (parentAssetElement != null) {
                // The page of the group element carries the page uid as its external id, which
                // locates the layout page used for the spread comparison.
                LayoutElementPage page = (LayoutElementPage) box.getDocument().getElementByUidEx(
                        (es.getPage(parentAssetElement)).getIdExtern());
                if (!page.getSpreadUid().equals(box.getSpreadUid())) {
                    // Group element must be kept on same spread
                    parentAssetElement = null;
                }
            }
        }
        LayoutElement parentLayoutElement = level1LayoutElement; // level 1 by default
        LayoutElementBox parentPageareaBox = box.getParentPageareaBox();
        if (parentPageareaBox != null) {
            parentLayoutElement = parentPageareaBox;
            // Pagearea boxes in placeholder groups are allowed.
            if (parentAssetElement == null) {
                // don't override the parent asset element already found for the group
                parentAssetElement = getActualAssetElementByUidEx(parentPageareaBox.getUidEx());
            }
        }
        if (parentAssetElement == null) {
            parentAssetElement = level1AssetElement;
        }

        // Created through LayoutSupport with the actualElementsMap, which also registers the
        // element there.
        AssetElement assetElement = LayoutSupport.createBoxAssetElement(es, box.getUidEx(), parentAssetElement, actualElementsMap);
        assetElement.setFound(true);
        setBoxAssetElementAttributes(assetElement, box, parentLayoutElement, parentAssetElement, isPlaceholderBox);

        if (box.getNextTextBoxUid() != null) {
            AssetElement previousAssetElement = assetElement;
            LayoutElementBox textBox = box.getNextTextBox();
            for (; textBox != null; textBox = textBox.getNextTextBox()) {
                // Each call returns the element of the box just processed, which becomes the
                // predecessor for the next box; every chain box inherits the first box's
                // placeholder flag.
                previousAssetElement = createAssetElementForNextTextBox(previousAssetElement, textBox, isPlaceholderBox);
            }
            // The chain ends at the last text box, so a link left over to an older successor is
            // cut.
            if (previousAssetElement.getNextIdx() != -1) {
                es.setNextElement(previousAssetElement, null);
            }
        }
        if (childElementRel != null) {
            LayoutUtil.setActualAssetElementRelAttributes(childElementRel, box);
            // Make sure the child rel parent index points to the correct element
            int parentElementIndex = assetElement.getIdx();
            // The relation is repointed when either its own parent index or, for frames, the
            // parent index stored in the slug differs from this element's index.
            if ((box.isFrame() && box.getSlug().getActualAssetElementRelParentIndex() != parentElementIndex) 
                    || childElementRel.getParentIdx() != parentElementIndex) {
                // The matching relation looked up with -2 (the locked-box case in doit) gets the
                // same parent index, when one exists.
                ChildAssetElementRel checkedoutChildElementRel = AssetUtil.getChildAssetElementRel(assetRef.getAsset(), 
                        childElementRel.getParentIdx(), childElementRel.getChildAsset(), 
                        -2, childElementRel.getChildIdx(), 
                        AssetTyping.AssetRelType.ACTUAL, childElementRel.getRelIdx());
                if (checkedoutChildElementRel != null) {
                    checkedoutChildElementRel.setParentIdx(parentElementIndex);
                }
                childElementRel.setParentIdx(parentElementIndex);
                // For frames the actual_asset_elementrel.parent_index in the slug must be correct as well.
                // NOTE: simply correct the index here, the document must be updated for the layout 
                // elements by higher level code. Here we cannot execute layout application transformations.
                if (box.isFrame() && box.getAssetID() != -1L) {
                    box.getSlugEx().setActualAssetElementRelParentIndex(parentElementIndex);
                }
            }
        }
    }

    /**
     * @return -1 if element is not found, ie not a level 1 element 
     */
    private int getLevel1SequenceIndexByUid(String uid) {
        for (int i = 0; i < level1LayoutElements.size(); ++i) {
            if (level1LayoutElements.get(i).getUid().equals(uid)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Pairs a parent layout element with its ACTUAL asset element, as returned by
     * getParentElements.
     */
    private static final class ElementPair {
        public final LayoutElement layoutElement;
        public final AssetElement assetElement;

        @SuppressWarnings("hiding")
        ElementPair(LayoutElement layoutElement, AssetElement assetElement) {
            this.layoutElement = layoutElement;
            this.assetElement = assetElement;
        }
    }

    /**
     * Returns the parent layout element (page, frame or pagearea box) and its asset element.
     */
    private ElementPair getParentElements(LayoutElementBox box) {
        LayoutElement parentLayoutElement = box.getParentPageareaBox();
        final AssetElement parentAssetElement;
        if (parentLayoutElement != null) {
            parentAssetElement = getActualAssetElementByUidEx(parentLayoutElement.getUidEx());
        } else {
            if (LayoutSupport.isFrameAsset(asset)) {
                // Must step up the frame tree here: box may not have a direct parent (because it is e.g. anchored)
                parentLayoutElement = box.getParentFrame(); 
                Check.notNull(parentLayoutElement, "parent frame not found for box {0}", box.getUid());
            } else {
                parentLayoutElement = box.getPageElementEx();
            }
            int sequenceIndex = getLevel1SequenceIndexByUid(parentLayoutElement.getUid());
            Check.isTrue(sequenceIndex != -1, "root layout element with uid {0} not found", parentLayoutElement.getUid());
            parentAssetElement = es.getPage(sequenceIndex, AssetTyping.AssetRelType.ACTUAL);
            assert (parentAssetElement != null);
        }

        return new ElementPair(parentLayoutElement, parentAssetElement);
    }

    /**
     * @return the actual asset element of the text box
     */
    private AssetElement createAssetElementForNextTextBox(AssetElement previousAssetElement, LayoutElementBox textBox, 
            boolean isPlaceholderBox) {
        ElementPair nextParents = getParentElements(textBox);
        AssetElement nextParentAssetElement = nextParents.assetElement;

        AssetElement nextAssetElement = getActualAssetElementByUid(textBox.getUidEx());
        if (nextAssetElement == null) {
            nextAssetElement = es.createNextElementInSequence(previousAssetElement);
            actualElementsMap.put(textBox.getUid(), nextAssetElement);
            if (logger.isLoggable(Level.INFO)) {
                logger.info("created new asset element (index " + nextAssetElement.getIdx() + 
                        ") for box " + textBox.getUid() + " (parent index " + nextParentAssetElement.getIdx() + ")");
            }
        } else if (nextAssetElement.isFound()) {
            // The box was already handled in this run, for example when it is reached a second
            // time through a chain.
            throw new IllegalStateException("assetElement with external_id " + textBox.getUid() + " is already used");
        } else {
            // we always require a specific position in the chain
            // no check in document tree: believe the layouter that previous box is before next
            if (es.getNextInSequence(previousAssetElement) != nextAssetElement ||
                    es.getPreviousInSequence(nextAssetElement) != previousAssetElement) {
                // Only an element that has a predecessor is detached before it is relinked after
                // the previous element.
                if (es.getPreviousInSequence(nextAssetElement) != null) {
                    es.detachFromSequence(nextAssetElement);
                }
                es.setNextElement(previousAssetElement, nextAssetElement);
                if (logger.isLoggable(Level.INFO)) {
                	logger.info("moved actual asset element (index " + nextAssetElement.getIdx() + 
                			") for box " + textBox.getUid() + " in element chain");
                }
            }
        }
        if (nextAssetElement.getParentIdx() != nextParentAssetElement.getIdx()) {
        	if (logger.isLoggable(Level.INFO)) {
                logger.info("moved actual asset element (index " + nextAssetElement.getIdx() + 
            			") for box " + textBox.getUid() + " from parent (index " + nextAssetElement.getParentIdx() + 
            			") to parent (index " + nextParentAssetElement.getIdx() + ")");
            }
            es.detachFromParent(nextAssetElement);
            es.addChild(nextParentAssetElement, nextAssetElement);
        }

        nextAssetElement.setFound(true);

        setBoxAssetElementAttributes(nextAssetElement, textBox, nextParents.layoutElement, nextParentAssetElement, isPlaceholderBox);

        return nextAssetElement;
    }

    /**
     * Stores the box bounds relative to its parent: offsets stay 0,0 for anchored boxes. A parent
     * box subtracts its spread-adjusted position and, when the parent element is a layout group,
     * also that group's offset. A group parent without a parent box subtracts the group offset
     * measured on the group's page, and any other box keeps its page position. It then copies the
     * box metadata, writes or removes the placeholder group XML and keeps a flat copy of the box
     * XML under xmldata.
     */
    private void setBoxAssetElementAttributes(AssetElement assetElement, LayoutElementBox box, 
            LayoutElement parentLayoutElement, AssetElement parentAssetElement, boolean isPlaceholderBox) {
        LayoutRectangle childBounds = new LayoutRectangle(0, 0, box.getBoundWidth(), box.getBoundHeight());
        if (!box.isAnchoredBox()) {
            if (parentLayoutElement instanceof LayoutElementBox) {
                LayoutElementBox parentBox = (LayoutElementBox) parentLayoutElement;
                // Take the spread offsets of both pages into account
                double pageXOffsetParent = parentBox.getSpreadElement().getPageOffsetEx(parentBox.getPageElementEx());
                double pageXOffsetBox = box.getSpreadElement().getPageOffsetEx(box.getPageElementEx());   
                // For example, a box at x 20 on a page with spread offset 600, under a parent box
                // at x 500 on a page with offset 0, gets x = 620 - 500 = 120.
                childBounds.x = pageXOffsetBox + box.getBoundPageX() - 
                        (pageXOffsetParent + parentBox.getBoundPageX());
                childBounds.y = box.getBoundPageY() - parentBox.getBoundPageY();
                // If the parent is a group adjust the coordinates
                if (parentAssetElement != null && parentAssetElement.getKind().equals("layout-group")) {
                    // Group offsets are held in mm, so they are converted to points before being
                    // subtracted.
                    childBounds.x -= Units.mm2point(parentAssetElement.getXoffsmm());
                    childBounds.y -= Units.mm2point(parentAssetElement.getYoffsmm());
                }
            } else if (parentAssetElement != null && parentAssetElement.getKind().equals("layout-group")) {
                AssetElement pageAssetElement = es.getPage(parentAssetElement);
                LayoutElementPage page = (LayoutElementPage) box.getDocument().getElementByUidEx(
                        pageAssetElement.getIdExtern());
                // The parent is a group: adjust the coordinates
                double pageXOffsetParent = page.getSpreadElement().getPageOffsetEx(page);
                double pageXOffsetBox = box.getSpreadElement().getPageOffsetEx(box.getPageElementEx());   
                childBounds.x = pageXOffsetBox + box.getBoundPageX() - 
                        (pageXOffsetParent + Units.mm2point(parentAssetElement.getXoffsmm()));
                childBounds.y = box.getBoundPageY() - Units.mm2point(parentAssetElement.getYoffsmm());
            } else {
                childBounds.x = box.getBoundPageX();
                childBounds.y = box.getBoundPageY();
            }
        }
        assetElement.setXoffsmm(childBounds.getXmm());
        assetElement.setYoffsmm(childBounds.getYmm());
        assetElement.setWidthMm(childBounds.getWidthMm());
        assetElement.setHeightMm(childBounds.getHeightMm());

        assetElement.setIdExtern(box.getUid());
        assetElement.setCanPlaceAttributes(box.canPlaceAttributes());
        assetElement.setCanPlaceContent(box.canPlaceContent());
        assetElement.setSorting(box.getZOrder());
        assetElement.setCategory(box.getContentType());
        String kind = (box.isPageareaBox() ? "pagearea" : "box");
        assetElement.setKind(kind);
        assetElement.setIsPlaceholder(isPlaceholderBox);

        if (isPlaceholderBox) {
            setPlaceholderAssetElementAttributes(assetElement, box);
        } else {
            // A box that is no longer a placeholder loses its stored group XML.
            AXml groupXml = assetElement.getPlaceholderGroupXml();
            if (groupXml != null) {
                AXml xmlData = groupXml.getParentNode();
                DXml.setTransactional(xmlData, true);
                // When the group node is the only child, the whole xmldata is marked deleted;
                // otherwise only the group node is removed and xmldata is marked modified.
                if (xmlData.countChildElements() <= 1) {
                    DXml.setDeleted(xmlData, true);
                } else {
                    groupXml.remove();
                    DXml.setModified(xmlData, true);
                }
                assetElement.setModified(true);
            }
        }

        // A flat copy of the box node, with its content node attached for non-pagearea boxes, is
        // stored under the name "box".
        AXml boxXml = box.xml().cloneMutableFlat();
        if (!box.isPageareaBox()) {
            LayoutElementBoxContent contentElement = box.getContentElement();
            if (contentElement != null) {
                boxXml.appendChild(contentElement.xml().cloneMutableFlat());
            }
        }
        boxXml.setNodeName("box");
        if (isAutoVariant) {
            // boxkey_masterbox is recorded only for auto variants and cleared otherwise.
            boxXml.setAttr("boxkey_masterbox", box.isMasterBox());
        } else {
            boxXml.setAttr("boxkey_masterbox", null); // just in case: don't store user's data at the root attributes level
        }
        removeNamespaces(boxXml);
        AXml xmlData = assetElement.getXmldata();
        if (xmlData == null) { 
            xmlData = assetElement.xml().create("xmldata");
            xmlData.appendChild(boxXml);
            DXml.setTransactional(xmlData, true);
            assetElement.setModified(true);
        } else {
            AXml oldBoxXml = xmlData.find("box");
            // Replaced only when the XML differs ignoring flags, so an unchanged box leaves the
            // element unmodified.
            if (oldBoxXml == null || !CXmlUtil.isEqualXmlIgnoringFlags(boxXml, oldBoxXml)) {
                if (oldBoxXml != null) {
                    oldBoxXml.replace(boxXml);
                } else {
                    xmlData.appendChild(boxXml);
                }
                DXml.setTransactional(xmlData, true);
                DXml.setModified(xmlData, true);
                assetElement.setModified(true);
            }
        }

        if (!isPlaceholderBox) {
            // A group node left in xmldata is removed for non-placeholder boxes as well.
            if (xmlData.find("group") != null) {
                xmlData.remove("group");
                assetElement.setModified(true);
            }
        }
        assetElement.setIsPagearea(box.isPageareaBox());
    }

    /**
     * Takes the group id and name from the first box of the chain, and uses the box's own group
     * slug unless it is null, in which case it falls back to the first box. The name is always
     * set, with empty strings stored as null. The group XML is written only for ACTUAL elements of
     * a real group (id not -1), using the same create-or-replace logic as the box XML.
     */
    private void setPlaceholderAssetElementAttributes(AssetElement placeholderAssetElement, LayoutElementBox box) {
        LayoutElementBox firstBox = box.getFirstTextBox();
        int groupId = firstBox.getGroupId();
        String groupName = firstBox.getGroupName();
        if (box.getGroupSlug().isNull()) {
            box = firstBox;
        }

        String name = box.getName();
        if (name != null && name.length() == 0) {
            name = null; // use NULL for empty strings
        }
        placeholderAssetElement.setName(name);

        if (placeholderAssetElement.getType() != AssetTyping.AssetRelType.ACTUAL || groupId == -1) {
            return;
        }

        // A deep copy of the slug XML, renamed "group" and tagged with group id, group name and,
        // for auto variants only, the master-box flag.
        AXml groupXml = box.getGroupSlug().getXml().cloneMutableDeep();
        groupXml.setNodeName("group");
        groupXml.setAttr("group-id", groupId);
        groupXml.setAttr("group-name", groupName);
        if (isAutoVariant) {
            groupXml.setAttr("master-box", box.isMasterBox());
        } else {
            groupXml.setAttr("master-box", null); // just in case: don't store user's data at the root attributes level
        }
        removeNamespaces(groupXml);

        AXml xmlData = placeholderAssetElement.getXmldata();
        if (xmlData == null) { 
            xmlData = placeholderAssetElement.xml().create("xmldata");
            xmlData.appendChild(groupXml);
            DXml.setTransactional(xmlData, true);
            placeholderAssetElement.setModified(true);
        } else {
            AXml oldGroupXml = xmlData.find("group");
            if (oldGroupXml == null || !CXmlUtil.isEqualXmlIgnoringFlags(groupXml, oldGroupXml)) {
                if (oldGroupXml != null) {
                    oldGroupXml.replace(groupXml);
                } else {
                    xmlData.appendChild(groupXml);
                }
                DXml.setTransactional(xmlData, true);
                DXml.setModified(xmlData, true);
                placeholderAssetElement.setModified(true);
            }
        }
    }

    /**
     * Strips attributes whose names contain ':' from the root node only. The names are collected
     * first and cleared afterwards with setAttr(name, null), so the attribute list is not modified
     * while it is being iterated.
     */
    private static void removeNamespaces(AXml xml) {
        List<String> toDelete = null;
        for (Node attr : xml.getAttributes()) {
            String name = attr.getNodeName();
            if (name.indexOf(':') >= 0) {
                if (toDelete == null) {
                    toDelete = new ArrayList<String>();
                }
                toDelete.add(name);
            }
        }
        if (toDelete != null) {
            for (String attrName : toDelete) {
                xml.setAttr(attrName, null);
            }
        }
    }

}
