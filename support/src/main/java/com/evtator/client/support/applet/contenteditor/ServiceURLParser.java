package com.evtator.client.support.applet.contenteditor;

import com.evtator.client.support.applet.misc.ParseException;
import com.evtator.client.support.applet.misc.TextUtil;
import com.evtator.client.support.applet.structureeditor.CustomContentHandler;
import com.evtator.client.support.applet.util.MiscUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * Parses evtator service URLs into information like asset id, version, storage key
 */
@Deprecated
public class ServiceURLParser {

    /**
     * The input is scanned left to right and cursor only ever moves forward; every helper below
     * reads and advances it.
     */
    private final String text;
    private int cursor = 0;

    private long assetId;
    private int assetVersion;
    /**
     * Stays -1 unless an "/element/actual/" or "/element/target/" segment is present.
     */
    private int elementIndex = -1;
    private String storageKey;
    private String transformKey;
    private String formatKey;
    private Map<String, String> transformationParameters;


    /**
     * Parsing runs in the constructor, so a constructed instance always holds a fully parsed URL
     * or the constructor threw.
     */
    public ServiceURLParser(String text) throws ParseException {
        this.text = text;
        parse();
    }

    /**
     * Only id, version, transform key and format key are passed on; element index, storage key and
     * other matrix parameters are dropped.
     */
    public static CustomContentHandler.ChildAssetInfo parse(String text) throws ParseException {
        // parse asset info
        ServiceURLParser p = new ServiceURLParser(text);
        return new CustomContentHandler.ChildAssetInfo(p.assetId, p.assetVersion, p.transformKey, p.formatKey);
    }


    public long getAssetId() {
        return assetId;
    }
    public int getAssetVersion() {
        return assetVersion;
    }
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
    /** optional or null */
    public Map<String, String> getTransformationParameters() {
        return transformationParameters != null ? Collections.unmodifiableMap(transformationParameters) : null;
    }



    private void parse() throws ParseException {
        text("evtator:");
        text("//");
        // Without the service prefix the whole text must be a plain asset id such as "123"; any
        // other text raises ParseException.
        if (text("/service/assets/asset/id/")) {
            assetId = number();
            // number() returns -1 on a non-numeric segment, so a negative value here means parsing
            // failed.
            if (assetId < 0)
                throw new ParseException("Failed to parse assetId from "+text);
            if (text("/version/")) {
                // The cast to int truncates versions above Integer.MAX_VALUE without an error.
                assetVersion = (int) number();
                if (assetVersion < 0)
                    throw new ParseException("Failed to parse asset version from "+text);
            }
            // parse transform (assuming that's the rest of the URL if there is one)
            if (text("/transform")) {
                transformationParameters = matrixParameters();
                // matrixParameters() returns null when no ";" follows "/transform", so a bare
                // ".../transform" fails here.
                if (transformationParameters == null)
                    throw new ParseException("Failed to parse parameters from "+text);
                transformKey = transformationParameters.get("key");
                if (transformKey == null)
                    throw new ParseException("Transform key missing in "+text);
                formatKey = transformationParameters.get("format");

            } else {
                // check for older URLs:  .../asset/id/3189535/version/1/element/actual/0/storage/master/file
                if (text("/element/actual/") || text("/element/target/")) {
                    elementIndex = (int) number();
                    if (elementIndex < 0)
                        throw new ParseException("Failed to parse element index from "+text);
                }
                if (text("/storage/")) {
                    // Takes the text up to the next "/", so ".../storage/master/file" yields
                    // "master".
                    storageKey = text();
                    if (storageKey.length() == 0)
                        throw new ParseException("Failed to parse storage key from "+text);
                }
            }
        } else {
            // it's not a service URL, so try asset ID
            try {
                // The cursor has not moved past an unmatched prefix, so the full original text is
                // parsed.
                assetId = Long.parseLong(text);
            } catch (NumberFormatException e) {
                throw new ParseException("Failed to parse service URL or asset ID from "+text);
            }
        }
    }

    /**
     * Checks whether next text matches and, if so, moves past it.
     */
    private boolean text(String prefix) {
        // Matches at the cursor only, not anywhere later in the text.
        if (text.startsWith(prefix, cursor)) {
            cursor += prefix.length();
            return true;
        }
        return false;
    }


    /**
     * Extracts rest of text up to next "/" or end.
     *
     * @return the text
     */
    private String text() {
        int endIndex = TextUtil.indexOfOrEnd(text, "/", cursor);
        String substring = text.substring(cursor, endIndex);
        cursor = endIndex;
        return substring;
    }


    /**
     * Extracts next number up to next "/" or end.
     * Returns -1 on number format exception
     */
    private long number() {
        // The number runs up to the next "/" or the end; on failure the cursor stays put so the
        // caller can report the error.
        int endIndex = TextUtil.indexOfOrEnd(text, "/", cursor);
        try {
            String substring = text.substring(cursor, endIndex);
            long n = Long.parseLong(substring);
            cursor = endIndex;
            return n;
        } catch (NumberFormatException e) {
            // Negative numbers cannot be told apart from a parse failure, so callers treat any
            // negative value as an error.
            return -1;
        }
    }


    /**
     * Extracts text up to given substring, which must be present; if opt is true, the extracted text may be empty.
     *
     * @param itemName to use in exception
     */
    private String upTo(String subString, boolean opt, String itemName) throws ParseException {
        // With opt false an empty item (the delimiter right at the cursor) counts as missing; the
        // cursor stops on the delimiter, not after it.
        int endIndex = text.indexOf(subString, cursor);
        if (endIndex >= 0 && (opt || endIndex != cursor)) {
            String result = text.substring(cursor, endIndex);
            cursor = endIndex;
            return result;
        }
        throw new ParseException("Failed to parse " + itemName + " from " + text.substring(cursor) + "'");
    }


    /**
     * Parses the rest of the string as matrix parameters, i.e. key-value pairs
     * ";" => Separator character required before each parameter
     * TOKEN '=' VALUE => Parameter key and value (see 'encodePart')
     *
     * @return the parameters or null if there are none
     */
    private Map<String, String> matrixParameters() throws ParseException {
        Map<String, String> result = null;

        // Each parameter must be preceded by ";"; parsing stops at the first position without one,
        // ignoring the rest.
        while (text(";")) {
            if (result == null) {
                result = MiscUtil.newHashMap();
            }

            String key = upTo("=", false, "parameter key");
            // Skips the "=" that upTo left the cursor on.
            cursor++;
            // A value ends at the next ";", or failing that at the next "/", or at the end;
            // "key=bla:bla;format=x" gives "bla:bla" then "x".
            int valueEnd = text.indexOf(';', cursor);
            if (valueEnd < 0) {
                valueEnd = text.indexOf('/', cursor);
            }
            if (valueEnd < 0) {
                valueEnd = text.length();
            }

            // A duplicate key overwrites the earlier value.
            String value = value(text.substring(cursor, valueEnd));

            result.put(key, value);
            cursor = valueEnd;
        }

        return result;
    }


    /**
     * Decodes the given value, unless it is a plain string
     */
    private String value(String encodedValue) throws ParseException {
        // Values without "%" are returned untouched, so a literal "+" stays a "+".
        if (encodedValue.indexOf('%') == -1) {
            return encodedValue;
        }

        // Only values containing "%" reach decodePart; a "%" without two hex digits fails the parse.
        try {
            return URLUtil.decodePart(encodedValue);
        } catch (IllegalArgumentException e) {
            throw new ParseException("Failed to parse parameter value from "+text);
        }
    }


    static final class URLUtil {

        public static String encodePart(String part) {
            try {

                // URLEncoder does plus for spaces, which is correct for form encoded key-values, but not desired component of a URL path; so we do some magic...
                if (part != null) {
                    part = URLEncoder.encode(part, "UTF-8");
                    if (part.indexOf('+') >= 0) {
                        // "a b" encodes to "a+b", which becomes "a%20b".
                        part = part.replace("+", "%20");
                    }
                }
                return part;

            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported by the JVM, so this cannot happen in practice.
                throw new IllegalStateException();
            }
        }

        public static String decodePart(String encodedPart) {
            try {

                if (encodedPart == null) {
                    return encodedPart;
                }

                // URLDecoder AFAIK "incorrectly" decodes pluses as spaces, unlike %20.
                if (encodedPart.indexOf('+') >= 0) {
                    // Escaping "+" first keeps it a literal plus, so "a+b" decodes to "a+b" rather
                    // than "a b".
                    encodedPart = encodedPart.replace("+", "%2B");
                }
                return URLDecoder.decode(encodedPart, "UTF-8");

            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException();
            }
        }

        /**
         * Converts a "file" URl into an actual File object. The used format is as follows
         *
         * fileUrl: file:[path]     (file url scheme)
         * path: / driveletterpath | networkpath | unixpath (path from UNIX root)
         * driveletterpath: [a-zA-Z] : /FILE_PATH_COMPONENT
         * networkpath: / /FILE_PATH_COMPONENT
         * unixpath: /FILE_PATH_COMPONENT
         * FILE_PATH_COMPONENT: any chars (usually escaped) except File.separatorChar (any of '//' or '\')
         *
         * examples:
         *
         * file:d:/subdir/file.doc
         * file:/d:/subdir/file.doc
         * file:///d:/subdir/file.doc
         * file://servername/sharedir/subdir/file.doc
         * file:/etc/passwd
         */
        public static File urlToFile(String fileUrl) throws MalformedURLException {
            if (fileUrl == null) {
                throw new MalformedURLException("no URL");
            }
            // The whole URL is decoded before the protocol check, so escaped characters in the
            // scheme would also be decoded.
            String path = decodePart(fileUrl);
            if (!path.startsWith("file:")) {
                throw new MalformedURLException("Illegal file URL (wrong protocol): " + fileUrl);
            }
            path = path.substring(5);
            if (path.startsWith("///")) {  // local drive and unix paths or start new file tree on windows
                if (isDriveLetter(path, 3)) {  // drive letter:   e. g. file:///C:/file
                    path = path.substring(3);  // remove leading "///" for final path
                } else {  // keep network path information on windows: e. g. file:///file -> /file
                    // Keeps one leading slash: "///file" becomes "/file".
                    path = path.substring(2);
                }
            } else if (path.startsWith("//")) {
                // pathArr separators are compared with pathSeparatorChar here, not separatorChar.
                if (File.pathSeparatorChar == '\\') {
                    // here e. g. file://localhost/sessionId/documentName.doc
                    path = path.replace('/', '\\');  // "\\" + server + path  -> windows network file
                }
            } else if (path.startsWith("/") && isDriveLetter(path, 1)) {  // local drive letter
                path = path.substring(1);
            }
            return new File(path);
        }

        /**
         * Converts a "file" File object into an actual URL. The used format is as follows
         *
         * fileUrl: file:[path]     (file url scheme)
         * path: / driveletterpath | networkpath | unixpath (path from UNIX root)
         * driveletterpath: [a-zA-Z] : /FILE_PATH_COMPONENT
         * networkpath: / /FILE_PATH_COMPONENT
         * unixpath: /FILE_PATH_COMPONENT
         * FILE_PATH_COMPONENT: any chars (usually escaped) except File.separatorChar (any of '//' or '\')
         *
         * examples:
         *
         * file:d:/subdir/file.doc
         * file:/d:/subdir/file.doc
         * file:///d:/subdir/file.doc
         * file:////servername/sharedir/subdir/file.doc
         * file:/etc/passwd
         */
        public static String fileToUrl(File file) {
            String path = file.getPath();
            if (File.separatorChar != '/') {
                path = path.replace(File.separatorChar, '/');
            }

            // A path like "C:/x" gets a leading "/", so the drive sits in element 1 of the split.
            if (path.length() >= 3 && isDriveLetter(path, 0)) {
                path = "/" + path;
            }

            String[] pathArr = path.split("/");
            for (int i = 0; i < pathArr.length; i++) {
                // The drive element such as "C:" is not encoded, so its colon survives as ":"
                // rather than "%3A".
                if (i == 1 && isDriveLetter(pathArr[i], 0)) {
                    continue;
                }

                pathArr[i] = encodePart(pathArr[i]);
            }

            StringBuilder buf = new StringBuilder("file:");
            for (int i = 0; i < pathArr.length; i++) {
                if (i > 0) {
                    buf.append('/');
                }

                buf.append(pathArr[i]);
            }

            return buf.toString();
        }

        public static boolean isDriveLetter(String path, int index) {
            // At least two characters are needed from index on, for the letter and the colon.
            if (index > path.length() - 2)
                return false;
            char c = path.charAt(index);
            if (path.charAt(index + 1) != ':'|| !((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))) {
                return false;
            }
            // The drive must be followed by end, "/" or the platform separator, so "C:x" is not a
            // drive letter.
            return (index + 2 == path.length()
                    || path.charAt(index + 2) == '/'
                    || path.charAt(index + 2) == File.separatorChar);
        }

        /**
         * Checks whether the path is supposed to be a absolute file path
         */
        public static boolean isAbsoluteFilePath(String fileUrl) {
            if (fileUrl == null) {
                return false;
            }
            // Index 5 is just after "file:", so "file:d:/x" counts as absolute.
            return fileUrl.startsWith("file:/") || (fileUrl.startsWith("file:") && isDriveLetter(fileUrl, 5));
        }
    }


    public static void main(String[] args) {
        for (String path : Arrays.asList(
                "/service/assets/asset/id/123/version/2/transform;key=bla:bla;format=xyz",
                "/service/assets/asset/id/123/transform;key=bla:bla;format=x%20yz",
                "/service/assets/asset/id/123/transform;key=bla:bla",
                "/service/assets/asset/id/123/transform;format=x%20yz",
                "/service/assets/asset/id/123/transform"
        )) {
            try {

                ServiceURLParser p = new ServiceURLParser(path);
                System.err.println("assetId: " + p.getAssetId());
                System.err.println("assetVersion: " + p.getAssetVersion());
                System.err.println("transformKey: '" + p.transformKey + "'");
                System.err.println("formatKey: '" + p.getFormatKey() + "'");
                System.err.println("parameters: " + p.getTransformationParameters());
                System.err.println();

            } catch (ParseException e) {
                System.err.println("Parse exception " + e);
            }
        }
    }

}
