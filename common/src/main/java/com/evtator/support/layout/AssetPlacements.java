/*
 * Converts between asset service URLs and placement objects in both directions. ServiceURLParser
 * reads the URL once, in its constructor, moving a cursor forward to fill in the asset id,
 * version, element index, storage key and transformation parameters. Its toPlacement methods copy
 * these fields into the private Placement class. Placement turns them back into a URL with
 * toEvtatorURL, which writes the prefix, an optional version and then either the transformation
 * parameters or the storage path. createPlacementFromRestURL and createPlacementFromElementRel
 * wrap the parser and turn its ParseException into MalformedURLException or null.
 */
package com.evtator.support.layout;

import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.ChildAssetElementRel;

import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Placements described by service URLs:
 * <pre>
 * evtator:///service/assets/asset/id/ID[/version/V][/element/actual/INDEX][/storage/KEY/file]
 * evtator:///service/assets/asset/id/ID[/version/V]/transform;key=KEY[;format=FORMAT][;name=value...]
 * </pre>
 * A URL with neither storage nor transformation places the asset's metadata only.
 */
public final class AssetPlacements {

    private static final String PREFIX = "evtator://";
    private static final String ASSET_PATH = "/service/assets/asset/id/";

    private AssetPlacements() {
    }

    /** A service URL could not be parsed. */
    public static class ParseException extends Exception {
        private static final long serialVersionUID = 1L;

        public ParseException(String message) {
            super(message);
        }
    }

    /** Parses an asset service URL (or a plain asset id). */
    public static class ServiceURLParser {
        private final String text;
        /**
         * Position in text of the next unread character; accept, segment and number each advance
         * it, so parse must call them in URL order.
         */
        private int cursor;
        private long assetId;
        private int assetVersion;
        /**
         * Stays -1 when the URL names no element; both toPlacement methods clamp that to 0.
         */
        private int elementIndex = -1;
        private String storageKey;
        private String transformKey;
        private String formatKey;
        /**
         * An immutable empty map until a transformation is parsed; after that, the ordered map of
         * all its parameters, key and format included.
         */
        private Map<String, String> parameters = Collections.emptyMap();

        public ServiceURLParser(String text) throws ParseException {
            this.text = text;
            parse();
        }

        private static String path(String url) {
            return url.startsWith(PREFIX) ? url.substring(PREFIX.length()) : url;
        }

        public static boolean isAssetServicePathPraefix(String url) {
            return url != null && path(url).startsWith(ASSET_PATH);
        }

        public static boolean isResourceServicePathPraefix(String url) {
            return url != null && path(url).startsWith("/service/resources/");
        }

        public static boolean isFileSystemServicePathPraefix(String url) {
            return url != null && path(url).startsWith("/service/filesystem/");
        }

        /** Whether the URL is that of a transformation of an asset. */
        public static boolean isTransformationPathPraefix(String url) {
            // Requires the semicolon, so a URL ending in "/transform" with no parameters does not
            // count as a transformation here.
            return isAssetServicePathPraefix(url) && path(url).contains("/transform;");
        }

        static Map<String, String> transformationParameters(String url) {
            // Searches the whole URL, not just the path; with no match a fresh, modifiable map is
            // returned.
            int i = url != null ? url.indexOf("/transform;") : -1;
            if (i < 0) {
                return new LinkedHashMap<String, String>();
            }
            // Passes the text from the first ';' on; the empty piece before that ';' has no '='
            // and is dropped by parameters.
            return parameters(url.substring(i + "/transform".length()));
        }

        /**
         * Splits the text up to the first '/' at ';' into name=value pairs and keeps their order.
         * Pieces without '=' or with an empty name are skipped, and a later duplicate name
         * replaces the earlier value. Example: ";key=thumb;format=png;label=a+b%20c" gives
         * key=thumb, format=png and label "a+b c". A malformed '%' escape makes URLDecoder throw
         * IllegalArgumentException.
         */
        private static Map<String, String> parameters(String s) {
            Map<String, String> result = new LinkedHashMap<String, String>();
            int slash = s.indexOf('/');
            for (String part : (slash >= 0 ? s.substring(0, slash) : s).split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    String v = part.substring(eq + 1);
                    // only a value with '%' escapes is decoded, and a '+' in it stays a plus
                    result.put(part.substring(0, eq),
                            v.indexOf('%') < 0 ? v : URLDecoder.decode(v.replace("+", "%2B"), StandardCharsets.UTF_8));
                }
            }
            return result;
        }

        /**
         * Consumes s only if it occurs exactly at the cursor; otherwise the cursor stays put, so
         * an alternative can be tried.
         */
        private boolean accept(String s) {
            if (text.startsWith(s, cursor)) {
                cursor += s.length();
                return true;
            }
            return false;
        }

        /**
         * Returns the text from the cursor up to the next '/' or the end, and leaves the cursor on
         * that '/', ready for the next accept.
         */
        private String segment() {
            int end = text.indexOf('/', cursor);
            end = end < 0 ? text.length() : end;
            String s = text.substring(cursor, end);
            cursor = end;
            return s;
        }

        /**
         * Reads the next segment as a number; an empty or non-numeric segment, such as "abc" in
         * ".../id/abc", becomes a ParseException naming what was expected.
         */
        private long number(String what) throws ParseException {
            try {
                return Long.parseLong(segment());
            } catch (NumberFormatException e) {
                throw new ParseException("Failed to parse " + what + " from " + text);
            }
        }

        private void parse() throws ParseException {
            // The scheme is optional, so the result of accept is ignored.
            accept(PREFIX);
            // Text that does not start with the asset path is tried as a bare asset id: " 42 "
            // gives asset 42 with version 0, placing metadata only.
            if (!accept(ASSET_PATH)) {
                try {
                    assetId = Long.parseLong(text.trim());
                    return;
                } catch (NumberFormatException e) {
                    throw new ParseException("Failed to parse service URL or asset ID from " + text);
                }
            }
            // From here the order is fixed: id, optional version, then either a transformation or
            // an optional element and storage. Parts in another order are not recognised, and text
            // after the last recognised part, such as the trailing "/file", is ignored.
            assetId = number("asset id");
            if (accept("/version/")) {
                assetVersion = (int) number("asset version");
            }
            // A transformation ends the parse, so element and storage parts after it are never
            // read.
            if (accept("/transform")) {
                try {
                    // parameters stops at the next '/', so only the ';' list right after
                    // "/transform" is read; a bad escape surfaces as IllegalArgumentException and
                    // is reported as a parse failure.
                    parameters = parameters(text.substring(cursor));
                } catch (IllegalArgumentException e) {
                    throw new ParseException("Failed to parse transformation parameters from " + text);
                }
                // The key parameter is mandatory; format is optional and stays null when absent.
                transformKey = parameters.get("key");
                if (transformKey == null) {
                    throw new ParseException("Transform key missing in " + text);
                }
                formatKey = parameters.get("format");
                return;
            }
            // Both element prefixes set the same index; which one was used is not kept, and
            // toEvtatorURL always writes "actual".
            if (accept("/element/actual/") || accept("/element/target/")) {
                elementIndex = (int) number("element index");
            }
            if (accept("/storage/")) {
                // The storage key is a single path segment, so it never contains '/'.
                storageKey = segment();
                if (storageKey.isEmpty()) {
                    throw new ParseException("Failed to parse storage key from " + text);
                }
            }
        }

        public long getAssetId() {
            return assetId;
        }

        /** The version, 0 if the URL has none. */
        public int getAssetVersion() {
            return assetVersion;
        }

        /** The element index, -1 if the URL has none. */
        public int getElementIndex() {
            return elementIndex;
        }

        public String getStorageKey() {
            return storageKey;
        }

        public String getTransformKey() {
            return transformKey;
        }

        public String getFormatKey() {
            return formatKey;
        }

        public AssetCacheKey getAssetKey() {
            return new AssetCacheKey(assetId, assetVersion);
        }

        /** The placement the URL describes, of the given asset. */
        public AssetPlacementI toPlacement(Asset asset) {
            // Takes the id and version from the given asset, not from the URL, so the URL's own
            // version is ignored.
            return new Placement(asset.getId(), asset.getVersion(), Math.max(0, elementIndex), storageKey, transformKey,
                    formatKey, parameters);
        }

        /**
         * Unversioned placements get version 0, the same value a URL without a version yields, so
         * toEvtatorURL writes no version for either.
         */
        AssetPlacementI toPlacement(boolean versioned) {
            return new Placement(assetId, versioned ? assetVersion : 0, Math.max(0, elementIndex), storageKey,
                    transformKey, formatKey, parameters);
        }
    }

    /** The placement of a service URL, or null for no URL; a URL that is no service URL throws. */
    public static AssetPlacementI createPlacementFromRestURL(String url, boolean versioned) throws MalformedURLException {
        try {
            // A bare asset id such as "42" is accepted too and gives a metadata placement.
            return url != null ? new ServiceURLParser(url).toPlacement(versioned) : null;
        } catch (ParseException e) {
            throw new MalformedURLException(e.getMessage());
        }
    }

    /** The placement of the URL of the element relation, or null. */
    public static AssetPlacementI createPlacementFromElementRel(ChildAssetElementRel elemRel, boolean versioned) {
        try {
            // Any parse failure becomes null, so callers cannot tell a malformed URL from a
            // missing one.
            return createPlacementFromRestURL(elemRel.getUrl(), versioned);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Immutable snapshot of a parsed URL; the parameters map is shared with the parser and with
     * clones, and this class only reads it.
     */
    private static final class Placement implements AssetPlacementI {
        private final long assetId;
        private final int version;
        private final int elementIndex;
        private final String storageKey;
        private final String transformKey;
        private final String formatKey;
        private final Map<String, String> parameters;

        Placement(long assetId, int version, int elementIndex, String storageKey, String transformKey, String formatKey,
                Map<String, String> parameters) {
            this.assetId = assetId;
            this.version = version;
            this.elementIndex = elementIndex;
            this.storageKey = storageKey;
            this.transformKey = transformKey;
            this.formatKey = formatKey;
            this.parameters = parameters;
        }

        public long getAssetId() {
            return assetId;
        }

        public int getAssetElementIndex() {
            return elementIndex;
        }

        /**
         * Transformation wins over storage, which wins over metadata, matching the order in which
         * parse tries them.
         */
        public PlacementType getPlacementType() {
            return transformKey != null ? PlacementType.Transformation
                    : storageKey != null ? PlacementType.StorageItem : PlacementType.Metadata;
        }

        public String getStorageKey() {
            return storageKey;
        }

        public String getTransformationKey() {
            return transformKey;
        }

        public String getTransformationFormat() {
            return formatKey;
        }

        public boolean hasPlacedMetaData() {
            return getPlacementType() == PlacementType.Metadata;
        }

        /**
         * Only placements of this class can be equal; any other AssetPlacementI implementation
         * compares false. Transformation parameters other than key and format are not compared,
         * and the element index counts only for storage items. Example: storage placements of
         * asset 7 with key "main" at indexes 0 and 1 differ, while two metadata placements with
         * different indexes are equal.
         */
        public boolean isEqualPlacement(AssetPlacementI other, boolean compareVersion) {
            if (!(other instanceof Placement)) {
                return false;
            }
            Placement o = (Placement) other;
            return assetId == o.assetId && (!compareVersion || version == o.version) && getPlacementType() == o.getPlacementType()
                    && (getPlacementType() != PlacementType.StorageItem || elementIndex == o.elementIndex)
                    && Objects.equals(storageKey, o.storageKey) && Objects.equals(transformKey, o.transformKey)
                    && Objects.equals(formatKey, o.formatKey);
        }

        /**
         * Keeps every field except id and version, including the shared parameters map.
         */
        public AssetPlacementI cloneWithNewAsset(long newAssetId, int newVersion) {
            return new Placement(newAssetId, newVersion, elementIndex, storageKey, transformKey, formatKey, parameters);
        }

        public String toEvtatorURL(boolean versioned) {
            StringBuilder sb = new StringBuilder(PREFIX).append(ASSET_PATH).append(assetId);
            if (versioned && version > 0) {
                sb.append("/version/").append(version);
            }
            if (transformKey != null) {
                sb.append("/transform");
                // Works on a copy so the shared map is left unchanged. Putting key and format into
                // a LinkedHashMap keeps their position if the map already holds them, and
                // otherwise appends them after the other parameters.
                Map<String, String> params = new LinkedHashMap<String, String>(parameters);
                params.put("key", transformKey);
                if (formatKey != null) {
                    params.put("format", formatKey);
                }
                for (Map.Entry<String, String> e : params.entrySet()) {
                    // URLEncoder writes a space as '+', which parameters would keep as a literal
                    // plus, so each '+' becomes "%20". A real '+' is already encoded as "%2B" and
                    // survives a round trip.
                    sb.append(';').append(e.getKey()).append('=')
                            .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8).replace("+", "%20"));
                }
            } else if (storageKey != null) {
                sb.append("/element/actual/").append(elementIndex).append("/storage/").append(storageKey).append("/file");
            }
            return sb.toString();
        }

        @Override
        public String toString() {
            // Uses the versioned form, so the version appears whenever it is positive.
            return toEvtatorURL(true);
        }
    }
}
