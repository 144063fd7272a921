package com.evtator.client.support.util;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.CancelerImpl;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.vfs.VFileSystemFactory;
import com.evtator.client.support.vfs.VirtualFs;
import com.evtator.model.corpus.impl.ShortUrl;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.support.io.FileURL;
import com.evtator.support.io.URLUtil;
import com.evtator.support.util.HexDump;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXml;
import com.evtator.support.xml.xpath.XPathException;

import java.io.File;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds and resolves short asset URLs so that files mirrored by the virtual file system stay
 * within the Windows path length limit; all state is static and shared.
 */
public class ShortUrlUtil {

    
    private static final Logger logger = Logger.getLogger(ShortUrlUtil.class.getName());

    /** Maximum length of absolute file paths under Microsoft Windows. */
    public static final int MAX_WINDOWS_FILE_PATH_LENGTH = 259;
    /** Minimum number of characters to attach to the ellipsis for each side. */
    public static final int MIN_FILENAME_PREFIX_LENGTH = 10;
    /**
     * Inserted between head and tail when truncateFileName cuts a name; its three characters count
     * toward the length budget.
     */
    public static final String ELLIPSIS = "...";
    
    
    
    public static final String URL_ASSET_SERVICE_PREFIX = "evtator:///service/assets";
    private static final String URL_ASSET_PREFIX = "service/assets/asset/id/";
    private static final String URL_CURRVERSION_PATH_PREFIX = "/currversion/";
    private static final String URL_VERSION_PATH_PREFIX = "/version/";
    private static final String URL_SHORT_PATH_PREFIX = "/short/";
    /**
     * Has the same length as every generated short URL: the prefix, "/short/" and 40 hex digits of
     * a SHA-1 digest. It is only used to compare lengths.
     */
    private static final String DUMMY_SHORT_URL = URL_ASSET_SERVICE_PREFIX + URL_SHORT_PATH_PREFIX + "1111111111222222222233333333334444444444";

    /**
     * Tri-state flag: null means the user preference has not been read yet; the first create or
     * convert call loads "vfs@enable-short-url", defaulting to true.
     */
    private static Boolean enabled = null;
    private static ShortUrlResolver resolver = new ShortUrlResolver();

    /**
     * Checks whether the url string is a short url, and resolves it if it is one.
     * @param shortUrl url string to check
     * @return the resolved ShortUrl if the url string was a short url, else <code>null</code>.
     */
    public static ShortUrl checkAndResolveUrl(String shortUrl) {
        // Only the "/short/" segment is checked, so any URL containing it, with any scheme,
        // reaches the resolver, which may then query the server.
        if (!shortUrl.contains(URL_SHORT_PATH_PREFIX)) {
            return null;
        }

        return resolver.resolveShortUrl(shortUrl);
    }

    /**
     * Checks whether the url string is a short url, and returns the url string where the short url was replaced by the full url.
     * @param shortUrl url string to check
     * @return resolved url string if the given url string was a short url, else the given string.
     */
    public static String checkAndResolveUrlWithFilename(String shortUrl) {
        if (!shortUrl.contains(URL_SHORT_PATH_PREFIX)) {
            return shortUrl;
        }
        // The filename part keeps its leading slash, so it can be appended unchanged after the
        // resolved full URL.
        String filename = shortUrl.substring(shortUrl.lastIndexOf('/'));
        String cuttedShortUrl = shortUrl.substring(0, shortUrl.length() - filename.length());

        ShortUrl dto = checkAndResolveUrl(cuttedShortUrl);
        return dto != null ? dto.getUrl() + filename : shortUrl;
    }

    /**
     * Creates a ShortUrl from the given url string. The url string must not contain any filename.
     * @param restUrl url string to transform to a short url
     * @return the ShortUrl created from the given url string.
     */
    public static ShortUrl createShortUrlWithoutFilename(String restUrl) throws MalformedURLException {
        if (enabled == null){
            ApplicationSession appSession = ApplicationSession.getSession();
            boolean enableShortUrl = appSession.getUserPreferences().getXml().getBoolean("vfs@enable-short-url", true);
            setEnable(enableShortUrl);
        }
        // Short URLs are created and stored only on Windows with the flag on; otherwise the DTO
        // keeps the original URL as its short URL.
        if (AppEnvironment.isWindows() && enabled) {
            ShortUrl dto = createShortUrlDto(restUrl, true);
            // Caches the mapping locally and queues a background store on the server, so that
            // later resolution of the short form can succeed.
            resolver.storeUrl(dto);
            return dto;
        }
        return createShortUrlDto(restUrl, false);
    }

    /**
     * Creates a ShortUrl from the given restUrl url string. If short urls are disabled, a "dummy" short url is being created 
     * who's string length is at least the string length of the given url (excluded the filename at the end). 
     * @param restUrl
     * @return  the ShortUrl created from the given url string.
     */
    public static ShortUrl createShortUrlWithFilename(String restUrl) throws MalformedURLException {
        if (enabled == null){
            ApplicationSession appSession = ApplicationSession.getSession();
            boolean enableShortUrl = appSession.getUserPreferences().getXml().getBoolean("vfs@enable-short-url", true);
            setEnable(enableShortUrl);
        }
        
        if (AppEnvironment.isWindows() && enabled) {
            VirtualFs virtualFs = null;
            ApplicationSession appSession = ApplicationSession.getSession();
            if (appSession.isOnline()) {
                virtualFs = VFileSystemFactory.getOrCreateVirtualFs();
            }

            // Offline, or without a virtual file system, the local path length cannot be checked,
            // so the URL is left unshortened.
            if (virtualFs == null) {
                return createShortUrlDto(restUrl, false);
            }

            try {
                File file = virtualFs.resolveFileForRestURL(restUrl, VirtualFs.ResolveOption.invalidateCached);
                // 259 characters or fewer fit the Windows limit, so no shortening is needed.
                if (file.getPath().length() <= MAX_WINDOWS_FILE_PATH_LENGTH) {
                    return createShortUrlDto(restUrl, false);
                }
            } catch (Exception e) {
                // Use the short URL
            }
            
            return createShortUrlFromUrlWithFileName(restUrl);
        }
        
        return createShortUrlDto(restUrl, false);
    }

    /**
     * Converts the given restUrl url string to a short url string if its file path would exceed the Windows path length
     * limit. If short urls are disabled or the url already is a short url, only the filename is shortened if needed.
     * @param restUrl
     * @return  the converted url string.
     * @throws MalformedURLException 
     */
    public static String checkConvertToShortUrlWithFilename(String restUrl) throws MalformedURLException {
        if (!AppEnvironment.isWindows()) {
            return restUrl;
        }
        
        if (enabled == null){
            ApplicationSession appSession = ApplicationSession.getSession();
            boolean enableShortUrl = appSession.getUserPreferences().getXml().getBoolean("vfs@enable-short-url", true);
            setEnable(enableShortUrl);
        }

        // When shortening is disabled, or the URL is already short, the last remedy left is
        // cutting the filename itself.
        if (!enabled || isShortUrl(restUrl)) {
            
            return checkShortenFileNameOfUrl(restUrl);
        }
        
        VirtualFs virtualFs = null;
        ApplicationSession appSession = ApplicationSession.getSession();
        if (appSession.isOnline()) {
            virtualFs = VFileSystemFactory.getOrCreateVirtualFs();
        }

        if (virtualFs == null) {
            return restUrl;
        }

        try {
            File file = virtualFs.resolveFileForRestURL(restUrl, VirtualFs.ResolveOption.invalidateCached);
            if (file.getPath().length() <= MAX_WINDOWS_FILE_PATH_LENGTH) {
                return restUrl;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, e.toString(), e);
            // Use the short URL
        }
    
        ShortUrl shortUrlDto = createShortUrlFromUrlWithFileName(restUrl);
        
        // Returns the short string, which may be the original URL with only its filename truncated
        // when shortening would not have helped.
        return shortUrlDto.getShorturl();

    }
    
    
    
    private static boolean isShortUrl(String restURL){
        // Requires both the "/short/" segment and the "evtator:" scheme, which is stricter than
        // the check in checkAndResolveUrl.
        return restURL != null && restURL.contains(ShortUrlUtil.URL_SHORT_PATH_PREFIX) && restURL.startsWith("evtator:");
    }

    /**
     * Shorten the filename in the given url to comply with the windows path length restriction 
     * @param restUrl Unshortened url. Usually the resolved url of ShortUrl object returned from checkAndResolveUrlWithFilename()
     * @return Converted, ready-to-use url
     */
    private static String checkShortenFileNameOfUrl(String restUrl) {
        if (!AppEnvironment.isWindows()) {
            return restUrl;
        }
        
        VirtualFs virtualFs = null;
        ApplicationSession appSession = ApplicationSession.getSession();
        if (appSession.isOnline()) {
            virtualFs = VFileSystemFactory.getOrCreateVirtualFs();
        }

        if (virtualFs == null) {
            return restUrl;
        }

        try {
            File file = virtualFs.resolveFileForRestURL(restUrl);
            // Delta is how many characters too long the local path is; for example, a
            // 270-character path gives 11, so the name must lose 11 characters.
            int delta = file.getPath().length() - ShortUrlUtil.MAX_WINDOWS_FILE_PATH_LENGTH;
            if (delta > 0) {
                String fileName = file.getName();
                // Can throw IllegalArgumentException when the name is too short to cut; that case
                // is logged and the URL is returned unchanged.
                fileName = truncateFileName(fileName, FileURL.getFileExtension(fileName), fileName.length() - delta);
                // Only the last path segment is replaced, re-encoded, so the directory part of the
                // URL stays identical.
                restUrl = restUrl.substring(0, restUrl.lastIndexOf('/') + 1)
                                + URLUtil.encodePart(fileName);
            }

            
        } catch (Exception e) {
            logger.log(Level.WARNING, e.toString(), e);
        }
        
        return restUrl;
    }

    /**
     * Create a ShortUrl model object from the given RestUrl. The Rest url can contain a filename that has to be shortened.
     * @param restUrl  The url to transform into a shortUrl
     * @return A ShortUrlDto object.
     * @throws MalformedURLException 
     */
    private static ShortUrl createShortUrlFromUrlWithFileName(String restUrl) throws MalformedURLException {
        int index = restUrl.lastIndexOf('/');
        String urlEncodedFilename= restUrl.substring(index + 1);
        String urlWithoutFileName = restUrl.substring(0, index);
        String shortUrl;
        ShortUrl shortUrlDto = null;
        // When the path without the filename is no longer than a generated short URL, hashing
        // would not save length, so the original URL is kept and only the filename may be cut.
        if (DUMMY_SHORT_URL.length() >= urlWithoutFileName.length()) {
            // Create a "dummy" short url
            shortUrl = restUrl;
        } else {
            // The world is still healthy from a shortUrl point of view: use the short url
            String shortUrlPrefix;
            shortUrlDto = ShortUrlUtil.createShortUrlDto(urlWithoutFileName, true);
            resolver.storeUrl(shortUrlDto);
            shortUrlPrefix = shortUrlDto.getShorturl();
            shortUrl = shortUrlPrefix + "/" + urlEncodedFilename;
        }
        
        try {
            VirtualFs virtualFs = VFileSystemFactory.getOrCreateVirtualFs();
            // The path is resolved again with the short form, because the directory changes and
            // the remaining excess must be measured anew.
            File file = virtualFs.resolveFileForRestURL(shortUrl);
            
            int delta = file.getPath().length() - ShortUrlUtil.MAX_WINDOWS_FILE_PATH_LENGTH;
            if (delta > 0) {
                String name = file.getName();
                name = truncateFileName(name, FileURL.getFileExtension(name), name.length() - delta);
                urlEncodedFilename = URLUtil.encodePart(name);
                shortUrl = shortUrl.substring(0, shortUrl.lastIndexOf('/') + 1)
                                + urlEncodedFilename;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, e.toString(), e);
        }
        
        if (shortUrlDto != null) {
            // Keeps the original URL as the full URL while pairing it with the shortened form and
            // the parsed asset id and version.
            return new ShortUrl(restUrl, shortUrl, shortUrlDto.getId(), shortUrlDto.getVersion());
        } else {
            // In the dummy case the possibly truncated URL serves as both full and short URL, with
            // no stored mapping.
            return ShortUrlUtil.createShortUrlDto(shortUrl, false);
        }
    }

    /**
     * Truncate the given file name so that its full path - including the directory - does not 
     * exceed the maximum allowed path length under Microsoft Windoes. 
     */
    private static String truncateFileName(String fileName, String fileSuffix, int maxFileNameLength) {
        int fileNameLength = fileName.length();
        if (fileNameLength <= maxFileNameLength) {
            return fileName;
        }
        if (fileSuffix == null) {
            fileSuffix = "";
        } else if (!fileName.endsWith(fileSuffix)) {
            // The suffix is assumed to be the literal end of the name; the tail arithmetic below
            // depends on that.
            throw new IllegalArgumentException("File name must end with the given suffix");
        }
        
        int ellipsisLength = ELLIPSIS.length();
        int fileSuffixLength = fileSuffix.length();
        int minLength = MIN_FILENAME_PREFIX_LENGTH + ellipsisLength + fileSuffixLength;
        // Guarantees at least 10 head characters plus the ellipsis and suffix; otherwise the
        // method throws instead of producing an unusable name.
        if (fileNameLength <= minLength || minLength > maxFileNameLength) {
            throw new IllegalArgumentException("Cannot shorten file name to " + maxFileNameLength + " characters: " + fileName);
        }
        
        // calculate maximum length of the tail part of the file name
        int maxFileNameTailLength = Math.round(0.25f * (maxFileNameLength - ellipsisLength - fileSuffixLength));
        // Caps the tail so the head never drops below MIN_FILENAME_PREFIX_LENGTH characters.
        int fileNameTailLength = Math.min(maxFileNameLength - minLength, maxFileNameTailLength);
        
        // calculate the actual cut-off point for the file name
        // (MAX_LENGTH = head + ELLIPSIS + fileNameTail + fileSuffix, so: 
        // cutPoint = MAX_LENGTH - (ELLIPSIS + fileNameTail + fileSuffix))
        int cutPoint = maxFileNameLength - ellipsisLength - fileNameTailLength - fileSuffixLength;
        
        return fileName.substring(0, cutPoint) + ELLIPSIS + fileName.substring(fileNameLength - fileNameTailLength - fileSuffixLength);
    }
    
    
    
    /**
     * Client-side cache of short to full URL mappings backed by server RMI commands; the map is
     * guarded by synchronizing on itself.
     */
    private static class ShortUrlResolver {
        protected static final Logger logger = Logger.getLogger(ShortUrlResolver.class.getName());
        
        private static final String SLOT_DATA = "data";
    
        /** Limit the number of Entries to limit the memory used. */
        private final static int MAX_ENTRIES = 2000;
    
        /**
         *  LinkedHashMap with 100 as initial capacity, 0.75 as load factor, 
         *  accessOrder == true, and override of removeEldestEntry().
         */
        private final static LinkedHashMap<String, ShortUrl> entriesMap =
            new LinkedHashMap<String, ShortUrl>(100, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, ShortUrl> eldest) {
                return size() > MAX_ENTRIES;
            }
        };
        
        /**
         * Resolve the given short url.
         * 
         * @param shortUrl
         * @return Resolved URL
         */
        public ShortUrl resolveShortUrl(String shortUrl) {
    
            ShortUrl url;
    
            // The lock is released before the server call, so two threads may both miss and both
            // query; the later put simply overwrites the earlier.
            synchronized(entriesMap) {
                url = entriesMap.get(shortUrl);
            }
    
            if (url == null) {
    
                // Build up sub request to get url
                final AXml entriesXml = new CXml("entries");
                AXml entryXml = entriesXml.create("entry");
                entryXml.setAttr("short-url",  shortUrl);
                try {
                    // Build up rmi command to get url
                    RMIRequest request = new RMIRequest();
                    request.setSlot(SLOT_DATA, entriesXml);
                    request.expectResultSlots(new String[] { SLOT_DATA });
                    request = ApplicationSession.getSession().executeSyncRmiCommand("urlservice.shorturl.get-url",
                        request, null).getRequest();
    
                    AXml resultXml = request.getXmlSlot(SLOT_DATA);
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.log(Level.FINEST, "Short url result xml: ", resultXml);
                    }
    
                    // Only the first result entry is read, because exactly one short URL was
                    // requested.
                    entryXml = resultXml.getFirstChild();
    
                    // Create search url
                    if (entryXml != null) {
                        String urlStr = entryXml.getAttr("url");
                        // With no "url" attribute the result stays null and nothing is cached, so
                        // a later call queries the server again.
                        if (urlStr != null) {
                            int version = entryXml.getAttrInt("version");
                            long id = entryXml.getAttrLong("id");
                            url = new ShortUrl(urlStr, shortUrl, id, version);
                        }
                    }
    
                    // Trace the outcome of the request
                    if (logger.isLoggable(Level.INFO)) {
                        logger.info("Requested short url: " + shortUrl + " --> " + (url != null ? url.getUrl() : "none"));
                    }
    
                    // Cache result if got via server
                    if (url != null) {
                        synchronized (entriesMap) {
                            entriesMap.put(url.getShorturl(), url);
                        }
                    }
    
                } catch (Exception e) {
                    // Server failures are logged and yield null, so callers fall back to the
                    // unresolved URL.
                    logger.log(Level.INFO, "Unable to resolve short url via server.", e);
                }
            }
    
            return url;
        }
    
    
        /**
         * Store url in cache and server.
         * 
         * @param url
         */
        public void storeUrl(final ShortUrl url) {
            // Store in cache, then via server
            synchronized (entriesMap) {
                // The cache is filled before the server store runs, so resolution within this
                // client works even if the background store fails.
                entriesMap.put(url.getShorturl(), url);
            }
            
            final AXml mappingsXml = new CXml("data");
            AXml mappingXml = mappingsXml.create("mapping");
            mappingXml.setAttr("url", url.getUrl());
            mappingXml.setAttr("short-url", url.getShorturl());
            mappingXml.setAttr("id", url.getId());
            mappingXml.setAttr("version", url.getVersion());
    
            Action storeAction = new Action() {
                @Override
                public String getDescription() {
                    return "Store short URL";
                }
    
                @Override
                protected void execute()
                throws UserCancelledException, Throwable {
                    RMIRequest request = new RMIRequest();
                    request.setSlot(SLOT_DATA, mappingsXml);
                    request = ApplicationSession.getSession().executeSyncRmiCommand(
                        "urlservice.shorturl.store-short-url",  request, new CancelerImpl(this)).getRequest();
                    // Result states 2 and 3 are accepted as success; any other makes the
                    // background action fail with an exception.
                    if (request.getResultState() != 3 && 
                        request.getResultState() != 2) {
                        throw new Exception("Unexpected result state: " + request.getResultState() + " for command " + 
                                        request.getCommandId());
                    }
                }
            };
            storeAction.setBackgroundAction(true);
            ActionManager.execute(storeAction);
        }
        
        public static AXml toDebugXml() {
            AXml xml;
            synchronized (entriesMap) {
                xml = AXml.createElement("short-url-cache");
                
                for (Map.Entry<String, ShortUrl> entry : entriesMap.entrySet()) {
                    AXml entryNd = xml.appendNewChild("entry");
                    entryNd.setAttr("short-url", entry.getKey());
                    entryNd.setAttr("url", entry.getValue().getUrl());
                    
                }
            }

            return xml;
        }
    }
    
    public static void setEnable(boolean enable){
        ShortUrlUtil.enabled = enable;
    }
    
    public static boolean isEnabled(){
        // Reports false until the preference has been loaded by one of the create or convert
        // calls.
        return enabled == null ? false : enabled;
    }
    
    /**
     * Creates a ShortUrlDto from the given url. The url string can contain a filename or not.
     * @param restUrl The Url the ShortUrl should be reflecting
     * @param doShortening Flag indicating whether the restUrl is allowed to be shortened or not.
     * @return
     * @throws MalformedURLException
     */
    private static ShortUrl createShortUrlDto(String restUrl, boolean doShortening)
    throws MalformedURLException {
        if (restUrl == null) {
            return null;
        }
        
        String  parseStr = null;
        
        if( restUrl.startsWith( "evtator:///" ) ) {
            parseStr = restUrl.substring(11);
        } else {
            parseStr = restUrl.substring(10);

        }
        
        if( (parseStr != null)  && parseStr.startsWith(URL_ASSET_PREFIX) ) {
            parseStr = parseStr.substring(URL_ASSET_PREFIX.length());
    
            int     delimiterPos = parseStr.indexOf('/');
            if( delimiterPos == -1 )
                delimiterPos = parseStr.length();
    
            long    assetId;
            try
            {
                assetId = Long.valueOf(parseStr.substring(0, delimiterPos));
    
            } catch(NumberFormatException e) {
                // A non-numeric asset id is reported as a MalformedURLException naming the whole
                // URL.
                throw new MalformedURLException("Expect: service/assets/asset/id/<id> found: " + restUrl);
            }
    
            parseStr = parseStr.substring(delimiterPos);
    
    
            if (parseStr.length() == 0) {
                // A URL ending right after the id gets version 0, the same as a currversion URL.
                return createShortUrl(restUrl, assetId, 0, doShortening);
            }
    
            int     version = 0;
    
            if( parseStr.startsWith(URL_VERSION_PATH_PREFIX) ) {
                parseStr = parseStr.substring(URL_VERSION_PATH_PREFIX.length());
                delimiterPos = parseStr.indexOf('/');
    
                if( delimiterPos == -1 )
                    delimiterPos = parseStr.length();
    
                try {
                    version = Integer.valueOf(parseStr.substring(0, delimiterPos));
    
                } catch( NumberFormatException e )
                {
                    // A bad version number is reported with an XPathException, unlike the
                    // MalformedURLException used for the id.
                    throw new XPathException("Expect: service/assets/asset/id/<id>/version/<version> found: " + restUrl);
                }
    
                parseStr = parseStr.substring(delimiterPos);
            }
            else
            {
                if( parseStr.startsWith(URL_CURRVERSION_PATH_PREFIX) ) {
                    parseStr = parseStr.substring(URL_CURRVERSION_PATH_PREFIX.length());
                    delimiterPos = parseStr.indexOf('/');
    
                    if( delimiterPos == -1 )
                        delimiterPos = parseStr.length();
                    
                    // The current-version segment is skipped; the version stays 0.
                    parseStr = parseStr.substring(delimiterPos, parseStr.length());
                }
            }
    
            return createShortUrl(restUrl, assetId, version, doShortening);
        }
    
        // Non-asset URLs still work, with id 0 and version 0.
        return createShortUrl(restUrl, 0, 0, doShortening);
    }
    
    private static ShortUrl createShortUrl(String restUrl, long id, int version, boolean doShortening) {
        String shortUrl = restUrl;
        
        if (doShortening) {
            MessageDigest digest = null;
            try {
                digest = MessageDigest.getInstance("SHA-1");
            } catch (NoSuchAlgorithmException e) {
                throw new UnsupportedOperationException("Creation of sha-1 digest failed", e);
            }
    
    
            StringBuilder buf = new StringBuilder();
    
            buf.append(URL_ASSET_SERVICE_PREFIX);
            buf.append(URL_SHORT_PATH_PREFIX);
            // Uses the platform default charset; the 20-byte SHA-1 digest becomes 40 hex
            // characters, matching the length of DUMMY_SHORT_URL.
            buf.append(HexDump.toHex(digest.digest(restUrl.getBytes())));
            shortUrl = buf.toString();
        }
        return new ShortUrl(restUrl, shortUrl, id, version);
    }
    
    public static AXml debugUrlCache() {
        return ShortUrlResolver.toDebugXml();
    }

}
