/*
 * Describes a server-side layout group transformation, identified by a key and carried as an
 * "evtator:" transform URL. Instances come from FACTORY, fromTransformationXml or fromUrl, and the
 * parsed URL is kept in parameters. configure and toURL replace parameters with a full URL built
 * for the current input. createCommands sends a description of the target boxes as XML to that
 * URL, parses the returned group description and loads the assets it references. It then turns
 * each returned box into a LayoutCommandPlace. convert and storeSettingsIntoElementRel throw, so
 * results reach the document only through those commands.
 */
package com.evtator.client.support.transformation;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.ClientAssetCache;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.asset.placement.AssetPlacementUtil;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layout.BoxInterface;
import com.evtator.client.support.layout.DocumentInterface;
import com.evtator.client.support.layout.LayoutPreferences;
import com.evtator.client.support.layout.PlacementRule;
import com.evtator.client.support.layout.commands.LayoutCommand;
import com.evtator.client.support.layout.commands.LayoutCommandPlace;
import com.evtator.client.support.rmi.RMIResultType;
import com.evtator.client.support.util.ShortUrlUtil;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ResourceAsset;
import com.evtator.model.corpus.impl.ShortUrl;
import com.evtator.server.rmi.RMIConnection;
import com.evtator.support.io.URLUtil;
import com.evtator.support.layout.AssetPlacementKey;
import com.evtator.support.layout.Box;
import com.evtator.support.layout.LayoutGroupDesc;
import com.evtator.support.layout.Placement;
import com.evtator.support.util.Check;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link AssetTransformation} implementation for calling a layout group transformation.
 */
class AssetTransformationLayoutGroup implements AssetTransformation {

    private static final Logger logger = Logger.getLogger(AssetTransformationLayoutGroup.class.getName());

    /**
     * Transformation key, rejected by the constructor when null; it is the sole basis of isEqualTo
     * and the fallback for getDisplayName.
     */
    private final String key;

    /**
     * Parsed transformation URL, set to a placeholder URL by the constructor when none is given.
     * Its parameters, except key, target-asset-id and include-alternatives, are copied into every
     * URL that createURL builds.
     */
    private AssetTransformationImpl.TransformationParametersURL parameters;

    /**
     * Factory creating layout group transformations by key or from a transformation URL.
     */
    static final AssetTransformationFactory FACTORY = new AssetTransformationFactory() {
        @Override
        public AssetTransformation createTransformation(String key, String format) {
            // The format argument is ignored; with null parameters the constructor builds the
            // placeholder URL holding only the key.
            return new AssetTransformationLayoutGroup(key, null);
        }

        @Override
        public AssetTransformation createTransformationFromUrl(String url) {
            // Unlike fromUrl, no "evtator:" prefix or "/transform" check is made here, so any URL
            // with a key parameter is accepted.
            AssetTransformationImpl.TransformationParametersURL paramUrl = new AssetTransformationImpl.TransformationParametersURL(url);
            Map<String, String> params = paramUrl.asMap();
            String key = params.get("key");
            if (key == null) {
                throw new IllegalStateException("Illegal transformation URL (no key): " + url);
            }
            return new AssetTransformationLayoutGroup(key, paramUrl);
        }
    };

    /**
     * Constructor.
     */
    private AssetTransformationLayoutGroup(String key, AssetTransformationImpl.TransformationParametersURL parameters) {
        super();
        // A null key is rejected before any state is set, so getKey, toString and isEqualTo never
        // see null.
        if (key == null) {
            throw new NullPointerException("No key given for transformation");
        }
        this.key = key;
        if (parameters == null) {
            // The placeholder URL keeps the literal "${asset-id}" segment and the key, so toXml
            // has a URL to write before configure or toURL has run.
            String url = createDummyUrl();
            parameters = new AssetTransformationImpl.TransformationParametersURL(url);
        }
        this.parameters = parameters;
    }


    /**
     * Creates instance from 'transformation' XML as it occurs in a child-elementRel or table Asset-Location.
     * @param xml given XML or null
     * @return created instance or null
     */
    static AssetTransformationLayoutGroup fromTransformationXml(AXml xml) {
        if (xml == null) {
            return null;
        }
        // A missing url attribute ends up as a null argument to fromUrl, which then returns null.
        String url = xml.getAttr("url");
        return fromUrl(url);
    }


    /**
     * Creates instance from 'url' string as occurs in an ElementRel.
     * @param url given 'url' or null
     * @return created instance or null
     */
    static AssetTransformationLayoutGroup fromUrl(String url) {
        // Only "evtator:" URLs that contain "/transform" are treated as layout group
        // transformations; any other URL yields null rather than an error. A matching URL without
        // a key is an error.
        if (url == null || !url.startsWith("evtator:") || !url.contains("/transform")) {
            return null;
        }

        // extract key
        AssetTransformationImpl.TransformationParametersURL paramUrl = new AssetTransformationImpl.TransformationParametersURL(url);
        Map<String, String> params = paramUrl.asMap();
        String key = params.get("key");
        if (key == null) {
            // The URL has passed the prefix and path checks, so a missing key is treated as
            // corrupt data, not as "not a layout group transformation".
            throw new IllegalStateException("Illegal transformation definition found in elementRel: " + url);
        }
        return new AssetTransformationLayoutGroup(key, paramUrl);
    }


    /**
     * @see com.evtator.client.support.transformation.AssetTransformation#getKey()
     */
    @Override
    public String getKey() {
        return key;
    }


    /**
     * @see com.evtator.client.support.transformation.AssetTransformation#getFormat()
     */
    @Override
    public String getFormat() {
        return null;
    }


    /**
     * @see com.evtator.client.support.transformation.AssetTransformation#getMimetype()
     */
    @Override
    public String getMimetype() {
        return "text/xml";
    }


    /**
     * @see com.evtator.client.support.transformation.AssetTransformation#getDisplayName()
     */
    @Override
    public String getDisplayName() {
        // Falls back to the raw key when no matching Transformation resource asset is in the
        // session's cached table.
        ResourceAsset ra = getResourceAsset(key);
        return ra != null ? ra.getName() : key;
    }


    /**
     * @see com.evtator.client.support.transformation.AssetTransformation#isMetaDataUsed()
     */
    @Override
    public boolean isMetaDataUsed() {
        return true;
    }


    /**
     * @see com.evtator.client.support.transformation.AssetTransformation#canUseVFS()
     */
    @Override
    public boolean canUseVFS() {
        return false;
    }


    /**
     * Tries to retrieve a {@link ResourceAsset} of type 'Transformation' with the given key
     * @param key given transformation key
     * @return found ResourceAsset or null
     */
    private static ResourceAsset getResourceAsset(String key) {
        // Linear scan of the cached ResourceAsset table; the first record whose key is equal and
        // whose type starts with the Transformation type constant is returned.
        CachedTable<ResourceAsset> table = ApplicationSession.getSession().getCachedTables().getTable(ResourceAsset.class);
        for (ResourceAsset ra : table.getRecords()) {
            if (key.equals(ra.getKey()) && ra.getType().startsWith(ResourceAsset.ResourceType.TRANSFORMATION)) {
                return ra;
            }
        }

        return null;
    }

    /**
     * @see com.evtator.client.support.transformation.AssetTransformation#configure(Action, TransformationInput)
     */
    @Override
    public void configure(Action action, TransformationInput input) throws ConfigurationFailedException, UserCancelledException, IOException {
        // No server call happens here; configuring only rebuilds parameters from the input, and
        // action is not used.
        logger.info("Configure transformation " + input.sourceAsset + ": key=" + key);
        logger.info("Input parameters: " + input);

        // keep the full transformation URL as the configured parameters
        String urlString = createURL(input, true);
        // createURL is called with addAllParameters true, so the stored URL may carry
        // include-alternatives=false. That name is excluded when parameters are copied, so later
        // URLs decide it again from their own input.
        this.parameters = new AssetTransformationImpl.TransformationParametersURL(urlString);
    }

    @Override
    public TransformationOutput convert(Action action, TransformationInput input) throws Exception, UserCancelledException {
        // Direct conversion is not supported; the display name is used as the exception message.
        throw new UnsupportedOperationException(getDisplayName());
    }


    /**
     * Names of parameters which won't be added to transformation URLs
     */
    private static final Collection<String> EXCLUDE_PARAM_NAMES = Arrays.asList("key", "target-asset-id", "include-alternatives");

    private String createDummyUrl() {
        // The key is appended without URLUtil.encodePart here, unlike in createURL.
        StringBuilder buf = new StringBuilder("evtator:///service/assets/asset/id/${asset-id}/transform");
        buf.append(";key=").append(key);

        return buf.toString();
    }


    /**
     * Creates the URL for calling the transformation.
     * @param input given attributes necessary for the URL
     * @param addAllParameters true: add all parameters (for calling the transformation); false: slim-down parameters (e.g. for writing into child-element-rel)
     * @return created URL
     */
    private String createURL(TransformationInput input, boolean addAllParameters) {
        // Example: source asset id 42, key "k", target asset id 7, and parameters holding
        // key=k;foo=bar;include-alternatives=false give
        // ".../id/42/transform;key=k;target-asset-id=7;foo=bar". With addAllParameters true and
        // the include-alternatives property unset, ";include-alternatives=false" is added.
        StringBuilder buf = new StringBuilder("evtator:///service/assets/asset/id/");
        buf.append(input.sourceAsset.getId());
        buf.append("/transform");

        // Only the key and parameter values are encoded; the numeric asset ids are appended as
        // they are.
        buf.append(";key=").append(URLUtil.encodePart(key));

        if (input.targetAsset != null) {
            buf.append(";target-asset-id=").append(input.targetAsset.getId());
        }

        // Excluded names are skipped so that key, target-asset-id and include-alternatives come
        // only from the current call and never appear twice. Other parameters follow the iteration
        // order of the map returned by asMap.
        if (parameters != null) {
            Map<String, String> params = parameters.asMap();
            for (Map.Entry<String, String> e : params.entrySet()) {
                String name = e.getKey();

                if (!EXCLUDE_PARAM_NAMES.contains(name)) {
                    buf.append(';').append(e.getKey());
                    String value = e.getValue();
                    // A parameter with a null value is written as a bare name, without "=".
                    if (value != null) {
                        buf.append('=').append(URLUtil.encodePart(value));
                    }
                }
            }
        }

        // The slim form (false) is the one stored in commands as groupTransformationUrl, so it
        // never carries the include-alternatives flag.
        if (addAllParameters) {
            // alternatives are excluded unless explicitly requested
            boolean includeAlternatives = TypeConversion.toBoolean(input.getProperty("evtator.modules.transformation.layout-group.include-alternatives"), false);
            if (!includeAlternatives) {
                buf.append(";include-alternatives=false");
            }
        }

        return buf.toString();
    }


    /**
     * @see com.evtator.client.support.transformation.AssetTransformation#isEqualTo(com.evtator.model.corpus.impl.AssetElementRel)
     */
    @Override
    public boolean isEqualTo(AssetElementRel<?> elementRel) {
        // Comparison with an element rel always fails, because this transformation is never stored
        // in one (see storeSettingsIntoElementRel).
        return false;
    }


    /**
     * @see com.evtator.client.support.transformation.AssetTransformation#isEqualTo(com.evtator.client.support.transformation.AssetTransformation)
     */
    @Override
    public boolean isEqualTo(AssetTransformation other) {
        if (this == other) {
            return true;
        }
        // Equality uses the key alone; two instances with the same key but different URL
        // parameters compare as equal.
        if (!(other instanceof AssetTransformationLayoutGroup)) {
            return false;
        }

        return other.getKey().equals(this.key);
    }


    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return key;
    }


    @Override
    public void storeSettingsIntoElementRel(ChildAssetElementRel elementRel) {
        // Layout group results are placed per box by createCommands, so storing this
        // transformation as a single child placement is refused.
        throw new IllegalStateException("Layout group transformations are not placed directly");
    }


    /**
     * @see com.evtator.client.support.transformation.AssetTransformation#toXml()
     */
    @Override
    public AXml toXml() {
        if (parameters == null) {
            throw new IllegalStateException("Transformation not yet called or configured.");
        }

        // The stored URL passes the "evtator:" and "/transform" checks in fromUrl, so
        // fromTransformationXml can read back what is written here, including the placeholder URL.
        AXml xml = AXml.createElement("transformation");
        xml.setAttr("url", parameters.url);
        return xml;
    }


    /**
     * @see com.evtator.client.support.transformation.AssetTransformation#isForLayoutGroup()
     */
    @Override
    public boolean isForLayoutGroup() {
        return true;
    }


    @Override
    public List<LayoutCommand> createCommands(Action action, TransformationInput input) throws Exception {
        // An explicit target-boxes property takes priority; otherwise all boxes in the group of
        // input.targetBox are used, and at least one of the two must be present.
        @SuppressWarnings("unchecked")
        Collection<? extends BoxInterface> targetBoxes = (Collection<? extends BoxInterface>) input.getProperty("evtator.modules.transformation.layout-group.target-boxes");
        if (targetBoxes == null) {
            if (input.targetBox == null) {
                throw new IllegalStateException("No target box given for transformation " + this);
            }
            targetBoxes = input.targetBox.getDocument().getBoxesOfSameGroup(input.targetBox);
        }
        // No request is sent when there is nothing to fill.
        if (targetBoxes.isEmpty()) {
            return Collections.emptyList();
        }

        // Replacing is the default. When it is false, existing placements are sent to the server
        // and boxes that already hold an asset are skipped below.
        boolean replaceExistingPlacements = TypeConversion.toBoolean(input.getProperty("evtator.modules.transformation.layout-group.replace-existing-placements"), true);
        @SuppressWarnings("unchecked")
        Iterable<String> skipBoxUidsProp = (Iterable<String>) input.getProperty("evtator.modules.transformation.layout-group.skip-box-uids");

        // Boxes listed in skip-box-uids are still included in the request; only the commands for
        // them are dropped after the server answers.
        LayoutGroupDesc groupDesc = createLayoutGroupDescription(targetBoxes, !replaceExistingPlacements);
        // collect all boxes which should not be filled for sure
        Set<String> skipBoxUids = new HashSet<String>();
        if (skipBoxUidsProp != null) {
            for (String uid : skipBoxUidsProp) {
                skipBoxUids.add(uid);
            }
        }
        // if not replacing existing placements skip boxes which have already content
        if (!replaceExistingPlacements) {
            for (BoxInterface b : targetBoxes) {
                if (b.hasPlacedAsset()) {
                    skipBoxUids.add(b.getUid());
                }
            }
        }

        logger.info("Converting " + input.sourceAsset + ": key=" + key);
        logger.info("Input parameters: " + input);

        // create URL and call transformation
        String urlString = createURL(input, true);
        logger.info("Calling transformation URL: " + urlString);

        // The request body is the group description serialised as UTF-8 XML; the response is
        // expected as XML and cast to AXml.
        String postData = groupDesc.toXml().toString("UTF-8");
        AXml xmlResult = (AXml) action.getSession().getRMIConnection().getResourceAs(RMIResultType.XML, urlString, RMIConnection.Method.POST, postData).getResult();

        // Cancellation is checked after the blocking server call and before any command is built,
        // so a cancelled action yields no partial command list.
        if (action.isCanceled() || Thread.currentThread().isInterrupted()) {
            throw new UserCancelledException();
        }

        // From here on, groupDesc is the server's answer, so the loop walks the boxes the server
        // returned, not targetBoxes.
        groupDesc =  LayoutGroupDesc.fromXml(xmlResult);
        // Every returned uid is resolved in the document of the first target box, and that
        // document's preferences supply the manual placement rule.
        DocumentInterface document = targetBoxes.iterator().next().getDocument();
        LayoutPreferences prefs = document.getPreferences();

        // create placement commands
        List<LayoutCommand> result = new ArrayList<LayoutCommand>();
        // at first get all referenced assets to check if an asset has meanwhile been deleted
        Map<Long, AssetRef> assetMap = loadPlacedAssets(action, groupDesc);
        for (Box box : groupDesc.getBoxes()) {
            BoxInterface realBox;
            boolean isSkippedBox = skipBoxUids.contains(box.getUid());
            // A skipped box gets no command at all, so its current content is left untouched.
            if (isSkippedBox) {
                continue;
            } else {
                realBox = document.getBoxByUid(box.getUid());
            }
            // The server must return only uids present in the document and only first boxes of
            // text chains; createLayoutGroupDescription never sends a box that has a previous text
            // box.
            Check.notNull(realBox, "illegal state: box with uid {0} not found in document", new Object[]{box.getUid()});
            Check.isFalse(realBox.hasPreviousTextBox(), "illegal state: box with uid {0} is not the first in a chain of text boxes", new Object[]{box.getUid()});

            // Each loaded placement becomes an alternative. The first one the server marked as
            // placed becomes the chosen one; if none is marked, the command receives a null best
            // placement.
            AssetPlacement bestPlacement = null;
            List<AssetPlacement> possiblePlacements = new ArrayList<AssetPlacement>();
            for (Placement placement : box.placements) {
                AssetRef placedAsset = assetMap.get(placement.getAssetId());
                if (placedAsset != null) {
                    AssetPlacement assetPlacement = createAssetPlacement(placement, placedAsset);
                    possiblePlacements.add(assetPlacement);
                    if (bestPlacement == null && placement.isPlaced()) {
                        bestPlacement = assetPlacement;
                    }
                } else {
                    logger.warning("Placed asset with id " + placement.getAssetId() + " does no longer exist");
                }
            }

            LayoutCommandPlace.Properties props = new LayoutCommandPlace.Properties();
            // The stored URL is rebuilt per box with addAllParameters false, so every command
            // carries the same slim URL.
            props.groupTransformationUrl = createURL(input, false);
            props.deleteContent = true;
            // Auto-fit boxes always use TOP_LEFT; other boxes use the document's manual placement
            // rule.
            if (realBox.isAutoFit()) {
                props.placementRule = PlacementRule.TOP_LEFT;
            } else {
                props.placementRule = prefs.getPlacementRuleManual();
            }
            LayoutCommandPlace command = new LayoutCommandPlace(realBox, bestPlacement, possiblePlacements, props);
            result.add(command);
        }

        return result;
    }


    /**
     * Loads assets which are referenced in the placements of the given descriptor {@code groupDesc}.
     * Assets which could not be loaded are left out of the result.
     * @param action given action for potential abortion
     * @param groupDesc given layout group description
     * @return loaded assets (mapped by their id)
     */
    private Map<Long, AssetRef> loadPlacedAssets(Action action, LayoutGroupDesc groupDesc) throws UserCancelledException, Exception {
        // A set removes duplicates when several boxes reference the same asset.
        Set<Long> assetIds = new HashSet<Long>();
        for (Box box : groupDesc.getBoxes()) {
            for (Placement placement : box.getPlacements()) {
                assetIds.add(placement.getAssetId());
            }
        }
        if (assetIds.isEmpty()) {
            return Collections.emptyMap();
        }

        List<AssetCacheKey> keys = new ArrayList<AssetCacheKey>(assetIds.size());
        for (Long assetId : assetIds) {
            keys.add(new AssetCacheKey(assetId.longValue()));
        }

        List<AssetRef> placedAssets;
        ClientAssetCache cache = ClientAssetCache.getInstance();
        // The client cache is used only when it exists and the request fits within its size limit;
        // larger requests load the assets directly through LoadAssetsAction.
        if (cache != null && assetIds.size() <= cache.getSizeLimit()) {
            placedAssets = cache.getSync(action, keys);
        } else {
            placedAssets = Arrays.asList(LoadAssetsAction.loadAssetsByKeys(action, keys));
        }

        Map<Long, AssetRef> result = new HashMap<Long, AssetRef>(placedAssets.size());
        for (AssetRef assetRef : placedAssets) {
            // Null entries, assets that could not be loaded, are left out of the map, which is how
            // deleted assets are detected by the caller.
            if (assetRef != null) {
                result.put(assetRef.getId(), assetRef);
            }
        }

        return result;
    }


    /**
     * Creates a {@link AssetPlacement} object from given info
     * @param placement given placement definition from layoutgroup-xml
     * @param childAssetRef given child-asset the placement is related to (previously loaded from server)
     * @return created AssetPlacement instance
     */
    private AssetPlacement createAssetPlacement(Placement placement, AssetRef childAssetRef) {
        // Checked in order: stored element, metadata only, then nested transformation. A placement
        // matching none of them raises IllegalArgumentException with the placement XML in the
        // message.
        if (placement.isPlacedStorage()) {
            return AssetPlacementUtil.createAssetPlacement(childAssetRef, placement.getAssetElementIndex(), placement.getStorageKey(), placement.getStorageMimetype());
        } else if (placement.isPlacedMetadataOnly()) {
            return AssetPlacementUtil.createForAttributesOnly(childAssetRef);
        } else if (placement.isTransformation()) {
            // A nested transformation is resolved again from the placement's own transformation
            // XML, so it can be of any kind AssetTransformationUtil recognises.
            AssetTransformation transformation = AssetTransformationUtil.getTransformationByTransformationXml(placement.toTransformationXml());
            assert transformation != null;
            return AssetPlacementUtil.createForTransformation(childAssetRef, transformation);
        } else {
            throw new IllegalArgumentException("Wrong placement description received: " + placement.toXml().toStringPretty());
        }
    }


    private LayoutGroupDesc createLayoutGroupDescription(Collection<? extends BoxInterface> targetBoxes, boolean addPlacements) {
        LayoutGroupDesc groupDesc = new LayoutGroupDesc();
        for (BoxInterface box : targetBoxes) {
            // Follow-on boxes of a text chain and multi-state objects are never sent; only chain
            // heads can receive results.
            if (box.hasPreviousTextBox() || box.isMultiStateObject()) {
                continue;
            }

            // Text boxes are described as "text", all other boxes as "image".
            String contentType = box.isTextBox() ? "text" : "image";
            Box layoutBox = new Box(box.getUid(), contentType);
            groupDesc.addBox(layoutBox);
            // Geometry is passed in millimetres, using page coordinates.
            layoutBox.setGeometryMm(box.getPageXMm(), box.getPageYMm(), box.getWidthMm(), box.getHeightMm());

            if (box.isTextBox()) {
                layoutBox.setMimetypes(box.getPlacableTextMimetypes());
                // A text box that accepts attributes but not content is flagged as metadata-only,
                // so the server can fill it with attribute values alone.
                if (box.canPlaceAttributes() && !box.canPlaceContent()) {
                    layoutBox.setCanPlaceMetadata(true);
                }
            }

            AXml metadata = box.getMetadata();
            if (metadata != null) {
                // applyChangesRecursive and removeFlagsRecursive run on the result of
                // cloneMutableDeep rather than on the box's metadata object, and a further deep
                // copy is handed to the layout box.
                metadata = metadata.cloneMutableDeep();
                DXml.applyChangesRecursive(metadata);
                DXml.removeFlagsRecursive(metadata);
                layoutBox.setMetadata(metadata.cloneMutableDeep());
            } else {
                // A box without metadata still gets an empty metadata element.
                layoutBox.setMetadata(AXml.createElement("metadata"));
            }

            if (addPlacements && box.hasPlacedAsset()) {
                // Only the placement key, not the asset data, is sent; a box with a placed asset
                // but no key adds no placement.
                AssetPlacementKey placementKey = box.getPlacementKey(false);
                if (placementKey != null) {
                    layoutBox.addPlacement(Placement.fromKey(placementKey));
                }
            }
        }

        return groupDesc;
    }


    /**
     * @see com.evtator.client.support.transformation.AssetTransformation#toURL(TransformationInput, boolean)
     */
    @Override
    public ShortUrl toURL(TransformationInput input, boolean includeAssetName) {
        // As in configure, building a URL also replaces the stored parameters, so a later toXml
        // writes this full URL.
        String urlString = createURL(input, true);
        this.parameters = new AssetTransformationImpl.TransformationParametersURL(urlString);

        try {
            if (!includeAssetName) {
                // Without the asset name, the short URL is created from the transformation URL
                // alone.
                return ShortUrlUtil.createShortUrlWithoutFilename(urlString);
            }

            // append asset name and extension to final URL if requested
            urlString = AssetTransformationUtil.createAssetNameUrl(urlString, input.getSourceAsset().getName(), getMimetype());
            return ShortUrlUtil.createShortUrlWithFilename(urlString);
        } catch (Exception e) {
            // Any failure while building the short URL is logged and reported to the caller as
            // null instead of being thrown.
            logger.log(Level.WARNING, "Unable to create short url", e);
            return null;
        }
    }

}
