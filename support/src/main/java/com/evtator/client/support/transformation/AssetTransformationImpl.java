/*
 * Runs asset transformations on the server through evtator transform URLs. FACTORY builds
 * instances either from a key and format, checked against the resource asset for that key, or from
 * a stored transform URL. Each instance holds a mutable parameters URL. It starts as a placeholder
 * built from key, format and mimetype. configure, convert and toURL replace it with a URL built
 * from the current input, carrying over extra parameters from the previous URL.
 * storeSettingsIntoElementRel and toXml persist whichever URL is current, and convert fetches the
 * result through the session's RMI connection.
 */
package com.evtator.client.support.transformation;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layout.BoxInterface;
import com.evtator.client.support.layout.commands.LayoutCommand;
import com.evtator.client.support.rmi.RMIResource;
import com.evtator.client.support.util.ShortUrlUtil;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.Mimetype;
import com.evtator.model.corpus.impl.ResourceAsset;
import com.evtator.model.corpus.impl.ShortUrl;
import com.evtator.support.io.URLUtil;
import com.evtator.support.xml.AXml;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of an asset transformation.
 */
class AssetTransformationImpl implements AssetTransformation {

    private static final Logger logger = Logger.getLogger(AssetTransformationImpl.class.getName());

    private final String key;
    /**
     * May be null when the instance comes from createTransformationFromUrl and neither the URL nor
     * the resource asset yields a format.
     */
    private final String format;
    private final String mimetype;

    /**
     * The parameters for transformation as a URL.
     * <p>
     * Format:
     * <pre>
     * evtator:///service/assets/asset/id/{asset-id}[/version/{version}]/transform;key={key};format={format};mimetype={mimetype}[;parameter1=value1;parameter2...]
     * </pre>
     */
    private TransformationParametersURL parameters;


    /**
     * createTransformation throws instead of guessing, while createTransformationFromUrl logs
     * warnings and falls back so that stored URLs still load.
     */
    static final AssetTransformationFactory FACTORY = new AssetTransformationFactory() {
        @Override
        public AssetTransformation createTransformation(String key, String format) {
            ResourceAsset ra = AssetTransformationUtil.getResourceAsset(key);
            if (ra != null) {
                // A null mimetype means the resource asset does not offer this target format.
                String mimetype = ra.getDestinationFormatMimetype(format);
                if (mimetype == null) {
                    throw new IllegalArgumentException("Target format \"" + format
                            + "\" is not supported by transformation \"" + key + "\"");
                }
                return new AssetTransformationImpl(key, format, mimetype, null);
            }
            throw new IllegalArgumentException("Unknown transformation: key=" + key + ", format=" + format);
        }

        @Override
        public AssetTransformation createTransformationFromUrl(String url) {
            TransformationParametersURL paramUrl = new TransformationParametersURL(url);
            Map<String, String> params = paramUrl.asMap();

            String key = params.get("key");
            String format = params.get("format");
            // Substituting an empty key keeps the constructor from throwing on a malformed stored
            // URL; only a warning is logged.
            if (key == null) {
                logger.warning("Illegal transformation URL (no key): " + url);
                key = "";
            }
            ResourceAsset ra = AssetTransformationUtil.getResourceAsset(key);
            if (ra == null) {
                logger.warning("Resource asset specified in transformation URL does not exist: " + url);
            }

            // Precedence: the asset's mimetype for the format, then the asset's default target
            // mimetype, then the URL's own mimetype. For example, format=pdf with
            // mimetype=text/plain, where the asset maps pdf to application/pdf, ends with
            // application/pdf.
            String mimetype = params.get("mimetype");
            if (ra != null) {
                String mime = null;
                if (format != null) {
                    mime = ra.getDestinationFormatMimetype(format);
                }
                if (mime == null) {
                    mime = getDefaultMimeType(ra);
                }
                if (mime != null) {
                    mimetype = mime;
                }
                // A missing format is derived back from the chosen mimetype.
                if (format == null && mimetype != null) {
                    format = ra.getFormatForMimetype(mimetype);
                }
            }

            if (mimetype == null) {
                mimetype = Mimetype.DEFAULT_MIMETYPE;
            }

            // Keeping the parsed URL lets its extra parameters flow into every URL that createURL
            // builds later.
            return new AssetTransformationImpl(key, format, mimetype, paramUrl);
        }
    };

    /**
     * Returns null when the asset has no XML data or no mimetype attribute at
     * target-formats.format.
     */
    private static String getDefaultMimeType(ResourceAsset ra) {
        AXml xmlData = ra.getXmldata();
        if (xmlData == null) {
            return null;
        }
        return xmlData.get("target-formats.format@mimetype");
    }

    /**
     * Represents the asset transformation as URL.
     */
    static final class TransformationParametersURL implements TransformationParameters {
        final String url;

        TransformationParametersURL(String url) {
            this.url = url;
        }

        /**
         * Returns the parameters of transformation as map.
         *
         * @return parameters of transformation, never <code>null</code>
         */
        @Override
        public Map<String, String> asMap() {
            // "/transform;" is 11 characters long, so start + 11 is the first character of the
            // parameter list. The list runs to the next '/' or to the end of the string.
            int start = url.indexOf("/transform;");
            if (start == -1) {
                return Collections.emptyMap();
            }

            Map<String, String> map = new LinkedHashMap<>();
            int end = url.indexOf('/', start + 11);
            String paramStr = (end == -1) ? url.substring(start + 11) : url.substring(start + 11, end);
            // Example: "…/transform;key=adjust;format=pdf;flag" gives {key=adjust, format=pdf,
            // flag=""}. Values are URL-decoded and names are not. A repeated name keeps its last
            // value, and insertion order is preserved for re-emission.
            for (String keyValueStr : paramStr.split(";")) {
                keyValueStr = keyValueStr.trim();
                if (!keyValueStr.isEmpty()) {
                    int eq = keyValueStr.indexOf('=');
                    if (eq == -1) {
                        map.put(keyValueStr, "");
                    } else {
                        String value = URLUtil.decodePart(keyValueStr.substring(eq + 1));
                        map.put(keyValueStr.substring(0, eq), value);
                    }
                }
            }

            return map;
        }

        @Override
        public String toString() {
            return url;
        }

    }

    /**
     * parameters is never null after construction; without a URL, a placeholder is built from the
     * fields just assigned.
     */
    private AssetTransformationImpl(String key, String format, String mimetype, TransformationParametersURL parameters) {
        if (key == null) {
            throw new NullPointerException("No key given for transformation");
        }
        this.key = key;
        this.format = format;
        this.mimetype = mimetype;
        if (parameters == null) {
            String url = createDummyUrl();
            parameters = new TransformationParametersURL(url);
        }
        this.parameters = parameters;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getFormat() {
        return format;
    }

    @Override
    public String getMimetype() {
        return mimetype;
    }

    @Override
    public String getDisplayName() {
        ResourceAsset ra = AssetTransformationUtil.getResourceAsset(key);
        // Falls back to the raw key when no resource asset exists for it.
        return (ra != null) ? ra.getName() : key;
    }

    @Override
    public boolean isMetaDataUsed() {
        return true;
    }

    @Override
    public void configure(Action action, TransformationInput input)
            throws ConfigurationFailedException, UserCancelledException, IOException {
        // Contacts no server; only rebuilds the parameters URL from the input.
        logger.info("Configure transformation " + input.sourceAsset + ": key=" + key + ", format=" + format
                + ", mimetype=" + mimetype);
        logger.info("Input parameters: " + input);

        // 0 for current version not existing
        int version = (input.sourceAsset.getCurrversion() == 0) ? 0 : input.sourceAsset.getVersion();
        // A current version of 0 means no current version exists, so 0 is passed and createURL
        // omits the /version/ segment; otherwise the asset's version is pinned.
        String urlString = createURL(input, version);
        parameters = new TransformationParametersURL(urlString);
    }

    @Override
    public TransformationOutput convert(Action action, TransformationInput input)
            throws Exception, UserCancelledException {
        try {
            logger.info("Converting " + input.sourceAsset + ": key=" + key + ", format=" + format + ", mimetype=" + mimetype);
            logger.info("Input parameters: " + input);

            // 0 for current version not existing
            int version = (input.sourceAsset.getCurrversion() == 0) ? 0 : input.sourceAsset.getVersion();
            String urlString = createURL(input, version);
            logger.info("Calling transformation URL: " + urlString);

            RMIResource resource = action.getSession().getRMIConnection().getResource(urlString);
            // Cancellation is checked only after the fetch returns, so a cancelled action still
            // waits for the resource.
            if (action.isCanceled() || Thread.currentThread().isInterrupted()) {
                throw new UserCancelledException();
            }

            // A mismatched content type is only logged, and the output is still labelled with the
            // requested mimetype.
            if (!mimetype.equals(resource.mimetype())) {
                logger.warning("wrong content type returned in transformation: requested=" + mimetype
                        + ", returned=" + resource.mimetype());
            }

            // The stored URL drops the version segment, so persisted settings refer to the asset
            // without a pinned version rather than the version just converted.
            if (version != 0) {
                urlString = createURL(input, 0);
            }
            parameters = new TransformationParametersURL(urlString);

            return new TransformationOutput(resource, mimetype);
        } catch (UserCancelledException e) {
            throw e;
        } catch (Throwable e) {
            ApplicationSession.getSession().throwDetailedException(e, "transformation-error", getDisplayName(), input.sourceAsset.getDisplayName());
            return null; // code never reached
        }
    }

    @Override
    public ShortUrl toURL(TransformationInput input, boolean includeAssetName) {
        // Like configure, this overwrites parameters as a side effect, so a later
        // storeSettingsIntoElementRel saves this URL.
        int version = (input.sourceAsset.getCurrversion() == 0) ? 0 : input.sourceAsset.getVersion();
        String urlString = createURL(input, version);
        parameters = new TransformationParametersURL(urlString);

        try {
            if (!includeAssetName) {
                return ShortUrlUtil.createShortUrlWithoutFilename(urlString);
            } else {
                // Appends the asset name and an extension for the mimetype to the URL, for use in
                // save dialogs.
                urlString = AssetTransformationUtil.createAssetNameUrl(urlString, input.getSourceAsset().getName(), getMimetype());
                return ShortUrlUtil.createShortUrlWithFilename(urlString);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to create short url", e);
            return null;
        }
    }

    /**
     * These names are always written by createURL itself from fields or input, so copying them
     * from the old URL would duplicate them or keep stale values, such as an old target-asset-id
     * when the input has no target.
     */
    private static final Collection<String> EXCLUDE_PARAM_NAMES
            = Arrays.asList("key", "format", "mimetype", "target-asset-id", "target-box-uid", "index", "group-name", "category");

    private String createDummyUrl() {
        // The ${asset-id} placeholder and unencoded values mark a URL that has not yet been built
        // from a real input.
        StringBuilder buf = new StringBuilder("evtator:///service/assets/asset/id/${asset-id}/transform");
        buf.append(";key=").append(key);
        buf.append(";format=").append(format);
        buf.append(";mimetype=").append(mimetype);
        return buf.toString();
    }

    private String createURL(TransformationInput input, int assetVersion) {
        StringBuilder buf = new StringBuilder("evtator:///service/assets/asset/id/");
        buf.append(input.sourceAsset.getId());
        if (assetVersion > 0) {
            buf.append("/version/").append(assetVersion);
        }
        buf.append("/transform");
        buf.append(";key=").append(URLUtil.encodePart(key));
        buf.append(";format=").append(URLUtil.encodePart(format));
        buf.append(";mimetype=").append(URLUtil.encodePart(mimetype));
        if (input.targetAsset != null) {
            buf.append(";target-asset-id=").append(input.targetAsset.getId());
        }
        BoxInterface box = input.getTargetBox();
        if (box != null) {
            String boxUid = box.getUid();
            if (boxUid != null) {
                buf.append(";target-box-uid=").append(boxUid);
            }
            AXml groupXml = box.getMetadata();
            if (groupXml != null) {
                // Category, index and group-name are written only when the box has metadata XML.
                // index is appended without encoding.
                if (box.getPlacementCategory() != null) {
                    buf.append(";category=").append(URLUtil.encodePart(box.getPlacementCategory()));
                }
                if (groupXml.getAttr("index",null) != null) {
                    buf.append(";index=").append(groupXml.getAttr("index"));
                }
                if (groupXml.getAttr("group-name",null) != null) {
                    buf.append(";group-name=").append(URLUtil.encodePart(groupXml.getAttr("group-name")));
                }
            }
        }
        // Values from the previous URL were decoded by asMap and are re-encoded here, so they
        // round-trip without double encoding.
        if (parameters != null) {
            Map<String, String> params = parameters.asMap();
            for (Map.Entry<String, String> e : params.entrySet()) {
                String name = e.getKey();
                if (!EXCLUDE_PARAM_NAMES.contains(name)) {
                    buf.append(';').append(e.getKey());
                    String value = e.getValue();
                    if (value != null) {
                        buf.append('=').append(URLUtil.encodePart(value));
                    }
                }
            }
        }
        return buf.toString();
    }

    @Override
    public boolean isEqualTo(AssetElementRel<?> elementRel) {
        // Only key and format are compared; mimetype and extra parameters are ignored. An element
        // with no URL never matches.
        String url = elementRel.getUrl();
        if (url == null) {
            return false;
        }
        TransformationParametersURL p = new TransformationParametersURL(url);
        Map<String, String> params = p.asMap();
        return key.equals(params.get("key"))
                && format.equals(params.get("format"));
    }

    @Override
    public boolean isEqualTo(AssetTransformation other) {
        if (this == other) {
            return true;
        }
        // Other AssetTransformation types never match, even with the same key and format.
        if (!(other instanceof AssetTransformationImpl)) {
            return false;
        }
        return other.getKey().equals(key) && other.getFormat().equals(format);
    }

    @Override
    public String toString() {
        return key + "[" + format + ", " + mimetype + "]";
    }

    @Override
    public void storeSettingsIntoElementRel(ChildAssetElementRel elementRel) {
        if (parameters == null) {
            throw new IllegalStateException("Transformation not yet called or configured.");
        }
        // Saves the current URL, which is still the placeholder unless configure, convert or toURL
        // has run.
        elementRel.setUrl(parameters.url);
        elementRel.setChildStorageMimetype(mimetype);
        elementRel.setChildStorageKey(null);
        elementRel.setHasPlacedAttributes(true);

        AXml xmlData = elementRel.getXmldata();
        // XML data holding a server-action element is dropped once the element rel takes over the
        // transformation settings.
        if (xmlData != null && xmlData.find("server-action") != null) {
            elementRel.setXmldata(null);
        }
    }

    @Override
    public AXml toXml() {
        if (parameters == null) {
            throw new IllegalStateException("Transformation not yet called or configured.");
        }
        AXml xml = AXml.createElement("transformation");
        xml.setAttr("url", parameters.url);
        return xml;
    }

    @Override
    public boolean isForLayoutGroup() {
        return false;
    }

    @Override
    public List<LayoutCommand> createCommands(Action action, TransformationInput input)
            throws Exception {
        // A normal asset transformation has no layout commands; null signals this, as the
        // interface specifies.
        return null;
    }

    @Override
    public boolean canUseVFS() {
        return true;
    }

}
