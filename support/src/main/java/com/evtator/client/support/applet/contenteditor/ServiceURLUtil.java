package com.evtator.client.support.applet.contenteditor;

import com.evtator.client.support.applet.misc.ParseException;
import com.evtator.client.support.applet.structureeditor.CustomContentHandler;
import com.evtator.client.support.applet.util.MiscUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Utilities for evtator service URLs.
 */
public final class ServiceURLUtil {

    /**
     * Matrix parameter names used in transform URLs.
     */
    public static final String PARAM_TARGET_ASSET_ID = "target-asset-id";
    public static final String PARAM_FORMAT = "format";
    public static final String PARAM_MODE = "mode";

    private static final String PROTOCOL = "evtator";
    private static final Logger logger = MiscUtil.getLogger();


    public static URL createMasterFileURL(long assetID, int assetVersion) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("/service/assets/asset/id/").append(assetID);
            if (assetVersion >= 0) {
                sb.append("/version/").append(assetVersion);
            }
            sb.append("/storage/master/file");

            String path = sb.toString();

            // The URL has no host, so it prints as "evtator:/service/...".
            return new URL(PROTOCOL, null, path);
        } catch (MalformedURLException e) {
            // The URL constructor throws here only for an unknown protocol, so a "evtator"
            // handler must be registered.
            throw new RuntimeException(e);      // never happens
        }
    }


    /**
     * Creates the URL string used as service URL, e.g. in hrefs.
     */
    public static String createURLString(long assetID) {
        return "evtator:///service/assets/asset/id/" + assetID;
    }

    /**
     * Creates the URL string used as service URL, e.g. in hrefs.
     *
     * @param assetVersion optional => -1
     */
    public static String createURLString(long assetID, int assetVersion) {
        StringBuilder sb = new StringBuilder();
        sb.append("evtator:///service/assets/asset/id/").append(assetID);
        if (assetVersion >= 0) {
            sb.append("/version/").append(assetVersion);
        }
        return sb.toString();
    }


    /**
     * Creates a URL for the given child asset information. Note that the link information doesn't include the target asset id, if it is to be included, the other convenience method must be used.
     * If the information object contains a transformation key, a complete transformation URL is created, if not only the master URL.
     *
     * @return the URL or null if the given info object is null.
     * @see #createURL(CustomContentHandler.ChildAssetInfo, long)
     */
    public static URL createURL(CustomContentHandler.ChildAssetInfo linkInfo) {
        return createURL(linkInfo, -1);
    }

    /**
     * Creates a URL for the given child asset information. If a target asset is given or the information object contains a format key, these are passed as parameters to the URL.
     * If the information object contains a transformation key, a complete transformation URL is created, if not only the master URL.
     *
     * @param targetAssetId if positive passed as parameter
     * @return the URL or null if the given info object is null.
     */
    public static URL createURL(CustomContentHandler.ChildAssetInfo cai, long targetAssetId) {
        if (cai == null)
            return null;
        Map<String, String> params = new HashMap<String, String>();
        if (cai.formatKey != null)
            params.put(PARAM_FORMAT, cai.formatKey);
        // Zero and negative ids are treated as absent.
        if (targetAssetId > 0)
            params.put(PARAM_TARGET_ASSET_ID, String.valueOf(targetAssetId));
        return createURL(cai.childAssetId, cai.childAssetVersion, cai.transformKey, params);
    }

    /**
     * Creates URL for transformation without a fixed version.
     *
     * @param parameters for transformation or null if none.
     */
    public static URL createURL(long assetID, String transformKey, Map<String, String> parameters) {
        return createURL(assetID, -1, transformKey, parameters);
    }

    /**
     * Creates URL for transformation with a fixed version.
     *
     * @param assetVersion optional or -1
     * @param formatKey passed as format parameter
     */
    public static URL createURL(long assetID, int assetVersion, String transformKey, String formatKey) {
        Map<String, String> params = new HashMap<String, String>();
        // The format parameter is always added, even when formatKey is null, giving
        // ";format=null".
        params.put(PARAM_FORMAT, formatKey);
        return createURL(assetID, assetVersion, transformKey, params);
    }

    /**
     * Creates URL for transformation with a fixed version; without transform key the master file URL is created.
     *
     * @param assetVersion optional or -1
     * @param parameters for transformation or null if none.
     */
    public static URL createURL(long assetID, int assetVersion, String transformKey, Map<String, String> parameters) {
        // Without a transform key the parameters are ignored and the master file URL is returned.
        if (transformKey == null) {
            return createMasterFileURL(assetID, assetVersion);

        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("/service/assets/asset/id/").append(assetID);
            if (assetVersion >= 0) {
                sb.append("/version/").append(assetVersion);
            }
            // The key and parameter values are appended without encoding, so a ";" or "=" in them
            // breaks ServiceURLParser on read-back.
            sb.append("/transform;key=").append(transformKey);
            if (parameters != null && !parameters.isEmpty()) {
                // HashMap gives no fixed order, so parameter order in the URL can vary between
                // runs.
                for (String key : parameters.keySet()) {
                    sb.append(";").append(key).append("=").append(parameters.get(key));
                }
            }
            String path = sb.toString();

            try {
                return new URL(PROTOCOL, null, path);
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);      // never happens
            }
        }
    }


    /**
     * Returns a child asset info with the asset information present in the given URL.
     * @return the info object or null if the given URL is neither a valid evtator service URL nor an asset ID.
     */
    public static CustomContentHandler.ChildAssetInfo getChildAssetInfoFromURL(String urlStr) {
        if (urlStr == null) {
            return null;
        }

        URL url = toURL(urlStr);
        if (url != null && PROTOCOL.equals(url.getProtocol())) {
            // this looks like a evtator service URL
            String path = url.getPath();
            try {
                ServiceURLParser parsedAsset = new ServiceURLParser(path);
                return new CustomContentHandler.ChildAssetInfo(parsedAsset.getAssetId(), parsedAsset.getAssetVersion(), parsedAsset.getTransformKey(), parsedAsset.getFormatKey());

            } catch (ParseException e) {
                logger.warning("Invalid url: "+urlStr);
                return null;
            }
        }
        // try in case of a raw asset id from old implementation
        try {
            // A raw id carries version -1, meaning no fixed version.
            return new CustomContentHandler.ChildAssetInfo(Long.parseLong(urlStr), -1, null, null);
        } catch (NumberFormatException e) {
            // it's not our ID
            logger.warning("Invalid url (format or protocol): '"+urlStr+"'");
            return null;
        }
    }


    /**
     * Convert to URL.
     * @return null if failed to create URL
     */
    private static URL toURL(String urlStr) {
        if (urlStr == null) {
            return null;
        }

        try {
            return new URL(urlStr);
        } catch (MalformedURLException e) {
            return null;
        }
    }

}
