package com.evtator.client.support.layout;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.asset.placement.AssetPlacementUtil;
import com.evtator.client.support.collection.CollectionAsset;
import com.evtator.client.support.exception.MessageException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layouteditor.model.Placement;
import com.evtator.client.support.transformation.AssetTransformation;
import com.evtator.client.support.transformation.AssetTransformationUtil;
import com.evtator.model.corpus.api.AssetElementStruct;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetRel;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.layout.PlacementMethod;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.util.Check;
import com.evtator.support.util.planning.PlanningUtilities;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.DXml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper class for layout functionality.
 */
public class LayoutSupport {

    private static final Logger logger = Logger.getLogger(LayoutSupport.class.getName());

    /** The "text" content type (for content dragging) */
    public static final String CONTENT_TYPE_TEXT = "text";

    /** The "pict" content type (for content dragging) */
    public static final String CONTENT_TYPE_IMAGE = "pict";

    /** The "none" content type (for a box without content) */
    public static final String CONTENT_TYPE_NONE = "none";

    public static final String ASSET_APPLICATION_INDESIGN = "indesign";

    public static final String ASSET_APPLICATION_XPRESS = "xpress";

    public static final String ASSET_APPLICATION_LAYOUT_EDITOR = "layout-editor";

    public static final String[] TEXT_MIMETYPES = new String[] {
            "text/plain",
            "application/rtf",
            "text/x-indesign-incopy",
            "application/x-incopy-interchange",
            "application/vnd.adobe.incopy-icml",
            "text/x-indesign-tagged",
            "text/xml",
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/msexcel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "text/x-xpress",
            };

    public static final String[] INDESIGN_DOCUMENT_MIMETYPES = new String[] {
            "application/vnd.adobe.indesign-idml-package", // idml
            "application/x-indesign-interchange", // indt
            "application/indesign", // indd
            };

    public static final String[] INCOPY_DOCUMENT_MIMETYPES = new String[] {
            "application/vnd.adobe.incopy-icml", // icml
            "application/x-incopy-interchange", // incx
            "text/x-indesign-incopy", // inca
            };

    public static final String[] XPRESS_DOCUMENT_MIMETYPES = new String[] {
            "application/quarkxpress",
    };

    public static final List<LayoutPreferences.StorageDef> DEFAULT_PLACEABLE_STORAGE_KEYS = Collections.unmodifiableList(Arrays.asList(
            // default placement priority of storage keys
            new LayoutPreferences.StorageDef("master"),
            new LayoutPreferences.StorageDef("opi"),
            new LayoutPreferences.StorageDef("eps"),
            new LayoutPreferences.StorageDef("pdf"),
            new LayoutPreferences.StorageDef("dummy")));

    /** used by syncTargetPlaceholderElementsFromActualElements */
    public static enum TargetPlaceholderOption {
        /** do not do anything */
        IGNORE,
        /** sync target placeholder elements from actual elements */
        SYNC,
        /** delete target placeholder elements */
        DELETE
        }

    private LayoutPreferences prefs;
    private Map<Long, CollectionAsset> collectionCache = new HashMap<Long, CollectionAsset>();

    public LayoutSupport(LayoutPreferences prefs) {
        if (prefs == null) {
            throw new NullPointerException("no preferences");
        }
        this.prefs = prefs;
    }

    public void dispose() {
        clearCacheVariables();
        collectionCache = null;
        prefs = null;
    }

    /**
     * Get asset placements for given asset using target asset and optional box
     * and filter for given validation policy.
     *
     * @param assetRef the placeable asset
     * @param targetAssetRef the document asset
     * @param targetBox null or the target box. If this is null the placements are not filtered by the policy.
     * @param prefs the LayoutPreferences for customization
     * @param policy the policy to filter the placements using {@link AssetPlacement#isApplicable(BoxInterface, AssetPlacement.ValidationPolicy)}.
     * @param result (out-parameter) collection of new {@link AssetPlacement}s.
     */
    public static void getAssetPlacements(AssetRef assetRef, final AssetRef targetAssetRef, final BoxInterface targetBox,
            LayoutPreferences prefs, AssetPlacement.ValidationPolicy policy, Collection<AssetPlacement> result) {
        List<AssetPlacement> foundPlacements = new ArrayList<AssetPlacement>();
        List<LayoutPreferences.StorageDef> placeableStorageKeys = prefs.getPlaceableStorageKeys();
        if (placeableStorageKeys == null) {
            placeableStorageKeys = DEFAULT_PLACEABLE_STORAGE_KEYS;
        }
        final Asset asset = assetRef.getAsset();
        boolean foundOpi = false;
        boolean foundMaster = false;
        final boolean isArticleOrPagearea = isFrameAsset(asset) && asset.struct().getStorageItem("master") != null;

        final Iterable<AssetTransformation> converters;
        if (targetBox != null) {
            converters = AssetTransformationUtil.getTransformationsByBox(assetRef.getAsset(), targetAssetRef.getAsset(), targetBox);
        } else {
            converters = AssetTransformationUtil.getTransformationsByUsageAndMimetypes(assetRef.getAsset(), targetAssetRef.getAsset(), "evtator:indesign-content-transformation", Arrays.asList(prefs.getTextMimetypes()));
        }

        // A group id other than -1 means the drop target is a layout-group box; only
        // transformations flagged for layout groups apply, and if any exist every other placement
        // kind is suppressed.
        if (targetBox != null && targetBox.getGroupId() != -1) { // handle dropping on a layout-group box
            boolean found = false;
            for (AssetTransformation converter : converters) {
                if (converter.isForLayoutGroup()) {
                    result.add(AssetPlacementUtil.createForTransformation(assetRef, converter));
                    found = true;
                }
            }
            if (found) {
                return; // no other placements
            }
        }
        // A box configured for configuration-asset placement that accepts attributes gets exactly
        // one attributes-only placement, and nothing else is offered.
        if (targetBox != null && prefs.isAllowPlacementOfAttributes()
                && PlacementMethod.configurationAssets == targetBox.getPlacementMethod()
                && targetBox.canPlaceAttributes()) {
            result.add(AssetPlacementUtil.createForAttributesOnly(assetRef));
            return; // no other placements
        }
        // A box bound to a specific transformation key accepts only the transformations returned
        // for that box, so storage placements are never offered.
        if (targetBox != null
                    && targetBox.getTransformationKey() != null) {
                for (AssetTransformation converter : converters) {
                    result.add(AssetPlacementUtil.createForTransformation(assetRef, converter));
                }
                return; // no other placements
        }
        // Storages come from the ACTUAL root element; an asset without one yields only
        // transformation or attribute placements below.
        AssetElement rootAssetElement = asset.struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
        if (rootAssetElement != null) {
            // The storage definitions are walked in priority order, and "opi" and "master" exclude
            // each other. Whichever of the two first produces placements sets its flag, and the
            // later one is then skipped.
            for (LayoutPreferences.StorageDef storageDef : placeableStorageKeys) {
                if ("opi".equals(storageDef.key)) {
                    // opi storage
                    if (!foundMaster && addAllStorages(storageDef.key, storageDef.mimetype, assetRef, rootAssetElement, foundPlacements)) {
                        foundOpi = true;
                    }
                } else if ("master".equals(storageDef.key)) {
                    // master storage
                    if (!foundOpi) {
                        boolean found = false;
                        // The document-mimetype master is handled specially: for an article or
                        // pagearea, one placement is made per child element (the frames), never
                        // for the root itself. If the master exists but the asset is not a frame
                        // asset, found stays true and the generic fallback below is skipped, so no
                        // master placement is added.
                        if (storageDef.mimetype == null || storageDef.mimetype.equals(prefs.getDocumentMimetype())) {
                            StorageItem storage = rootAssetElement.struct().getStorageItem("master", prefs.getDocumentMimetype());
                            if (storage != null) {
                                found = true;
                                if (isArticleOrPagearea) {
                                    for (AssetElement assetElement : rootAssetElement.struct().getChildSequenceIter()) {
                                        addPlacement(AssetPlacementUtil.createAssetPlacement(assetRef, assetElement, storage), foundPlacements);
                                        foundMaster = true;
                                    }
                                }
                            }
                        }
                        if (!found && addAllStorages(storageDef.key, storageDef.mimetype, assetRef, rootAssetElement, foundPlacements)) {
                            foundMaster = true;
                        }
                    }
                } else {
                    // other storages
                    addAllStorages(storageDef.key, storageDef.mimetype, assetRef, rootAssetElement, foundPlacements);
                }
            }
        }
        // Frame assets are placed through their master child elements only, so transformations and
        // attribute placements are offered only for other assets.
        if (!isArticleOrPagearea) {
            // new assets with converter(s):
            for (AssetTransformation converter : converters) {
                foundPlacements.add(AssetPlacementUtil.createForTransformation(assetRef, converter));
            }
            // A box that takes attributes but no content gets an attributes-only placement, unless
            // an XML master storage is already offered, which covers attributes as well.
            if (targetBox != null && prefs.isAllowPlacementOfAttributes() && targetBox.canPlaceAttributes()
                    && !targetBox.canPlaceContent()) {
                boolean haveXmlMaster = false;
                for (AssetPlacement placement : foundPlacements) {
                    if ("text/xml".equals(placement.getMimetype()) && placement.getStorage() != null
                            && "master".equals(placement.getStorage().getKey())) {
                        haveXmlMaster = true;
                        break;
                    }
                }
                if (!haveXmlMaster) {
                    foundPlacements.add(AssetPlacementUtil.createForAttributesOnly(assetRef));
                }
            }
        }
        if (foundPlacements.isEmpty()) {
            return;
        }
        // Without a target box there is no policy filtering. When at least one transformation
        // exists, raw XML, Word and Excel placements are dropped because they cannot be placed
        // without conversion.
        if (targetBox == null) {
            boolean haveTransformation = false;
            for (AssetPlacement placement : foundPlacements) {
                if (AssetPlacementUtil.isTransformation(placement)) {
                    haveTransformation = true;
                    break;
                }
            }
            for (AssetPlacement placement : foundPlacements) {
                // placements requiring a transformation (mimetype-dependent) are skipped if a transformation was found
                if (haveTransformation && !AssetPlacementUtil.isTransformation(placement) && isTransformationRequired(placement)) {
                    continue;
                }
                result.add(placement);
            }
            return;
        }

        // DEFAULT means try STRICT first and fall back to LAX only when STRICT leaves nothing. An
        // explicit STRICT or LAX is applied once, with no fallback.
        boolean defaultMode = policy == AssetPlacement.ValidationPolicy.DEFAULT;
        if (defaultMode) {
            policy = AssetPlacement.ValidationPolicy.STRICT;
        }
        List<AssetPlacement> applicablePlacements = new ArrayList<AssetPlacement>(foundPlacements.size());
        for (AssetPlacement placement : foundPlacements) {
            if (placement.isApplicable(targetBox, policy)) {
                applicablePlacements.add(placement);
            }
        }
        if (defaultMode && applicablePlacements.isEmpty()) {
            for (AssetPlacement placement : foundPlacements) {
                if (placement.isApplicable(targetBox, AssetPlacement.ValidationPolicy.LAX)) {
                    applicablePlacements.add(placement);
                }
            }
        }
        result.addAll(applicablePlacements);
    }

    private static boolean isTransformationRequired(AssetPlacement placement) {
        String mimetype = placement.getMimetype();
        return "text/xml".equals(mimetype)
                || isMicrosoftExcelMimetype(mimetype)
                || isMicrosoftWordMimetype(mimetype);
    }

    /** Adds given placement unless it duplicates an existing placement. */
    private static void addPlacement(AssetPlacement placement, Collection<AssetPlacement> result) {
        for (AssetPlacement existing : result) {
            if (existing.getClass() == placement.getClass()
                    && existing.getAssetRef() == placement.getAssetRef()
                    && existing.getAssetElement() == placement.getAssetElement()
                    && existing.getStorage() == placement.getStorage()) {
                return;
            }
        }
        result.add(placement);
    }

    /**
     * Returns false at once when the asset has no storage with this key at all, even if child
     * elements might. Otherwise it adds root-element storages first, then storages of the direct
     * children in sequence order. A null mimetype matches any mimetype. The result is true only if
     * at least one new placement was actually added.
     */
    private static boolean addAllStorages(String key, String mimetype, AssetRef assetRef, AssetElement rootAssetElement, Collection<AssetPlacement> result) {
        assert key != null;
        if (assetRef.getAsset().struct().getStorageItem(key) == null) {
            return false;
        }
        int orgSize = result.size();
        for (StorageItem storage : rootAssetElement.struct().getStorageItemIter(key)) {
            if (mimetype == null || mimetype.equals(storage.getMimetype())) {
                addPlacement(AssetPlacementUtil.createAssetPlacement(assetRef, rootAssetElement, storage), result);
            }
        }
        for (AssetElement assetElement : rootAssetElement.struct().getChildSequenceIter()) {
            for (StorageItem storage : assetElement.struct().getStorageItemIter(key)) {
                if (mimetype == null || mimetype.equals(storage.getMimetype())) {
                    addPlacement(AssetPlacementUtil.createAssetPlacement(assetRef, assetElement, storage), result);
                }
            }
        }
        return result.size() > orgSize;
    }

    /** @return true if given asset is pagearea asset */
    public static boolean isPagearea(AssetRef assetRef) {
        return isPagearea(assetRef.getAsset());
    }

    /** @return true if given asset is pagearea asset */
    public static boolean isPagearea(Asset asset) {
        return Asset.AssetType.PAGEAREA.hasMainType(asset.getType()) && isFrameAsset(asset);
    }

    /** @return true if given asset is article asset */
    public static boolean isArticle(AssetRef assetRef) {
        return isArticle(assetRef.getAsset());
    }

    /** @return true if given asset is article asset */
    public static boolean isArticle(Asset asset) {
        return Asset.AssetType.ARTICLE.hasMainType(asset.getType()) && isFrameAsset(asset);
    }

    /** @return true if given asset is frame asset or area asset */
    public static boolean isFrameAsset(AssetRef assetRef) {
        return isFrameAsset(assetRef.getAsset());
    }

    /** @return true if given asset is frame asset or area asset */
    public static boolean isFrameAsset(Asset asset) {
        String type = asset.getType();
        if (!Asset.AssetType.ARTICLE.hasMainType(type) && !Asset.AssetType.PAGEAREA.hasMainType(type)) {
            return false;
        }
        String application = asset.getActualApplication();
        if (!ASSET_APPLICATION_INDESIGN.equals(application) && !ASSET_APPLICATION_XPRESS.equals(application)
                && !ASSET_APPLICATION_LAYOUT_EDITOR.equals(application)) {
            return false;
        }
        // A frame asset must have at most one "master" storage, and that master must be an
        // InDesign or XPress document. An asset with no master at all still qualifies here.
        int countMaster = 0;
        for (StorageItem storage : asset.struct().getStorageItemIter()) {
            if ("master".equals(storage.getKey())) {
                if (++countMaster > 1) {
                    return false;
                }
                String mimetype = storage.getMimetype();
                if (!contains(INDESIGN_DOCUMENT_MIMETYPES, mimetype)
                        && !contains(XPRESS_DOCUMENT_MIMETYPES, mimetype)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** @return true if given asset is layout asset */
    public static boolean isLayoutAsset(AssetRef assetRef) {
        return isLayoutAsset(assetRef.getAsset());
    }

    /** @return true if given asset is layout asset */
    public static boolean isLayoutAsset(Asset asset) {
        return Asset.AssetType.LAYOUT.hasMainType(asset.getType());
    }

    /** @return true if given asset has an InDesign or XPress document as master storage */
    public static boolean isLayoutDocumentAsset(AssetRef assetRef) {
        return isLayoutDocumentAsset(assetRef.getAsset());
    }

    /** @return true if given asset has an InDesign or XPress document as master storage */
    public static boolean isLayoutDocumentAsset(Asset asset) {
        for (StorageItem storage : asset.struct().getStorageItemIter()) {
            if ("master".equals(storage.getKey())) {
                String mimetype = storage.getMimetype();
                if (contains(INDESIGN_DOCUMENT_MIMETYPES, mimetype)
                        || contains(XPRESS_DOCUMENT_MIMETYPES, mimetype)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isInDesignSnippet(AssetRef assetRef) {
        return isInDesignSnippet(assetRef.getAsset());
    }

    public static boolean isInDesignSnippet(Asset asset) {
        for (StorageItem storage : asset.struct().getStorageItemIter()) {
            if ("master".equals(storage.getKey())) {
                String mimetype = storage.getMimetype();
                if ("application/x-indesign-snippet".equals(mimetype) || "application/vnd.adobe.indesign-idms".equals(mimetype)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** @return true if given asset is a text asset */
    public static boolean isTextAsset(AssetRef assetRef) {
        return isTextAsset(assetRef.getAsset());
    }

    private static boolean contains(String[] arr, String value) {
        for (String element : arr) {
            if (element.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** @return true if given asset is a text asset */
    public static boolean isTextAsset(Asset asset) {
        for (StorageItem storage : asset.struct().getStorageItemIter()) {
            if ("master".equals(storage.getKey())) {
                String mimetype = storage.getMimetype();
                if (contains(TEXT_MIMETYPES, mimetype)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isTextMimetype(String mimetype) {
        return contains(TEXT_MIMETYPES, mimetype);
    }

    public static boolean isInDesignDocumentMimetype(String mimetype) {
        return contains(INDESIGN_DOCUMENT_MIMETYPES, mimetype);
    }

    public static boolean isInCopyDocumentMimetype(String mimetype) {
        return contains(INCOPY_DOCUMENT_MIMETYPES, mimetype);
    }

    public static boolean isXPressDocumentMimetype(String mimetype) {
        return contains(XPRESS_DOCUMENT_MIMETYPES, mimetype);
    }

    public static boolean isMicrosoftExcelMimetype(String mimetype) {
        return "application/msexcel".equals(mimetype)
                || "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(mimetype);
    }

    public static boolean isMicrosoftWordMimetype(String mimetype) {
        return "application/msword".equals(mimetype)
                || "application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(mimetype);
    }

    /**
     * Checks whether the dragged object is a valid asset for placement.
     * <ol>
     * <li>The asset must not be deleted or proposed for deletion.
     * <li>Asset storage state must be "online".
     * <li>It must not be a layout document asset (unless it's a frame asset).
     * <li>It must not be checked out inside the <code>documentAssetRef</code>.
     * <li>It must not be the <code>documentAssetRef</code> itself.
     * </ol>
     *
     * @param assetRef dragged asset ref to check
     * @param documentAssetRef current document asset ref (if any)
     * @return true if requested asset is a valid asset for placement in the document
     */
    public static boolean isValidAssetForPlacement(AssetRef assetRef, AssetRef documentAssetRef) {
        Asset dragAsset = assetRef.getAsset();
        AssetBase.AssetDeletionState deletion = dragAsset.getDeletion();
        if (deletion == AssetBase.AssetDeletionState.MARKED || deletion == AssetBase.AssetDeletionState.PROPOSED) {
             return false; // removed or proposed for delete
        }
        if (dragAsset.getStorageState() != AssetBase.AssetStorageState.ONLINE) {
            return false; // not online asset
        }
        if (LayoutSupport.isLayoutDocumentAsset(dragAsset) && !LayoutSupport.isFrameAsset(dragAsset)) {
            return false; // not allowed: nested layout document assets
        }
        // A checked-out-inside id equal to the document id means the dragged asset is already
        // embedded in this document.
        if (documentAssetRef != null && dragAsset.getCheckedOutInsideId() == documentAssetRef.getId()) {
            return false; // not allowed: dropped asset is already inside
        }
        if (documentAssetRef != null && dragAsset.getId() == documentAssetRef.getId()) {
            return false; // not allowed: dropped asset is the document asset itself
        }
        return true;
    }

    /**
     * Class with information about box and placement.
     */
    public static class BoxPlacement {

        /** The placed box */
        public final BoxInterface box;
        /** The possible placements for the box */
        public final ArrayList<AssetPlacement> possiblePlacements;

        public BoxPlacement(BoxInterface box) {
            this.box = box;
            possiblePlacements = new ArrayList<AssetPlacement>();
        }

        public BoxPlacement(BoxPlacement other) {
            this.box = other.box;
            possiblePlacements = new ArrayList<AssetPlacement>(other.possiblePlacements);
        }

        /**
         * Adds the given placement to this box placement.
         * @param placement the new possible placement
         */
        public void addPlacement(AssetPlacement placement) {
            possiblePlacements.add(placement);
        }

        /**
         * Finds placement alternative that matches given assetId and target elementIndex.
         * @param assetId the assetId of the placement
         * @param elementIndex the element index of placement
         * @return the matching placement or null
         */
        public AssetPlacement findPlacementAlternative(long assetId, int elementIndex) {
            for (AssetPlacement pl : possiblePlacements) {
                if (pl.getAssetRef().getId() == assetId && pl.getAssetElement().getIdx() == elementIndex) {
                    return pl;
                }
            }
            return null;
        }

        public boolean havePlacement() {
            return !possiblePlacements.isEmpty();
        }

        public AssetPlacement getBestPlacement() {
            return !possiblePlacements.isEmpty() ? possiblePlacements.get(0) : null;
        }

        public void resetUsedFlags() {
            for (AssetPlacement ap : possiblePlacements) {
                AssetPlacementUtil.setUsed(ap, false);
            }
        }

        @Override
        public String toString() {
            return box.getUid() + ": " + AssetPlacementUtil.toDebugString(possiblePlacements);
        }
    }

    /**
     * Cached collections are returned as clones so callers may change them without corrupting the
     * cache. The id is loaded in its current version and passed through the permission filter, so
     * null means not found or not permitted.
     */
    public CollectionAsset loadCollectionAsset(Action action, long assetId) throws Exception {
        CollectionAsset collectionAsset = collectionCache.get(assetId);
        if (collectionAsset != null) {
            return collectionAsset.clone();
        }
        AssetRef assetRef = AssetPermissionManager.filter(LoadAssetsAction.loadAssetCurrVersion(action, assetId, 0));
        if (assetRef == null) {
            return null;
        }
        return loadCollectionAsset(action, assetRef);
    }

    /**
     * Load collection asset and fill internal collection cache.
     *
     * @param action any action
     * @param assetRef asset ref
     * @return clone of loaded collection asset
     * @throws Exception if anything went wrong
     */
    public CollectionAsset loadCollectionAsset(Action action, AssetRef assetRef) throws Exception {
        // The first load fills the cache keyed by asset id. Later calls return a clone of the
        // cached object without reloading, until clearCacheVariables runs.
        CollectionAsset collectionAsset = collectionCache.get(assetRef.getId());
        if (collectionAsset == null) {
            collectionAsset = new CollectionAsset(assetRef);
            collectionAsset.setHierarchical(prefs.isHierarchicalCollections());
            collectionAsset.loadContent(action);
            collectionCache.put(assetRef.getId(), collectionAsset);
        }
        return collectionAsset.clone();
    }

    /**
     * Clears cached elements.
     */
    public void clearCacheVariables() {
        collectionCache.clear();
    }

    /**
     * Check if more actual parent rels for asset are allowed based on the
     * max-actual-parent-rels attribute.
     *
     * @param parentAssetRef the future parent asset
     * @param assetRef the asset ref
     * @throws MessageException if not allowed to add one more actual parent assetRef
     */
    public static void checkMoreActualParentRelsAllowed(AssetRef parentAssetRef, AssetRef assetRef) {
        int maxActualParentRels = assetRef.getAsset().getMaxActualParentRels();
        if (maxActualParentRels == -1) {
            return; // no limit
        }
        int currentActualParentRels = 0;
        // A relation to the intended parent is not counted, so re-adding an existing parent never
        // hits the limit. Example: with a limit of 2 and relations to parents A and B, adding B
        // counts 1 and passes, while adding C counts 2 and throws.
        for (AssetRel<?> assetRel : assetRef.getAsset().struct().getParentAssetRelIter(AssetTyping.AssetRelType.ACTUAL)) {
            if (assetRel.getParentAsset() != parentAssetRef.getId()) {
                ++currentActualParentRels;
            }
        }
        if (currentActualParentRels >= maxActualParentRels) {
            throw new MessageException("error-Layout.max-actual-parent-rels-reached", assetRef, maxActualParentRels, currentActualParentRels);
        }
    }

    /**
     * Sort given list of boxes by priority.
     *
     * @param boxes the list to sort
     * @param ascending true if ascending, false if descending sort
     * @see PriorityComparator#PriorityComparator(boolean)
     */
    public static void sortBoxesByPriority(List<? extends BoxInterface> boxes, boolean ascending) {
        Collections.sort(boxes, new PriorityComparator(ascending));
    }

    /**
     * Comparator to compare by priority (ascending or descending sort).
     * This is used by {@link LayoutSupport#sortBoxesByPriority}
     */
    public static class PriorityComparator implements Comparator<BoxInterface> {

        private final boolean ascending;

        public PriorityComparator(boolean ascending) {
            this.ascending = ascending;
        }

        @Override
        public int compare(BoxInterface box1, BoxInterface box2) {
            // Priorities are subtracted directly; values far apart in sign could overflow int and
            // reverse the ordering.
            int diff = box1.getPriority() - box2.getPriority();
            return ascending ? diff : -diff;
        }
    }

    /**
     * Check if assetPlacement can further used for given box.
     * <p>Placement can be used for content or as attribute placement only.</p>
     * @param assetPlacement the asset placement that describe the placement
     * @param box the box
     * @return true if asset placement used for box
     */
    public static boolean canPlace(AssetPlacement assetPlacement, BoxInterface box) {
        if (!AssetPlacementUtil.isUsed(assetPlacement)) {
            return true; // not used -> ok
        }
        // A used placement may be reused only for XML content in a text box that accepts
        // attributes or content; any other used placement is exhausted.
        if (box.isTextBox() && (box.canPlaceAttributes() || box.canPlaceContent())
                && "text/xml".equals(assetPlacement.getMimetype())) {
            return true; // attributes are placed or reused for content, next reuse -> ok
        }
        return false;
    }

    /**
     * Checks whether the layout contains an object matching the given placement.
     * @param placement one object of the layout
     * @param assetPlacement the asset placement to look for
     * @return true if the placement is in the layout
     */
    public static boolean isSamePlacement(Placement placement, AssetPlacement assetPlacement) {
        return placement.getAssetPlacement().isEqualTo(assetPlacement, false);
    }

    /**
     * Select one of the placements of the pagearea or an automatically selected one
     * if there is only one.
     * @param action the action (for Dialog)
     * @param assetRef a regular pagearea asset
     * @param documentAssetRef the document asset
     * @return the selected placement
     * @throws UserCancelledException on cancel of the place-asset modal dialog
     * @throws Exception if anything went wrong
     */
    public static AssetPlacement selectPageareaAssetPlacement(Action action, AssetRef assetRef, AssetRef documentAssetRef)
            throws UserCancelledException, Exception {
        List<AssetPlacement> selections = new LinkedList<AssetPlacement>();
        AssetElement rootAssetElement = assetRef.getAsset().struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
        if (rootAssetElement == null) {
            return null;
        }
        // getStorageItemEx is used rather than getStorageItem, so a missing master on the document
        // is not handled here as a null return. Null-checking the mimetype guards the lookup
        // below.
        StorageItem documentStorage = documentAssetRef.getAsset().struct().getStorageItemEx("master");
        String mimetype = documentStorage.getMimetype();
        Check.notNull(mimetype, "mimetype of current document is unknown");
        StorageItem storage = rootAssetElement.struct().getStorageItem("master", mimetype);
        if (storage == null) {
            return null;
        }
        for (AssetElement assetElement : rootAssetElement.struct().getChildSequenceIter()) {
            selections.add(AssetPlacementUtil.createAssetPlacement(assetRef, assetElement, storage));
        }
        // The dialog is shown only when there are two or more frames to pick from. A cancel, or a
        // negative selected index, ends with UserCancelledException rather than a null return.
        if (selections.isEmpty()) {
            return null; // no placements
        } else if (selections.size() == 1) {
            return selections.get(0); // only one placement -> select it
        }
        ActionData data = new ActionData();
        String title = action.getSession().getLocalizedString("asset-placement-dialog-title-place-asset", documentAssetRef.getName());
        AssetPlacement[] placementsArr = selections.toArray(new AssetPlacement[selections.size()]);
        data.setSelectPlacementDialog("asset-placement-dialog", "table-layout-editor-select-placement", title, null, placementsArr);
        data = action.pauseAction(data);
        if (data.isCanceled()) {
            throw new UserCancelledException();
        }
        int selectedIndex = data.getSelectedOptionIndex();
        if (selectedIndex < 0) {
            throw new UserCancelledException();
        }
        return placementsArr[selectedIndex];
    }

    /**
     * Update target placeholder asset elements from actual asset elements according
     * to the specified {@link TargetPlaceholderOption}.
     * @param assetRef an asset with actual geometry
     * @param option sync, delete or ignore (nothing)
     */
    public static void syncTargetPlaceholderElementsFromActualElements(AssetRef assetRef, TargetPlaceholderOption option) {
        switch (option) {
        case SYNC:
            syncTargetPlaceholderElementsFromActualElements(assetRef);
            break;
        case DELETE:
            deleteTargetPlaceholderElements(assetRef);
            break;
        case IGNORE:
            // do nothing
            break;
        }
    }

    /**
     * Update target placeholder asset elements from actual asset elements
     * @param assetRef an asset with actual geometry
     */
    private static void syncTargetPlaceholderElementsFromActualElements(AssetRef assetRef) {
        logger.info("syncing target placeholder asset elements from actual elements");
        // All box and pagearea target elements start as not-found and every other kind as found.
        // The sync re-marks the box and pagearea elements it reuses, and
        // deleteUnusedTargetElements then removes the rest, so these steps must run in this order.
        for (AssetElement assetElement : assetRef.getAsset().struct().getAssetElementIter(AssetTyping.AssetRelType.TARGET)) {
            String kind = assetElement.getKind();
            assetElement.setFound(!"box".equals(kind) && !"pagearea".equals(kind));
        }
        Map<String,AssetElement> targetElementsMap = createAssetElementsMap(assetRef);
        List<AssetElement> level1ActualElements = assetRef.getAsset().struct().getActualChildSequenceIter().toList();
        AssetElement[] level1TargetElements = syncLevel1TargetElements(assetRef, level1ActualElements.toArray(new AssetElement[level1ActualElements.size()]));
        // An empty result means no page contains placeholders. Box and pagearea target elements
        // are then left unmarked and get deleted below.
        if (level1TargetElements.length > 0) {
            for (int i = 0; i < level1TargetElements.length; i++) {
                syncTargetElements(assetRef, level1ActualElements.get(i), level1TargetElements[i], targetElementsMap);
            }
            // Next-pointers are fixed only after all target placeholders exist, because each one
            // links to the target element of its actual successor.
            fixNextPointersOfTargetPlaceholders(assetRef, targetElementsMap);
        }
        deleteUnusedTargetElements(assetRef);
        removeObsoleteTargetIndexes(assetRef);
    }

    /**
     * Delete target placeholder (box and pagearea) asset elements.
     * @param assetRef an asset ref with target geometry
     */
    private static void deleteTargetPlaceholderElements(AssetRef assetRef) {
        for (AssetElement assetElement : assetRef.getAsset().struct().getAssetElementIter(AssetTyping.AssetRelType.TARGET)) {
            String kind = assetElement.getKind();
            assetElement.setFound(!"box".equals(kind) && !"pagearea".equals(kind));
        }

        deleteUnusedTargetElements(assetRef);
        removeObsoleteTargetIndexes(assetRef);
    }

    /**
     * Remove target index from actual elements if target element does not exist any more.
     */
    private static void removeObsoleteTargetIndexes(AssetRef assetRef) {
        // The element struct cache is invalidated first, so the getTargetElement lookups see the
        // deletions that were just made.
        assetRef.struct().invalidateElementStructCache();
        for (AssetElement actualElement : assetRef.struct().getAssetElementIter(AssetTyping.AssetRelType.ACTUAL)) {
            if (actualElement.getTargetIdx() != -1) {
                String kind = actualElement.getKind();
                if (("box".equals(kind) || "pagearea".equals(kind))
                        && actualElement.struct().getTargetElement() == null) {
                    actualElement.setTargetIdx(null);
                }
            }
        }
    }

    /**
     * Create target elements map keyed on external id.
     * @return target asset elements map of given assetRef
     */
    private static Map<String,AssetElement> createAssetElementsMap(AssetRef assetRef) {
        Map<String,AssetElement> targetElementsMap = new HashMap<String,AssetElement>();
        for (AssetElement assetElement : assetRef.getAsset().struct().getAssetElementIter(AssetTyping.AssetRelType.TARGET)) {
            if (assetElement.isDeleted()) {
                continue; // skip deleted elements
            }
            AssetElement parentElement = assetElement.struct().getParent();
            // Root elements and their direct children (index-0 parent, the pages) are excluded.
            // Only the first non-deleted element with a given external id is kept, so later
            // duplicates are ignored.
            if (parentElement == null || parentElement.getIdx() == 0) {
                continue; // skip top elements
            }
            String externalId = assetElement.getIdExtern();
            if (externalId != null && externalId.length() > 0) {
                if (!targetElementsMap.containsKey(externalId)) {
                    targetElementsMap.put(externalId, assetElement);
                }
            }
        }
        return targetElementsMap;
    }

    /**
     * Link top-level actual elements (pages) to target elements (pages).
     */
    private static AssetElement[] syncLevel1TargetElements(AssetRef assetRef, AssetElement[] level1ActualElements) {
        Asset asset = assetRef.getAsset();

        // check if we really need the target elements
        boolean foundPlaceholder = false;
        // Target pages are needed only when some actual page holds a placeholder; otherwise no
        // target page is created or changed.
        for (int sequenceIndex = level1ActualElements.length - 1; sequenceIndex >= 0; --sequenceIndex) {
            AssetElement actualElement = level1ActualElements[sequenceIndex];
            if (hasPlaceholders(actualElement)) {
                foundPlaceholder = true;
                break;
            }
        }
        if (!foundPlaceholder) {
            return new AssetElement[0];
        }

        int nPages = level1ActualElements.length;
        AssetElement[] level1TargetElements = new AssetElement[nPages];
        List<AssetElement> targetPageList = asset.struct().getTargetChildSequenceIter().toList();
        AssetElement[] existingPageElements = targetPageList.toArray(new AssetElement[targetPageList.size()]);
        // Existing target pages are paired with actual pages by position. Any surplus target pages
        // are left unpaired and are not marked found here.
        int copyCount = Math.min(nPages, existingPageElements.length);
        System.arraycopy(existingPageElements, 0, level1TargetElements, 0, copyCount);

        AXml templateElemXml = null;
        int paging = -1;
        // Missing pages copy the attributes of the last existing target page, with paging counted
        // upward from it. With no existing target pages, new pages get no template.
        if (existingPageElements.length > 0 && existingPageElements.length < nPages) {
            // get the attributes of the last target page element and use them for
            // the following page elements.
            AssetElement templatePage = existingPageElements[existingPageElements.length - 1];
            templateElemXml = PlanningUtilities.createPageTemplateXml(templatePage);
            paging = templatePage.getPaging();
        }

        for (int sequenceIndex = 0; sequenceIndex < nPages; sequenceIndex++) {
            AssetElement actualElement = level1ActualElements[sequenceIndex];
            AssetElement targetElement = level1TargetElements[sequenceIndex];
            targetElement = syncLevel1TargetElement(actualElement, targetElement, templateElemXml,
                    paging == -1 ? -1 : paging + Math.max(0, sequenceIndex - existingPageElements.length));
            level1TargetElements[sequenceIndex] = targetElement;
            targetElement.setFound(true);
        }
        return level1TargetElements;
    }

    /**
     * Update the target page element of an actual page element or create a missing one.
     */
    private static AssetElement syncLevel1TargetElement(AssetElement actualElement, AssetElement targetElement, AXml templateElemXml, int paging) {
        if (targetElement == null) {
            logger.info("created new target page element: sequenceIndex=" + actualElement.struct().getSequenceIndex());
            Asset targetAsset = actualElement.getAssetDTO();

            AssetElement rootElement = targetAsset.struct().createOrGetRootAssetElement(AssetTyping.AssetRelType.TARGET);
            AssetElement assetElement = targetAsset.struct().createChildElement(rootElement);
            targetAsset.struct().addToSequence(assetElement);
            targetElement = assetElement;

            if (templateElemXml != null) {
                String[] attrNames = templateElemXml.getAttrNames();
                for (String attrName : attrNames) {
                    // Namespaced attributes (those containing ':') are not copied from the
                    // template.
                    if (attrName.indexOf(':') == -1) {
                        targetElement.xml().setAttr(attrName, templateElemXml.getAttr(attrName));
                    }
                }
                // paging is the paging of the preceding page, so each call adds exactly 1 to it.
                // Example: with template paging 4, the new pages get 5, 6, 7 and so on, since the
                // caller passes the offset of each new page.
                if (paging != -1) {
                    paging++;
                    targetElement.setPaging(paging);
                }
            }
        }
        targetElement.setWidthMm(actualElement.getWidthMmO());
        targetElement.setHeightMm(actualElement.getHeightMmO());
        actualElement.setTargetIdx(targetElement.getIdx());
        targetElement.setKind("page");

        return targetElement;
    }

    /**
     * Checks if assetElement contains any placeholders.
     * @return true if actualElement contains any placeholders.
     */
    private static boolean hasPlaceholders(AssetElement assetElement) {
        if (assetElement.isPlaceholder()) {
            return true;
        }
        for (AssetElement childElement : assetElement.struct().getChildElementsIter()) {
            if (hasPlaceholders(childElement)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recursively create missing target elements and modify existing.
     */
    private static void syncTargetElements(AssetRef assetRef, AssetElement actualParentElement, AssetElement targetParentElement,
            Map<String,AssetElement> targetElementsMap) {
        for (AssetElement actualChildElement : actualParentElement.struct().getChildElementsIter()) {
            boolean isPlaceholder = actualChildElement.isPlaceholder();
            // Only placeholders, and pageareas that contain placeholders at some depth, get target
            // elements. Other children are skipped along with their subtrees.
            if (!isPlaceholder && (!actualChildElement.isPagearea() || !hasPlaceholders(actualChildElement))) {
                continue;
            }
            String boxUid = actualChildElement.getIdExtern();
            assert boxUid != null : "missing externalId in actual element";
            AssetElementStruct es = assetRef.getAsset().struct();
            AssetElement targetElement;
            if (isPlaceholder) {
                targetElement = createBoxAssetElement(es, boxUid, targetParentElement, targetElementsMap);
            } else {
                targetElement = createPageareaAssetElement(es, boxUid, targetParentElement, targetElementsMap);
            }
            actualElement2TargetElement(actualChildElement, targetElement);
            actualChildElement.setTargetIdx(targetElement.getIdx());
            targetElement.setFound(true);
            // Only pageareas are recursed into; a placeholder's own children are not synced.
            if (!isPlaceholder) { // pagearea
                syncTargetElements(assetRef, actualChildElement, targetElement, targetElementsMap);
            }
        }
    }

    /**
     * Returns null if s is null or empty.
     */
    private static String notEmpty(String s) {
        return s != null && s.length() > 0 ? s : null;
    }

    /**
     * Copy the relevant attributes from the actual element to the target element.
     */
    private static void actualElement2TargetElement(AssetElement actualElement, AssetElement targetElement) {
        targetElement.setHeightMm(actualElement.getHeightMm());
        targetElement.setWidthMm(actualElement.getWidthMm());
        targetElement.setXoffsmm(actualElement.getXoffsmm());
        targetElement.setYoffsmm(actualElement.getYoffsmm());
        targetElement.setIdExtern(actualElement.getIdExtern());
        targetElement.setSorting(actualElement.getSorting());
        targetElement.setIsPagearea(actualElement.isPagearea());
        targetElement.setIsPlaceholder(actualElement.isPlaceholder());
        targetElement.setKind(actualElement.getKind());
        targetElement.setName(notEmpty(actualElement.getName()));
        targetElement.setCategory(notEmpty(actualElement.getCategory()));
        targetElement.setCanPlaceAttributes(actualElement.isCanPlaceAttributes());
        targetElement.setCanPlaceContent(actualElement.isCanPlaceContent());
        // The <group> and <box> xmldata blocks are mirrored one way from actual to target. A
        // missing actual block removes the target one, and an unequal block is replaced by a deep
        // clone. Each change marks the xmldata as modified and transactional and the element as
        // modified, so it is persisted.
        if (actualElement.isPlaceholder()) {
            AXml actualGroupXml = actualElement.getPlaceholderGroupXml();
            if (actualGroupXml == null) {
                AXml groupXml = targetElement.getPlaceholderGroupXml();
                if (groupXml != null) {
                    // remove <xmldata><group>
                    groupXml.remove();
                    DXml.setModified(targetElement.getXmldata(), true);
                    DXml.setTransactional(targetElement.getXmldata(), true);
                    targetElement.setModified(true);
                }
            } else {
                AXml xmlData = targetElement.getXmldata();
                if (xmlData == null) {
                    // create <xmldata><group>
                    xmlData = targetElement.xml().create("xmldata");
                    xmlData.appendChild(actualGroupXml.cloneMutableDeep());
                    DXml.setTransactional(xmlData, true);
                    targetElement.setModified(true);
                } else {
                    AXml oldGroupXml = xmlData.find("group");
                    if (oldGroupXml == null || !CXmlUtil.isEqualXmlIgnoringFlags(actualGroupXml, oldGroupXml)) { // not equal
                        actualGroupXml = actualGroupXml.cloneMutableDeep();
                        if (oldGroupXml != null) {
                            oldGroupXml.replace(actualGroupXml);
                        } else {
                            xmlData.appendChild(actualGroupXml);
                        }
                        DXml.setModified(xmlData, true);
                        DXml.setTransactional(xmlData, true);
                        targetElement.setModified(true);
                    }
                }
            }
        }
        AXml actualBoxXml = actualElement.getBoxXml();
        if (actualBoxXml == null) {
            AXml boxXml = targetElement.getBoxXml();
            if (boxXml != null) {
                // remove <xmldata><box>
                boxXml.remove();
                DXml.setModified(targetElement.getXmldata(), true);
                DXml.setTransactional(targetElement.getXmldata(), true);
                targetElement.setModified(true);
            }
        } else {
            AXml xmlData = targetElement.getXmldata();
            if (xmlData == null) {
                // create <xmldata><box>
                xmlData = targetElement.xml().create("xmldata");
                xmlData.appendChild(actualBoxXml.cloneMutableDeep());
                DXml.setTransactional(xmlData, true);
                targetElement.setModified(true);
            } else {
                AXml oldBoxXml = xmlData.find("box");
                if (oldBoxXml == null || !CXmlUtil.isEqualXmlIgnoringFlags(actualBoxXml, oldBoxXml)) { // not equal
                    actualBoxXml = actualBoxXml.cloneMutableDeep();
                    if (oldBoxXml != null) {
                        oldBoxXml.replace(actualBoxXml);
                    } else {
                        xmlData.appendChild(actualBoxXml);
                    }
                    DXml.setModified(xmlData, true);
                    DXml.setTransactional(xmlData, true);
                    targetElement.setModified(true);
                }
            }
        }
    }

    /**
     * Set the next-in-sequence links of target placeholder elements according to their actual elements.
     */
    private static void fixNextPointersOfTargetPlaceholders(AssetRef assetRef, Map<String,AssetElement> targetElementsMap) {
        for (AssetElement actualElement : assetRef.getAsset().struct().getAssetElementIter(AssetTyping.AssetRelType.ACTUAL)) {
            if (actualElement.isFound() && !actualElement.isDeleted() && actualElement.isPlaceholder()) {
                AssetElement targetElement = getTargetElementForActualElement(actualElement, targetElementsMap);

                // The last actual placeholder in a chain clears its target's next link. Every
                // successor must have a matching found target element, or Check fails.
                AssetElement nextActualElement = actualElement.struct().getNextInSequence();
                if (nextActualElement == null) {
                    targetElement.getAssetDTO().struct().setNextElement(targetElement, null);
                } else {
                    AssetElement nextTargetElement = getTargetElementForActualElement(nextActualElement, targetElementsMap);
                    targetElement.getAssetDTO().struct().setNextElement(targetElement, nextTargetElement);
                }
            }
        }
    }

    /**
     * Get the existing target element that corresponds to the actual element.
     */
    private static AssetElement getTargetElementForActualElement(AssetElement actualElement, Map<String,AssetElement> targetElementsMap) {
        String boxUid = actualElement.getIdExtern();
        assert boxUid != null : "missing externalId in actual element";
        AssetElement targetElement = targetElementsMap.get(boxUid);
        Check.notNull(targetElement, "target element with external ID {0} not found", boxUid);
        Check.isTrue(targetElement.isFound() && !targetElement.isDeleted(), "target element with external ID {0} is deleted", targetElement.getIdExtern());
        return targetElement;
    }

    /**
     * Create or update asset element from actual placeholder for sync with target
     * asset elements.
     * @param boxUid the external element id for future matching
     * @param parentAssetElement the parent element in target asset <code>elements</code>
     * @param elementsMap to find existing elements
     * @return the created or modified element
     */
    public static AssetElement createBoxAssetElement(AssetElementStruct es, String boxUid,
            AssetElement parentAssetElement, Map<String,AssetElement> elementsMap) {
        AssetElement assetElement = elementsMap.get(boxUid);
        // A deleted element under the same external id is never revived; a fresh "box" element is
        // created instead.
        if (assetElement != null && assetElement.isDeleted()) {
            assetElement = null; // do not rely on deleted element
        }
        if (assetElement == null) {
            assetElement = es.createAssetElement(parentAssetElement.getType());
            assetElement.setKind("box");
            es.addChild(parentAssetElement, assetElement);
            elementsMap.put(boxUid, assetElement);
            if (logger.isLoggable(Level.INFO)) {
                logger.info("created new '" + assetElement.getKey() + "' asset element (index "
                        + assetElement.getIdx() + ") for box " + boxUid
                        + " (parent index " + parentAssetElement.getIdx() + ")");
            }
        } else {
            // A found element was already claimed in this sync, so two actual placeholders share
            // one external id.
            if (assetElement.isFound()) { // already used by another placeholder - should not happen
                throw new IllegalStateException(assetElement.getType() + "assetElement with external_id "
                        + boxUid + " is already used");
            }
            if (es.getParent(assetElement) != parentAssetElement) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.info("moved '" + assetElement.getKey() + "' asset element (index "
                            + assetElement.getIdx() + ") for box " + boxUid
                            + " from parent (index " + assetElement.getParentIdx() + ")"
                            + " to parent (index " + parentAssetElement.getIdx() + ")");
                }
                es.detachFromParent(assetElement);
                es.addChild(parentAssetElement, assetElement);
            }
        }
        return assetElement;
    }

    /**
     * Create or update asset element from actual pagearea for sync with target
     * asset elements.
     * @param boxUid the external element id for future matching
     * @param parentAssetElement the parent element in target asset <code>elements</code>
     * @param elementsMap to find existing elements
     * @return the created or modified element
     */
    public static AssetElement createPageareaAssetElement(AssetElementStruct es, String boxUid,
            AssetElement parentAssetElement, Map<String,AssetElement> elementsMap) {
        AssetElement assetElement = elementsMap.get(boxUid);
        if (assetElement != null && assetElement.isDeleted()) {
            assetElement = null; // do not rely on deleted element
        }
        if (assetElement == null) {
            assetElement = es.createAssetElement(parentAssetElement.getType());
            assetElement.setKind("pagearea");
            es.addChild(parentAssetElement, assetElement);
            elementsMap.put(boxUid, assetElement);
            if (logger.isLoggable(Level.INFO)) {
                logger.info("created new '" + assetElement.getKey() + "' asset element (index "
                        + assetElement.getIdx() + ") for pagearea box " + boxUid
                        + " (parent index " + parentAssetElement.getIdx() + ")");
            }
        } else {
            if (assetElement.isFound()) {
                throw new IllegalStateException("assetElement with external_id "
                        + boxUid + " is already used");
            }
            if (es.getParent(assetElement) != parentAssetElement) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.info("moved '" + assetElement.getKey() + "' asset element (index "
                            + assetElement.getIdx() + ") for pagearea box " + boxUid
                            + " from parent (index " + assetElement.getParentIdx() + ")"
                            + " to parent (index " + parentAssetElement.getIdx() + ")");
                }
                es.detachFromParent(assetElement);
                es.addChild(parentAssetElement, assetElement);
            }
        }
        // NOTE: pagearea elements have no sequence order
        if (es.getPreviousInSequence(assetElement) != null || es.getNextInSequence(assetElement) != null) {
            es.detachFromSequence(assetElement);
        }
        return assetElement;
    }

    public static String createGroupExternalId(int groupId) {
        return "g" + groupId;
    }

    /**
     * Get the internal group id from the external group id (without "g" prefix).
     */
    public static int getGroupIdFromExternalIdEx(String externalId) {
        if (externalId == null) {
            throw new IllegalArgumentException("External ID is not defined.");
        }
        // The input must be "g" followed by an int. Example: "g12" gives 12; "g", "gx" or "12"
        // throw IllegalArgumentException.
        if (!externalId.startsWith("g")) {
            throw new IllegalArgumentException("External ID " + externalId + " does not belong to layout-group element.");
        }
        Integer groupId = null;
        try {
            groupId = Integer.parseInt(externalId.substring(1));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("External ID " + externalId + " of layout-group element is not well-defined.");
        }
        return groupId;
    }

    /**
     * Update asset element from actual layout-group box for sync with target
     * asset element.
     * @param assetElement the element
     * @param groupId the group id
     * @param tree element tree (mutable hierarchical tree structure)
     * @param parentAssetElement the parent element in target asset <code>elements</code>
     * @param elementsMap to find existing elements
     */
    public static void updateLayoutGroupAssetElement(AssetElement assetElement, int groupId,
            AssetElementStruct tree, AssetElement parentAssetElement, Map<String, AssetElement> elementsMap) {
        createOrUpdateLayoutGroupAssetElement(assetElement, assetElement.getIdExtern(), groupId, tree, parentAssetElement, elementsMap);
    }

    /**
     * Create or update asset element from actual layout-group box for sync with target
     * asset element.
     * @param groupId the group id for future matching (the external id is calculated from it)
     * @param tree element tree (mutable hierarchical tree structure)
     * @param parentAssetElement the parent element in target asset <code>elements</code>
     * @param elementsMap to find existing elements
     * @return the created or modified element
     */
    public static AssetElement createLayoutGroupAssetElement(int groupId,
            AssetElementStruct tree, AssetElement parentAssetElement, Map<String, AssetElement> elementsMap) {
        AssetElement assetElement;
        String uid = createGroupExternalId(groupId);
        assetElement = elementsMap.get(uid);
        if (assetElement != null && assetElement.isDeleted()) {
            assetElement = null; // do not rely on deleted element
        }
        return createOrUpdateLayoutGroupAssetElement(assetElement, uid, groupId, tree, parentAssetElement, elementsMap);
    }

    /**
     * Shared by create and update: a null element means create a new "layout-group" child with
     * external id uid and register it in elementsMap; otherwise the element is reused and
     * reparented if needed, and an element already marked found throws IllegalStateException.
     */
    private static AssetElement createOrUpdateLayoutGroupAssetElement(AssetElement assetElement, String uid, int groupId,
            AssetElementStruct tree, AssetElement parentAssetElement, Map<String, AssetElement> elementsMap) {
        if (assetElement == null) {
            assetElement = tree.createAssetElement(parentAssetElement.getType());
            assetElement.setKind("layout-group");
            tree.addChild(parentAssetElement, assetElement);
            assetElement.setIdExtern(uid);
            elementsMap.put(uid, assetElement);
            if (logger.isLoggable(Level.INFO)) {
                logger.info("created new '" + assetElement.getKey() + "' asset element (index "
                        + assetElement.getIdx() + ") for layout group " + groupId
                        + " (parent index " + parentAssetElement.getIdx() + ")");
            }
        } else {
            if (assetElement.isFound()) { // already used - should not happen
                throw new IllegalStateException("assetElement with external_id "
                        + uid + " is already used");
            }
            if (tree.getParent(assetElement) != parentAssetElement) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.info("moved '" + assetElement.getKey() + "' asset element (index "
                            + assetElement.getIdx() + ") for layout group " + groupId
                            + " from parent (index " + assetElement.getParentIdx() + ")"
                            + " to parent (index " + parentAssetElement.getIdx() + ")");
                }
                tree.detachFromParent(assetElement);
                tree.addChild(parentAssetElement, assetElement);
            }
        }
        // NOTE: layout-group elements have no sequence order
        if (tree.getPreviousInSequence(assetElement) != null || tree.getNextInSequence(assetElement) != null) {
            tree.detachFromSequence(assetElement);
        }
        return assetElement;
    }

    /**
     * Delete box and pagearea target elements that were not found by the sync.
     */
    private static void deleteUnusedTargetElements(AssetRef assetRef) {
        for (AssetElement assetElement : assetRef.getAsset().struct().getAssetElementIter(AssetTyping.AssetRelType.TARGET)) {
            // An element is deleted only when neither it nor any descendant was marked found, so a
            // reused child keeps its ancestors alive.
            if (!assetElement.isDeleted() && canDelete(assetElement)) {
                String kind = assetElement.getKind();
                if ("box".equals(kind) || "pagearea".equals(kind)) {
                    removeElement(assetElement);
                }
            }
        }
    }

    /**
     * Checks whether assetElement and its children can be deleted.
     *
     * @param assetElement the element to check
     * @return <code>true</code> if neither the element nor any of its children
     *   is "found" by the former sync procedure.
     */
    private static boolean canDelete(AssetElement assetElement) {
        if (assetElement.isFound()) {
            return false;
        }
        for (AssetElement child : assetElement.struct().getChildElementsRecursiveIter()) {
            if (child.isFound()) {
                return false;
            }
        }
        return true;
    }

    private static void removeElement(AssetElement assetElement) {
        if (logger.isLoggable(Level.INFO)) {
            for (AssetElement childElement : assetElement.struct().getChildElementsRecursiveIter()) {
                logger.info("deleted asset element: index " + childElement.getIdx()
                        + ", external-id " + childElement.getIdExtern());
            }
            logger.info("deleted asset element: index " + assetElement.getIdx()
                    + ", external-id " + assetElement.getIdExtern());
        }
        // Relations, and for ACTUAL elements also storages, are removed from every descendant
        // before the tree itself is deleted.
        for (AssetElement childElement : assetElement.struct().getChildElementsRecursiveIter()) {
            removeElementRelsAndStorages(childElement);
        }
        removeElementRelsAndStorages(assetElement);
        assetElement.struct().deleteElementTree();
    }

    private static void removeElementRelsAndStorages(AssetElement assetElement) {
        assetElement.struct().getParentAssetElementRelIter().removeAll();
        assetElement.struct().getChildAssetElementRelIter().removeAll();
        if (assetElement.getType() == AssetTyping.AssetRelType.ACTUAL) { // storages are only removed from actual elements
            assetElement.struct().getStorageItemIter().removeAll();
        }
    }

    /**
     * Delete target element relations marked as "delete_after_geo_update"
     * if they have an actual element relation.
     * <p>The "source_sid" of actual element relations referencing a deleted
     * relation is set to <code>NULL</code>.</p>
     * @param assetRefs the assets whose child target element relations are checked
     * @param force if true then delete regardless of neighbor geometry change
     */
    public static void deleteTargetElementRelsAfterGeoUpdate(Iterable<AssetRef> assetRefs, boolean force) {
        int count = 0;
        for (AssetRef assetRef : assetRefs) {
            count += deleteTargetElementRelsAfterGeoUpdate(force, assetRef);
        }
        if (count > 0) {
            logger.info("deleted " + count + " child target element relations marked as 'delete_after_geo_update'");
        }
    }

    private static int deleteTargetElementRelsAfterGeoUpdate(boolean force, AssetRef assetRef) {
        int count = 0;
        Asset asset = assetRef.getAsset();
        Iterable<ChildAssetElementRel> targetElementRels = asset.struct().getChildAssetElementRelIter(AssetTyping.AssetRelType.TARGET);
        // Without target relations the actual relation list is never materialised.
        if (!targetElementRels.iterator().hasNext()) {
            return 0; // skip without fetching all actual relations
        }
        List<ChildAssetElementRel> actualElementRels = asset.struct().getChildAssetElementRelIter(AssetTyping.AssetRelType.ACTUAL).toList();
        for (ChildAssetElementRel targetElemRel : targetElementRels) {
            if (targetElemRel.isDeleteAfterGeoUpdate()) {
                ChildAssetElementRel actualElemRel = targetElemRel.getActualAssetElementRel();
                if (actualElemRel != null) {
                    ChildAssetRel targetRel = targetElemRel.getAssetRelEx();
                    // Unless forced, a relation whose asset relation updates child geometry is
                    // kept while the actual child collection differs from the target child asset.
                    if (!force && targetRel.isHasUpdateChildGeometry() && actualElemRel.getChildCollectionId() != targetElemRel.getChildAsset()) {
                        // skip if the actual child collection differs from the target child asset
                        continue;
                    }
                    ++ count;
                    // delete the target element relation
                    AssetUtil.deleteWithAssetRel(targetElemRel);
                    // reset source_sid reference in actual element relation
                    long sourceSid = targetElemRel.getSid();
                    for (ChildAssetElementRel rel : actualElementRels) {
                        if (!rel.isDeleted() && rel.getSourceSid() == sourceSid) {
                            rel.setSourceSid(null);
                        }
                    }
                }
            }
        }
        return count;
    }

    /**
     * Find the actual storage from the actual element relation.
     * @param childAssetRef child asset
     * @param actualAssetElementRel rel to child asset
     * @param layoutMimetypeID mimetype of the layout document
     * @param allowDifferentMimetype true to accept a storage with another mimetype
     * @return the storage or null if not found
     */
    public static StorageItem getAssetStorage(AssetRef childAssetRef, ChildAssetElementRel actualAssetElementRel, String layoutMimetypeID, boolean allowDifferentMimetype) {
        if (actualAssetElementRel.isPlacedAttributesOnly()) {
            return null;
        }
        String storageKey = actualAssetElementRel.getChildStorageKey();
        if (storageKey == null || storageKey.length() == 0) {
            return null;
        }
        String mimetypeID = actualAssetElementRel.getChildStorageMimetype();
        if (mimetypeID == null || mimetypeID.length() == 0) {
            return null;
        }
        // Find specified storage:
        AssetElement assetElement = childAssetRef.getAsset().struct().getAssetElementByIndex(AssetTyping.AssetRelType.dbValueOf(actualAssetElementRel.getType().getDBValue()), actualAssetElementRel.getChildIdx());
        AssetElement originalPlacedElement = assetElement;
        if (assetElement == null) {
            assetElement = childAssetRef.getAsset().struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
            if (assetElement == null) {
                return null;
            }
        }
        StorageItem storage, parentStorage; // try some variations
        storage = assetElement.struct().getStorageItem(storageKey, mimetypeID);
        if (storage != null) {
            return storage;
        }
        // Try a different mimetype if specified storage not available:
        if (allowDifferentMimetype) {
            DataObjectIterable<StorageItem> storages = assetElement.struct().getStorageItemIter(storageKey);
            storage = storages.first();
            if (storage != null) {
                return storage;
            }
        }
        // For these mimetypes a missing parent ends the search at once, so the only-child fallback
        // is never reached.
        if (mimetypeID.equals(layoutMimetypeID) || mimetypeID.equals("application/pdf") || mimetypeID.equals("application/postscript")) {
            // Try parent storage:
            AssetElement parentAssetElement = assetElement.struct().getParent();
            if (parentAssetElement == null) {
                return null;
            }
            parentStorage = parentAssetElement.struct().getStorageItem(storageKey, mimetypeID);
            if (parentStorage != null) {
                return parentStorage;
            }
        }
        if (originalPlacedElement != null && originalPlacedElement.getParentIdx() == -1) {
            AssetElementStruct es = childAssetRef.struct();
            assetElement = es.getFirstChild(assetElement);
            if (assetElement != null && es.getNextSibling(assetElement) == null) {
                // get storage from only child:
                storage = assetElement.struct().getStorageItem(storageKey, mimetypeID);
                if (storage == null && allowDifferentMimetype) {
                    DataObjectIterable<StorageItem> storages = assetElement.struct().getStorageItemIter(storageKey);
                    storage = storages.first();
                }
                if (storage != null) {
                    return storage;
                }
            }
        }
        return null;
    }
}
