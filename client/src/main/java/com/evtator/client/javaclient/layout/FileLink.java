package com.evtator.client.javaclient.layout;

import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.client.support.util.ShortUrlUtil;
import com.evtator.client.support.vfs.VFileSystemFactory;
import com.evtator.client.support.vfs.VFileSystemUtil;
import com.evtator.client.support.vfs.VirtualFs;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;
import com.evtator.support.io.FileURL;
import com.evtator.support.io.URLUtil;
import com.evtator.support.layout.AssetPlacements;
import com.evtator.support.util.Check;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.logging.Logger;

/**
 * Basic link representation, to a placed file/asset (asset URL or file URL or local file path)
 */
public class FileLink {
    
    final private static Logger logger = Logger.getLogger(FileLink.class.getName());

    private boolean isStoryLink;
    protected final String uri;
    protected final String filePath;
    protected final FileBase file; // null if no real file 
    protected final String displayName; // only the file name: 4444.jpx
    
    protected FileLink(LayoutDocument document, String path, String displayName, boolean isURI) {
        this(document, path, displayName, isURI, true);
    }

    protected FileLink(LayoutDocument document, String path, String displayName, boolean isURI5x, boolean searchDocumentFolderForRelativePath) {
        // A null path is rejected; callers wanting "no link" must pass an empty string instead.
        if (path == null) {
            throw new IllegalArgumentException("path or uri of ImageLocator must not be null");
        }
        // an empty path is treated as no link
        if (path.length() == 0) {
           // From here on a null path means no link, and uri, filePath and file all stay null.
           path = null;
        }
        this.displayName = displayName;

        if (path == null) { 
            file = null;
            filePath = null;
            uri = null;
        } else if (isURI5x) {
            if (path.startsWith("evtator:")) {
                uri = normalizeURI(path);
                filePath = null;
                file = null;
            } else if (path.startsWith("file:")) {
                // A file: URI must resolve to a non-null file, since getPath is called on it
                // directly.
                file = document.getLayoutApplication().resolveImageFileFromUri(path, document);
                filePath = file.getPath();
                uri = path;
            } else {
                // Any other scheme is kept as a plain URI with no local file behind it.
                uri = path;
                filePath = null;
                file = null;
            }
        } else {
            // Relative paths are resolved against the document's folder; the virtual file system
            // path passes false because its path is already absolute.
            if (searchDocumentFolderForRelativePath) {
                file = document.getLayoutApplication().resolveImageFileFromPath(path, document);
            } else {
                file = ClientFileFactory.getInstance().toFileBase(new File(path)); 
            }
            
            filePath = file.getPath();
            uri = VFileSystemUtil.fileToUrl(file);
        }
    }
    
    public static FileLink createFromURI(LayoutDocument document, String uri, String displayName) {
        return new FileLink(document, uri, displayName, true);
    }

    /**
     * @param uri          the uri
     * @param displayName  the file name
     */
    public static FileLink createFromURI(LayoutDocument document, String uri, String displayName, boolean isStoryLink) {
        FileLink fileLink = new FileLink(document, uri, displayName, true);
        fileLink.isStoryLink = isStoryLink;
        return fileLink;
    }

    public static FileLink createFromFilePath(LayoutDocument document, String path, String displayName, boolean isStoryLink) {
        FileLink fileLink = new FileLink(document, path, displayName, false);
        fileLink.isStoryLink = isStoryLink;
        return fileLink;
    }

    public static FileLink createFromFile(LayoutDocument document, File file) {
        return createFromFilePath(document, file.getPath());
    }

    public static FileLink createFromFilePath(LayoutDocument document, String path) {
        return new FileLink(document, path, null, false, true);
    }

    public static FileLink createEvtatorDataLink(LayoutDocument document, StorageItem storage, String displayName, boolean restSyntax) {
        Asset asset = storage.getAsset();
        AssetElement rootElement = asset.struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
        int elementIndex = storage.getElementIdx();
        // The element index counts as "root" only when the storage sits on the root element at
        // index 0. It then becomes -1, and the REST URI leaves out the /element/actual segment.
        if (elementIndex == rootElement.getIdx()) {
            if (elementIndex == 0) {
                elementIndex = -1;
            }
        }
        String uri;
        if (restSyntax) {
            uri = "evtator:///service/assets/asset/id/" + asset.getId() + "/version/" + asset.getVersion()
                    + (elementIndex == -1 ? "" : "/element/actual/" + elementIndex)
                    + "/storage/" + URLUtil.encodePart(storage.getKey())
                    + "/file/" + asset.getId() + FileBase.getFileExtension(storage.getRelpath());
        } else {
            // Legacy syntax: the encoded filesystem name and relpath, e.g. "evtator:/" + name +
            // ":" + relpath.
            uri = "evtator:/" + URLUtil.encodePart(storage.getFilesysName()) + ":" + storage.getRelpath();
        }
        return new FileLink(document, uri, displayName, true);
    }

    public static FileLink createVirtualFileSystemPath(LayoutDocument document, StorageItem storage, boolean register) throws IOException {
        VirtualFs vfs = VFileSystemFactory.getOrCreateVirtualFs();
        Check.notNull(vfs, "Virtual file system not available");
        File file = vfs.resolveFileForStorage(storage, register ? VirtualFs.ResolveOption.register : null);
        return new FileLink(document, file.getPath(), null, false, false);
    }

    public static String normalizeURI(String uri) {
        if (uri == null) {
            return null;
        }
        if (!uri.startsWith("evtator:")) {
            return uri;
        }
        // Any fragment after the last '#' is dropped before comparison, so links differing only in
        // fragment normalize alike.
        int hashIndex = uri.lastIndexOf('#');
        if (hashIndex >= 0) {
            uri = uri.substring(0, hashIndex);
        }
        if (uri.indexOf(":file:") != -1) {
            return uri;
        } else if (uri.startsWith("evtator://")) {
            return uri;
        }
        
        if (uri.startsWith("evtator:/")) {
            return "evtator://" + uri.substring(9);
        } else {
            // illegal!
            logger.warning("Illegal evtator URI: " + uri);
            return uri;
        }
    }

    /**
     * @return Returns the uri.
     */
    public String getUri() {
        return uri;
    }


    /**
     * @return Returns the file
     */
    public FileBase getFile() {
        return file;
    }

    public boolean isEvtatorURL() {
        // A link that resolved to a local file path is not treated as a evtator URL, even if its
        // URI begins with evtator:.
        return filePath == null && isEvtatorURL(uri);
    }

    /**
     * Return true if this is a virtual/logical file URL
     */
    public boolean isVirtualFileSystemURL() {
        return isVirtualFileSystemURL(uri);
    }


    /** 
     * true if this is an asset URL in REST format 
     */
    public boolean isEvtatorRestURL() {
        return filePath == null && isEvtatorRestURL(uri);
    }

    /** 
     * true if this is a URL or path which is managed as asset, i.e. evtator: URL or VirtualFS file:// or volume file://
     */
    public static boolean isPlacedAssetURL(String uri) {
        return uri != null && (uri.startsWith("evtator:") || isVirtualFileSystemURL(uri) || isVolumePathURL(uri));
    }
    
    /** 
     * true if the uri is a REST style asset URL (evtator:///service/assets/..), a VirtualFS file://, a volume file:// or a local folder URL
     */
    public boolean isPlacedAssetURL() {
        // Unlike the static variant, this accepts only REST-style evtator URIs and also counts
        // local folder URLs.
        return uri != null && (isEvtatorRestURL(uri) || isVirtualFileSystemURL(uri) || isVolumePathURL(uri) || isLocalFolderURL(uri));
    }
    
    public static boolean isEvtatorURL(String uri) {
        return uri != null && uri.startsWith("evtator:");
    }

    public static boolean isEvtatorRestURL(String uri) {
        return uri != null && (uri.startsWith("evtator:///service/assets/") || uri.startsWith("evtator:/service/assets/"));
    }

    /**
     * Return true if uri is a virtual/logical file URL
     */
    public static boolean isVirtualFileSystemURL(String uri) {
        return VFileSystemUtil.isVirtualFileSystemURL(uri);
    }
    
    public boolean isLocalFolderPath(long assetId) {
        if (file == null) {
            return false;
        } else {
            return LocalFolderFile.isLocalFolderFileURL(uri, ApplicationSession.getSession().getDatabaseName(), assetId);
        }
    }

    public boolean isLocalFolderPath() {
        if (file == null) {
            return false;
        } else {
            return isLocalFolderURL(uri);
        }
    }

    public static boolean isLocalFolderURL(String uri) {
        return LocalFolderFile.isLocalFolderFileURL(uri, ApplicationSession.getSession().getDatabaseName());
    }
    
    public String getFilePath() {
        return filePath;
    }

    /**
     * @return Returns the isStoryLink.
     */
    public boolean isStoryLink() {
        return isStoryLink;
    }

    /**
     * @return Returns the displayName.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns the uri
     */
    @Override
	public String toString() {
        return uri;
    }
    
    /**
     * Whether the link is an actual link to a file
     */
    public boolean isFile() {
        return file != null; 
    }

    /**
     * Whether the linked file exists
     */
    public boolean exists() {
        if (uri == null) {
            return false;
        }
        if (isEvtatorURL()) {
            // evtator URLs are reported as existing without any check; only local files are
            // tested on disk.
            return true;
        }
        return file != null && file.exists();  
    }

    @Override
	public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FileLink)) {
            return false;
        }
        FileLink other = (FileLink) obj;
        // Two links that both have a null uri are equal only if they are the same instance;
        // hashCode returns 0 for them, which stays consistent with this.
        return uri != null && uri.equals(other.uri);
    }

    public boolean isEqualFile(File other) {
        if (other == null) {
            return false;
        }
        if (file == null) {
            return false;
        }
        return file.equals(other);
    }
    
    
    @Override
	public int hashCode() {
        if (uri == null) {
            return 0;
        }
        return uri.hashCode();
    }

    public boolean isVolumePath() {
        return file != null && isVolumePathURL(uri);
    }

    public static boolean isVolumePathURL(String uri) {
        return getRelPathFromVolumeURL(uri) != null;
    }
    /**
     * Extracts the relpath of the provided file url. Returns null if not a volume url.
     * This is regardless of the existance of the file. 
     * 
     * @param uri the file url
     */
    public static String getRelPathFromVolumeURL(String uri) {
        // A volume URL is a file: URL whose name without extension is an integer, and whose tail
        // matches the storage relpath built from that number.
        if (uri != null && uri.startsWith("file:")) {
            String ext = FileURL.getFileExtension(uri);
            int slashIndex = uri.lastIndexOf('/');
            if (slashIndex > 0) {
                String fileNameNoExt;
                // Guards against a substring whose end would lie before its start when nothing
                // follows the last slash apart from the extension.
                if (uri.length() - ext.length() <= slashIndex + 1) { // file name without extension
                    fileNameNoExt = uri.substring(slashIndex + 1);
                } else {
                    fileNameNoExt = uri.substring(slashIndex + 1, uri.length() - ext.length());
                }

                try {
                    new BigInteger(fileNameNoExt); // throws exception if not a big integer
                } catch (NumberFormatException e) {
                    return null;
                }
                // The check below rejects URLs whose folders do not match the layout derived from
                // the number, e.g. ".../12/34/12345" + ext.
                String relPath = createStorageRelPath(fileNameNoExt, ext);
                if (uri.endsWith(relPath)) {
                    return relPath;
                }
            } 
        } 
        return null;
    }

    
    /**
     * Creates a storage relpath from the provided params: two-digit folders of the
     * file name followed by the file name and extension.
     * 
     * @param noExtFileName file name without extension
     * @param extStr file extension
     */
    private static String createStorageRelPath(String noExtFileName, String extStr) {
        StringBuilder pathBuf = new StringBuilder("/");
        // The last one or two digits are never split into a folder. "12345" (odd) gives
        // "/12/34/12345" + ext, and "1234" (even) gives "/12/1234" + ext.
        int skip = noExtFileName.length() % 2 == 0 ? 2 : 1;
        for (int pos = 0; pos < noExtFileName.length() - skip; pos += 2) {
            pathBuf.append(noExtFileName.substring(pos, pos + 2));
            pathBuf.append("/");
        }
        pathBuf.append(noExtFileName);
        pathBuf.append(extStr);
        return pathBuf.toString();
    }

    /**
     * Extracts the asset id from an asset URL. This is either a REST asset URL, a virtual file system URL
     * or a local folder URL.
     * In all other cases -1 is returned.  
     * 
     * @return assetId or -1
     */
    public static long getAssetIdFromURL(String url) {
        try {
            String restURL = null;
            if (isEvtatorRestURL(url)) {
                restURL = url;
            } else if (isVirtualFileSystemURL(url)) {
                // Virtual file system URLs are converted to REST form, so both are parsed by the
                // same service URL parser.
                restURL = VFileSystemUtil.fileUrlToRestUrl(url);
            }
            if (restURL != null) {
                restURL = ShortUrlUtil.checkAndResolveUrlWithFilename(restURL);
                AssetPlacements.ServiceURLParser parser = new AssetPlacements.ServiceURLParser(restURL);
                return parser.getAssetId();
            } else if (isLocalFolderURL(url)) {
                return LocalFolderFile.getAssetIdFromUrl(url);
            } else {
                return -1;
            }
        } catch (Exception e) {
            return -1;
        }
    }

    public long getAssetId() {
        return uri != null ? getAssetIdFromURL(uri) : -1;
    }

    public int getAssetElementIndex() {
        try {
            String restURL = null;
            if (isEvtatorRestURL()) {
                restURL = getUri();
            } else if (isVirtualFileSystemURL()) {
                restURL = VFileSystemUtil.fileUrlToRestUrl(getUri());
            }
            
            if (restURL != null) {
                restURL = ShortUrlUtil.checkAndResolveUrlWithFilename(restURL);
                AssetPlacements.ServiceURLParser parser = new AssetPlacements.ServiceURLParser(restURL);
                int idx = parser.getElementIndex();
                // A missing or negative element index from a valid asset URL maps to 0. -1 is kept
                // for "not an asset URL" or a failure.
                return idx >= 0 ? idx : 0;
            } else if (isLocalFolderPath()) {
                int idx = LocalFolderFile.getElementIndexFromUrl(getUri());
                return idx >= 0 ? idx : 0;
            } else {
                return -1;
            }
        } catch (Exception e) {
            return -1;
        }
    }
}
