package com.evtator.client.support.transformation;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layout.BoxInterface;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.rmi.RMIResultType;
import com.evtator.client.support.vfs.VFileSystemUtil;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.Mimetype;
import com.evtator.model.corpus.impl.ResourceAsset;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.URLUtil;
import com.evtator.support.util.HexDump;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Helper class for creation of {@link AssetTransformation} instances.
 */
public class AssetTransformationUtil {

    /**
     * Command names of the direct-import FileConverters offered when the source master is an Excel
     * document or a Word (openxml) document.
     */
    private static final String COMMAND_NAME_EXCEL = "office.excel-import";
    private static final String COMMAND_NAME_WORD = "office.word-import";

    /**
     * Only static helpers; the throwing constructor blocks instantiation, also through reflection.
     */
    private AssetTransformationUtil() {
        throw new IllegalStateException();
    }

    /**
     * Extracts asset id from transformation url.
     */
    public static long extractAssetIdFromUrl(String url) {
        // Returns -1 for a null url, a missing marker or no slash after the id, and passes -1 to
        // TypeConversion.toLong as the fallback for the id text. Example:
        // ".../assets/asset/id/123/transform;key=k" puts start just after the marker and end at
        // the slash before "transform", so "123" becomes 123.
        if (url == null) {
            return -1;
        }
        String marker = "/assets/asset/id/";
        int start = url.indexOf(marker);
        if (start == -1) {
            return -1;
        }

        start += marker.length();
        // The id must be followed by a slash, so a url that ends in the id, like ".../id/123", is
        // treated like one without an id.
        int end = url.indexOf('/', start);

        if (end == -1) {
            return -1;
        }

        return TypeConversion.toLong(url.substring(start, end), -1);
    }

    /**
     * Patches the asset id inside an asset transformation url.
     */
    public static String patchAssetIdInUrl(String url, long newAssetId) {
        // Finds the id the same way as extractAssetIdFromUrl and returns the url unchanged
        // whenever that lookup fails. Example: ".../id/123/transform;key=k" with 456 becomes
        // ".../id/456/transform;key=k", keeping everything from the slash on.
        if (url == null) {
            return url;
        }
        String marker = "/assets/asset/id/";
        int start = url.indexOf(marker);
        if (start == -1) {
            return url;
        }

        start += marker.length();
        int end = url.indexOf('/', start);

        if (end == -1) {
            return url;
        }

        return url.substring(0, start) + newAssetId + url.substring(end);
    }

    /**
     * Creates list of possible text transformations for specific box.
     */
    public static List<AssetTransformation> getTransformationsByBox(Asset sourceAsset, Asset targetAsset, BoxInterface targetBox) {
        List<AssetTransformation> result = new ArrayList<>();

        // A null box is rejected before any lookup takes place.
        if (targetBox == null) {
            throw new IllegalArgumentException("No target box given");
        }

        // Mimetypes the box can place; they filter the key-based and content transformations, and
        // their order picks the format in createTransformationImplForMimetype.
        List<String> targetMimetypes = Arrays.asList(targetBox.getPlacableTextMimetypes());

        // Check if in-group-transformation
        if (targetBox.getGroupId() != -1) {
            // Group transformations are created with a null format key and are not filtered by the
            // box mimetypes.
            for (TransformationDef tr : TransformationDef.getTransformationDefsByUsage("evtator:indesign-layout-group-transformation")) {
                if (tr.isApplicable(sourceAsset, targetAsset)) {
                    result.add(createTransformationImpl(tr, null));
                }
            }
            // If grouped box and group-transformations exist, use only these and do not add office and indesign-content transformations
            if (!result.isEmpty()) {
                return result;
            }
            // else there is no group-transformation that could handle this asset, try the normal transformations
        }

        // A box transformation key overrides everything below. The result is that single
        // transformation, or empty when the key is unknown, supports none of the box mimetypes or
        // is not applicable. The target asset is not passed to this applicability check.
        String transformationKey = targetBox.getTransformationKey();
        if (transformationKey != null) {
            TransformationDef transformationDef = TransformationDef.getTransformationDefByKey(transformationKey);
            if (transformationDef != null
                    && transformationDef.isSupportedMimetype(targetMimetypes)
                    && transformationDef.isApplicable(sourceAsset, null)) {
                AssetTransformation assetConverter = createTransformationImplForMimetype(transformationDef, targetMimetypes);
                return Collections.singletonList(assetConverter);
            } else { // if a transformation key exists, other transformation methods are ignored
                return Collections.emptyList();
            }
        }

        // Special handling of office word / excel: direct import
        StorageItem sourceMaster = sourceAsset.struct().getStorageItem("master");
        // The direct-import converter, if any, comes first in the result, ahead of the content
        // transformations.
        if (sourceMaster != null) {
            String mimetype = sourceMaster.getMimetype();
            if (LayoutSupport.isMicrosoftExcelMimetype(mimetype)) {
                result.add(new FileConverter(COMMAND_NAME_EXCEL, "application/msexcel"));
            }
            else if ("application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(mimetype)) {
                result.add(new FileConverter(COMMAND_NAME_WORD, "application/vnd.openxmlformats-officedocument.wordprocessingml.document"));
            }
        }

        // Normal transformations
        Iterable<TransformationDef> transformationDefs = TransformationDef.getTransformationDefsByUsage("evtator:indesign-content-transformation");
        for (TransformationDef tr : transformationDefs) {
            // Meta transformations are never offered for a box.
            if (tr.isMetaTransformation()) {
                continue;
            }

            if (!tr.isSupportedMimetype(targetMimetypes)) {
                continue;
            }

            if (!tr.isApplicable(sourceAsset, targetAsset)) {
                continue;
            }

            AssetTransformation assetConverter = createTransformationImplForMimetype(tr, targetMimetypes);
            result.add(assetConverter);
        }

        return result;
    }

    /**
     * Creates a transformation instance for given transformation definition that will create the given mimetype.
     * @param trDef transformation definition
     * @param mimetypes which desired formats (mimetypes) to produce
     * @return transformation instance
     * @exception IllegalArgumentException if transformation is not supporting any of the given formats.
     */
    public static AssetTransformation createTransformationImplForMimetype(TransformationDef trDef, Iterable<String> mimetypes) {
        // The first mimetype, in iteration order, that the definition maps to a format decides.
        // For example, with mimetypes [A, B] where only B maps to a format, B's format key is
        // used. An empty iterable, or no match at all, throws.
        for (String mimetype : mimetypes) {
            String formatKey = trDef.getFormatForMimetype(mimetype);
            if (formatKey != null) {
                return createTransformationImplForFormat(trDef, formatKey);
            }
        }

        throw new IllegalArgumentException("Mimetypes not supported by transformation " + trDef.getKey() + ": " + mimetypes);
    }

    /**
     * Creates a {@link AssetTransformation} for the given format.
     */
    public static AssetTransformation createTransformationImplForFormat(TransformationDef trDef, String formatKey) {
        // The factory is chosen by the definition; a missing factory throws instead of returning
        // null.
        AssetTransformationFactory factory = TransformationFactoryRegistry.getFactory(trDef);
        if (factory == null) {
            throw new IllegalStateException("No transformation factory registered for asset type \"" + trDef.getType() + "\"");
        }
        return factory.createTransformation(trDef.getKey(), formatKey);
    }

    /**
     * Creates a {@link AssetTransformation} for the given format.
     */
    public static AssetTransformation createTransformationImpl(TransformationDef trDef, String formatKey) {
        // Same creation path as createTransformationImplForFormat; getTransformationsByBox calls
        // it with a null format key for group transformations.
        AssetTransformationFactory factory = TransformationFactoryRegistry.getFactory(trDef);
        if (factory == null) {
            throw new IllegalStateException("No transformation factory registered for asset type \"" + trDef.getType() + "\"");
        }
        return factory.createTransformation(trDef.getKey(), formatKey);
    }

    /**
     * Creates list of possible text transformations for specific target format.
     */
    public static List<AssetTransformation> getTransformationsByFormat(Asset sourceAsset, Asset targetAsset, String targetFormat) {
        List<AssetTransformation> result = new ArrayList<>();

        // Each applicable non-meta definition is instantiated with the requested format itself as
        // its format key, not with one derived from a mimetype.
        Iterable<TransformationDef> transformationDefs = TransformationDef.getTransformationDefsByFormat(targetFormat);
        for (TransformationDef tr : transformationDefs) {
            if (tr.isMetaTransformation()) {
                continue;
            }

            if (!tr.isApplicable(sourceAsset, targetAsset)) {
                continue;
            }

            AssetTransformation assetConverter = createTransformationImplForFormat(tr, targetFormat);
            result.add(assetConverter);
        }

        return result;
    }

    /**
     * Get e.g. all transformations with usage 'evtator:desktop-document-format-transformation'.
     */
    public static List<AssetTransformation> getTransformationsByUsage(Asset sourceAsset, Asset targetAsset, String usageKey) {
        List<AssetTransformation> result = new ArrayList<>();
        Iterable<TransformationDef> transformationDefs = TransformationDef.getTransformationDefsByUsage(usageKey);
        // Unlike the other list methods, this one skips no meta transformations and applies no
        // mimetype filter; each instance uses its definition's default format.
        for (TransformationDef tr : transformationDefs) {
            if (!tr.isApplicable(sourceAsset, targetAsset)) {
                continue;
            }

            // Use the default format of the transformation
            String format = tr.getDefaultFormat();
            AssetTransformation assetConverter = createTransformationImplForFormat(tr, format);
            result.add(assetConverter);
        }
        return result;
    }

    /**
     * Get e.g. all transformations with usage 'evtator:asset-format-transformation' and given mimetype.
     */
    public static List<AssetTransformation> getTransformationsByUsageAndMimetypes(Asset sourceAsset, Asset targetAsset, String usageKey, Collection<String> targetMimetypes) {
        List<AssetTransformation> result = new ArrayList<>();

        // Special handling of office word / excel: direct import
        StorageItem sourceMaster = sourceAsset.struct().getStorageItem("master");
        // Same direct import as in getTransformationsByBox, placed first; it is added whatever
        // usageKey and targetMimetypes are.
        if (sourceMaster != null) {
            String mimetype = sourceMaster.getMimetype();
            if (LayoutSupport.isMicrosoftExcelMimetype(mimetype)) {
                result.add(new FileConverter(COMMAND_NAME_EXCEL, "application/msexcel"));
            }
            else if ("application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(mimetype)) {
                result.add(new FileConverter(COMMAND_NAME_WORD, "application/vnd.openxmlformats-officedocument.wordprocessingml.document"));
            }
        }

        // Normal transformations
        Iterable<TransformationDef> transformationDefs = TransformationDef.getTransformationDefsByUsage(usageKey);
        // No meta filter here; each definition must support a target mimetype and be applicable.
        for (TransformationDef tr : transformationDefs) {
            if (!tr.isSupportedMimetype(targetMimetypes)) {
                continue;
            }
            if (!tr.isApplicable(sourceAsset, targetAsset)) {
                continue;
            }
            AssetTransformation assetConverter = createTransformationImplForMimetype(tr, targetMimetypes);
            result.add(assetConverter);
        }

        return result;
    }

    /**
     * Checks if an elementRel is a transformation
     *
     * @return true if it is a transformation
     */
    public static boolean isTransformation(AssetElementRel elementRel) {
        if (elementRel == null) {
            return false;
        }
        String url = elementRel.getUrl();
        // A url counts only with the "evtator:" scheme and a "/transform" segment; otherwise a
        // server-action element in the xml data also marks a transformation.
        if (url != null && url.startsWith("evtator:") && url.contains("/transform")) {
            return true;
        }
        AXml xmlData = elementRel.getXmldata();
        return xmlData != null && xmlData.find("server-action") != null;
    }

    /**
     * Checks if an elementRel is an old-type transformation (office to indesign)
     *
     * @return true if it is a transformation
     */
    public static boolean isOldOfficeTransformation(AssetElementRel elementRel) {
        // Performs only the server-action check of isTransformation, so a relation that has only a
        // transformation url is not an old-type transformation.
        if (elementRel == null) {
            return false;
        }
        AXml xmlData = elementRel.getXmldata();
        return xmlData != null && xmlData.find("server-action") != null;
    }

    /**
     * Constructs a {@link AssetTransformation} from an asset-element-rel.
     * @param elementRel asset-element-rel with defined transformation
     * @return transformation instance or <code>null</code> if no transformation defined by this element relation.
     */
    public static AssetTransformation getTransformationByElementRel(AssetElementRel elementRel) {
        if (elementRel == null) {
            return null;
        }
        String url = elementRel.getUrl();
        // The url form takes precedence over any server-action xml on the same relation.
        if (url != null && url.startsWith("evtator:") && url.contains("/transform")) {
            return getTransformationByUrl(url);
        }

        AXml xmlData = elementRel.getXmldata();
        if (xmlData == null) {
            return null;
        }

        // Only the conversion.xml2icml command is rebuilt as a url transformation; any other
        // command, or none, goes to FileConverter.
        String command = xmlData.get("server-action@command");
        if ("conversion.xml2icml".equals(command)) {
            String key = xmlData.get("server-action.form@transformation-key");
            if (key == null) {
                return null;
            }
            String format = xmlData.get("server-action.form@destination-format-key");

            // Construct new url with target-asset-id and transformation key
            long targetAssetId = elementRel.getParentAsset();
            // The relation's child asset is the source and its parent asset is the target; the
            // destination format may be absent and is passed on as it is.
            url = createURL(key, format, elementRel.getChildAsset(), targetAssetId);

            return getTransformationByUrl(url);
        } else {
            // Try old style converter
            return FileConverter.fromElementRel(elementRel);
        }
    }

    private static String createURL(String key, String format, long sourceAssetId, long targetAssetId) {
        StringBuilder buf = new StringBuilder("evtator:///service/assets/asset/id/").append(sourceAssetId).append("/transform");
        buf.append(";key=").append(URLUtil.encodePart(key));
        buf.append(";format=").append(URLUtil.encodePart(format));
        buf.append(";target-asset-id=").append(targetAssetId);
        return buf.toString();
    }

    /**
     * Creates a short transformation url with a sha-1 digest.
     */
    public static String createShortUrl(AssetRef sourceAsset, String url) {
        MessageDigest digest = null;
        try {
            // SHA-1 is requested by name; if it is unavailable, the checked exception becomes an
            // unchecked one.
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new UnsupportedOperationException("Creation of sha-1 digest failed", e);
        }

        // The version segment is added only when the asset's current version is nonzero and its
        // version is positive. Example: id 42 with current version 3 and version 5 yields
        // .../id/42/version/5/short/ followed by the hex SHA-1 of the whole url; with current
        // version 0 the segment is left out.
        int assetVersion = sourceAsset.getCurrversion() == 0 ? 0 : sourceAsset.getVersion();

        StringBuilder buf = new StringBuilder("evtator:///service/assets/asset/id/").append(sourceAsset.getId());
        if (assetVersion > 0) {
            buf.append("/version/").append(assetVersion);
        }
        buf.append("/short/").append(HexDump.toHex(digest.digest(url.getBytes())));

        return buf.toString();
    }

    /**
     * Adds asset name to url.
     */
    public static String createAssetNameUrl(String url, String assetName, String mimeType) {
        String ext = null;
        if (mimeType != null) {
            // The extension comes from the session's cached Mimetype table; a null or unknown
            // mimetype leaves the name without an added extension.
            Mimetype mimetype = ApplicationSession.getSession().getCachedTables().getEntry(Mimetype.newPk(mimeType));
            if (mimetype != null) {
                ext = mimetype.getExtension();
            }
        }

        String fileName = VFileSystemUtil.createValidFileName(assetName);
        // Append mimetype.extension
        if (ext != null && !fileName.toLowerCase().endsWith(ext.toLowerCase())) {
            // The check ignores case, so a name that already ends with the extension in any case
            // is kept as it is.
            fileName += ext;
        }

        // The result is the given url plus /file/ and the encoded file name.
        return url + "/file/" + URLUtil.encodePart(fileName);
    }

    /**
     * Instantiates a converter instance from a transformation url - e.g.
     *
     * <pre>
     *  evtator:///service/assets/asset/id/123/transform;key=evtator:convert.raster-image;format=file:format:image:pixel:jpeg;target-asset-id=670812;target-width=512;target-height=512
     * </pre>
     */
    public static AssetTransformation getTransformationByUrl(String url) {
        if (url == null) {
            return null;
        }

        // Parameters are parsed from the ;name=value part; without a key there is nothing to look
        // up.
        AssetTransformationImpl.TransformationParametersURL paramUrl = new AssetTransformationImpl.TransformationParametersURL(url);
        Map<String, String> params = paramUrl.asMap();
        String key = params.get("key");
        if (key == null) {
            return null;
        }

        // The key selects the resource asset whose factory builds the instance from the whole url;
        // any exception thrown while getting the factory or creating the instance yields null.
        ResourceAsset ra = getResourceAsset(key);
        try {
            return TransformationFactoryRegistry.getFactory(ra).createTransformationFromUrl(url);
        } catch (Exception e) {
            // not possible to create a transformation from this element-rel
            return null;
        }
    }

    /**
     * Rebuilds a transformation from a transformation xml element. A url attribute wins, and its
     * result is returned even when it is null. Otherwise the key and format attributes together
     * build an instance through the resource asset's factory. Failing both,
     * FileConverter.fromTransformationXml is tried, and if it yields null an
     * IllegalArgumentException carries a flat copy of the xml.
     */
    public static AssetTransformation getTransformationByTransformationXml(AXml xml) {
        if (xml == null) {
            return null;
        }

        String url = xml.getAttr("url");
        if (url != null) {
            return getTransformationByUrl(url);
        } else {
            String key = xml.getAttr("key");
            String format = xml.getAttr("format");
            if (key != null && format != null) {
                ResourceAsset ra = getResourceAsset(key);
                return TransformationFactoryRegistry.getFactory(ra).createTransformation(key, format);
            }
        }

        FileConverter tr = FileConverter.fromTransformationXml(xml);
        if (tr != null) {
            return tr;
        }

        throw new IllegalArgumentException("Unknown transformation description: " + xml.cloneMutableFlat());
    }

    /**
     * Clears the transformation settings of the given element relation.
     */
    public static void deleteSettingsInElementRel(ChildAssetElementRel actualChildElemRel) {
        // Clears the url and the child storage fields. The xml data is dropped only when it holds
        // a server-action, so other xml data stays on the relation.
        actualChildElemRel.setUrl(null);
        actualChildElemRel.setChildStorageKey(null);
        actualChildElemRel.setChildStorageMimetype(null);
        AXml xmlData = actualChildElemRel.getXmldata();
        if (xmlData != null && xmlData.find("server-action") != null) {
            actualChildElemRel.setXmldata(null);
        }
    }

    /** Gets the resource asset for the given transformation key. */
    public static ResourceAsset getResourceAsset(String key) {
        // Linear scan of the session's cached ResourceAsset table. The first record with an equal
        // key and a transformation type prefix wins, and null is returned if none matches. A null
        // key throws NullPointerException at key.equals.
        CachedTable<ResourceAsset> table = ApplicationSession.getSession().getCachedTables().getTable(ResourceAsset.class);
        for (ResourceAsset ra : table.getRecords()) {
            if (key.equals(ra.getKey()) && ra.getType().startsWith(ResourceAsset.ResourceType.TRANSFORMATION)) {
                return ra;
            }
        }

        return null;
    }

    /**
     * Builds a url to call a transformation: the source id, a version segment only when
     * input.withAssetVersion is set, the key, an optional target id, then each property as
     * ;name=value. Example: source 7 at version 2 with withAssetVersion, target 9 and property
     * width=512 gives .../id/7/version/2/transform;key=<encoded
     * key>;target-asset-id=9;width=<encoded 512>.
     */
    public static String createTransformationURL(String key, TransformationInput input) {
        StringBuilder buf = new StringBuilder("evtator:///service/assets/asset/id/").append(input.sourceAsset.getId());
        if (input.withAssetVersion) {
            buf.append("/version/").append(input.sourceAsset.getVersion());
        }
        buf.append("/transform");
        buf.append(";key=").append(URLUtil.encodePart(key));
        if (input.targetAsset != null) {
            buf.append(";target-asset-id=").append(input.targetAsset.getId());
        }

        if (input.properties != null) {
            for (Map.Entry<String, Object> e : input.properties.entrySet()) {
                String name = e.getKey();
                // A property named key is skipped so the explicit key stays the only one; property
                // names are appended unencoded, while values go through TypeConversion.toString
                // and URLUtil.encodePart.
                if ("key".equals(name)) {
                    continue;
                }
                buf.append(';').append(e.getKey());
                Object value = e.getValue();
                // A null value leaves a bare ;name with no equals sign.
                if (value != null) {
                    buf.append('=').append(URLUtil.encodePart(TypeConversion.toString(value)));
                }
            }
        }

        return buf.toString();
    }

    /**
     * Fetches the XML result for the built url synchronously over the session's RMI connection.
     * Cancellation is checked only after the call returns, so a cancelled action or an interrupted
     * thread discards the result and throws UserCancelledException.
     */
    public static AXml callTransformation(String key, TransformationInput input) throws Exception {
        String url = createTransformationURL(key, input);
        AXml result = (AXml) ApplicationSession.getSession().getRMIConnection().getResourceAs(RMIResultType.XML, url).getResult();

        // Abort by user ?
        Action action = Action.getCurrentThreadAction();
        if ((action != null && action.isCanceled()) || Thread.currentThread().isInterrupted()) {
            throw new UserCancelledException();
        }

        // Unwrap a result node of type 4 to its first child element
        if (result != null && result.getNodeType() == 4) {
            result = result.getFirstChildElement();
        }

        return result;
    }
}
