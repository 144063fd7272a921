package com.evtator.client.javaclient.layout.actions;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.LayoutUtil;
import com.evtator.client.javaclient.layout.docmodel.DataLink;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElement;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.util.ShortUrlUtil;
import com.evtator.client.support.vfs.VFileSystemFactory;
import com.evtator.client.support.vfs.VFileSystemUtil;
import com.evtator.client.support.vfs.VirtualFs;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.io.URLUtil;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Fixes the file paths of data links of a document.
 * VFS version.
 */
public class FixPicturePathsImplVFS {

    /**
     * Marks the asset ID inside a REST resource path; checks and edits append the ID and a
     * trailing "/" so that ID 12 does not match 123.
     */
    public static final String SERVICE_ASSET_ID_PREFIX = "/service/assets/asset/id/";

    private static final Logger logger = Logger.getLogger(FixPicturePathsImplVFS.class.getName());

    private final Action action;
    private final PageBasedDocument document;
    private final AssetRef parentAssetRef;

    private final LayoutApplication layoutApplication;

    private boolean documentWasModified;


    //-----------------------------------------------------------------------------------------------------------------

    public FixPicturePathsImplVFS(Action action, PageBasedDocument document, AssetRef parentAssetRef) {
        this.action = action;
        this.document = document;
        this.parentAssetRef = parentAssetRef;
        this.layoutApplication = document.getLayoutApplication();
    }

    public boolean isDocumentModified() {
        return documentWasModified;
    }


    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Checks whether the given document must be fixed to handle invalid file paths.
     */
    public static boolean mustFix(LayoutDocument document, AssetRef parentAssetRef) {
        // Use the asset ID of the slug, or the document asset ID if the slug has none.
        long documentAssetId = document.getSlug().getAssetID();
        if (documentAssetId == -1)
            documentAssetId = document.getAssetID();

        // With no virtual file system available, nothing can be mounted, so nothing needs fixing.
        VirtualFs VFS = VFileSystemFactory.getOrCreateVirtualFs();
        if (VFS == null)
            return false;
        // The mount-point URL computed here is not used by the loop below.
        String mountPointUrl = FixPicturePathsImplVFS.normalizeFileURL(VFS.getPhysicalURL());
        if (!mountPointUrl.endsWith("/"))
            mountPointUrl += "/";

        // Check Data Links
        for (DataLink dataLink : document.getDataLinks()) {
            // Stops at the first link that needs fixing; this only answers whether a fix is
            // needed.
            if (FixPicturePathsImplVFS.mustFixDataLink(dataLink, document.getLayoutApplication(), parentAssetRef)) {
                return true;
            }
        }

        return false;
    }

    protected void execute() throws UserCancelledException, Exception {

        // Use the asset ID of the slug, or the document asset ID if the slug has none.
        long documentAssetId = document.getSlug().getAssetID();
        if (documentAssetId == -1)
            documentAssetId = document.getAssetID();

        List<DataLink> invalidDataLinks = new ArrayList<>();
        VirtualFs VFS = VFileSystemFactory.getOrCreateVirtualFs();
        // Returns without change if no virtual file system exists; documentWasModified stays false.
        if (VFS == null)
            return;
        String mountPointUrl = FixPicturePathsImplVFS.normalizeFileURL(VFS.getPhysicalURL());
        if (!mountPointUrl.endsWith("/"))
            mountPointUrl += "/";

        // Check Data Links
        for (DataLink dataLink : document.getDataLinks()) {
            if (FixPicturePathsImplVFS.mustFixDataLink(dataLink, layoutApplication, parentAssetRef)) {
                invalidDataLinks.add(dataLink);
            }
        }

        if (invalidDataLinks.isEmpty())
            return;

        if (logger.isLoggable(Level.INFO)) {
            logger.info("Must fix data links (#" + invalidDataLinks.size() + ")");
            for (DataLink dataLink : invalidDataLinks) {
                logger.info("invalid data link: " + dataLink.getFilepath());
            }
        }

        action.progressLog("fix-picture-paths-message");

        // The parent asset is passed here so asset IDs are rewritten as well; the public overload
        // passes null and only moves URLs under the mount point.
        FixPicturePathsImplVFS.fixDataLinks(invalidDataLinks, mountPointUrl, document, parentAssetRef, true);
        documentWasModified = true;

        // Client mode saves right away; server mode leaves saving to the caller.
        if (!layoutApplication.isServerMode()) {
            layoutApplication.saveDocument(document, null, true, true);
        }
    }


    //-----------------------------------------------------------------------------------------------------------------
    // Static methods to fix data links.

    /**
     * Fixes the given data links of the document.
     *
     * @param invalidDataLinks  the invalid data links within the given document
     * @param mountPointUrl     normalized URL of the file system mount point, ending with a slash
     * @param document          the document
     * @param adoptResourcePath whether to adopt the resource path as well
     * @throws Exception when something goes wrong
     */
    public static void fixDataLinks(List<DataLink> invalidDataLinks, String mountPointUrl, PageBasedDocument document, boolean adoptResourcePath) throws Exception {
        fixDataLinks(invalidDataLinks, mountPointUrl, document, null, adoptResourcePath);
    }

    private static void fixDataLinks(List<DataLink> invalidDataLinks, String mountPointUrl, PageBasedDocument document, AssetRef parentAssetRefOpt, boolean adoptResourcePath) throws Exception {
        LayoutApplication layoutApplication = document.getLayoutApplication();

        int total = invalidDataLinks.size();
        List<String> newUrls = new ArrayList<String>(total);
        int fromIndex = 0;
        // Messages are sent in batches of 20, with a cancel check after each. For example, 45
        // links make batches of 0-19, 20-39 and 40-44.
        for (int i = 0; i < total; i++) {
            DataLink dataLink = invalidDataLinks.get(i);
            String newUrl = fixVfsUrl(dataLink.getUri(), mountPointUrl, parentAssetRefOpt);
            newUrls.add(newUrl);

            // every 20 data links, apply a batch of data links
            if ((i + 1) % 20 == 0 || i + 1 == total) {
                LayoutMessage message = layoutApplication.createMessage();
                message.appendCmdUpdateDataLinks(
                    invalidDataLinks.subList(fromIndex, i + 1), // exclusive "toIndex"
                    newUrls.subList(fromIndex, i + 1),          // exclusive "toIndex"
                    adoptResourcePath);
                layoutApplication.executeMessage(message);
                // Throws if the user cancelled, so batches already applied stay in the document.
                layoutApplication.getCurrentActionEx().checkCanceled();
                fromIndex = i + 1;
            }
        }
        layoutApplication.reportDocument(document, new LayoutMessage.ReportOptions());
    }

    /**
     * Checks if the given data link needs to be fixed.
     */
    private static boolean mustFixDataLink(DataLink dataLink, LayoutApplication layoutApplication, AssetRef parentAssetRef) {
        // Only virtual-file-system links are candidates.
        if (!dataLink.isVirtualFileSystemPath())
            return false;

        boolean isValid = true;
        // First check the file path of the data link.
        // Next check if the data link still refers to the originally placed asset instead of the placed child asset.
        if (!isValidDataLink(layoutApplication, dataLink)) {
            isValid = false;
        }

        if (isValid) {
            // now check the asset ID
            String uri = FixPicturePathsImplVFS.normalizeFileURL(dataLink.getUri());

            // First looks up relations with 0; if none is found, retries with -2.
            ChildAssetElementRel elemRel = IterableFj.first(LayoutUtil.getActualChildElementRelsByUri(parentAssetRef, uri, 0));
            if (elemRel == null)
                elemRel = IterableFj.first(LayoutUtil.getActualChildElementRelsByUri(parentAssetRef, uri, -2));
            if (elemRel != null) {
                long placedAssetId = elemRel.getChildAsset();
                // A link is invalid when it names the original child asset's ID instead of the
                // placed child asset's ID.
                if (!uri.contains(SERVICE_ASSET_ID_PREFIX + placedAssetId + "/")) {
                    long orgId = getOriginalChildAssetId(elemRel);
                    if (orgId != -1 && uri.contains(SERVICE_ASSET_ID_PREFIX + orgId + "/")) {
                        isValid = false;
                    }
                }
            }
        }
        return !isValid;
    }

    /**
     * Decides whether inline images held by a text box must be fixed.
     * <p/>
     * This is the case if a containing text box has a file link and belongs to the given parent asset.
     */
    private static boolean mustFixFileLinksOfBox(LayoutElementBox box, AssetRef parentAssetRef) {
        LayoutDocument document = box.getDocument();
        LayoutElement parentElement = box.getParentElement();
        // Walks up the parents; the first text box with a file link that belongs to the parent
        // asset decides the result.
        assert (document.isTextDocument());
        for (; parentElement != null; parentElement = parentElement.getParentElement()) {
            if (parentElement instanceof LayoutElementBox) {
                LayoutElementBox parentBox = (LayoutElementBox)parentElement;
                if (parentBox.isTextBox()) {
                    if (parentBox.getFileLink() != null) {
                        if (parentBox.getAssetID() == parentAssetRef.getId())
                            return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isValidDataLink(LayoutApplication layoutApp, DataLink dataLink) {
        String filePath = dataLink.getFilepath();
        if (filePath == null || dataLink.getUri() == null)
            return true; // do nothing for URIs etc., assume it's valid
        if (!isValidNativeFilePath(filePath)) {
            return false;
        }
        if (layoutApp.isVFSMode() && dataLink.isVirtualFileSystemPath()) {
            VirtualFs vfs = VFileSystemFactory.getOrCreateVirtualFs();
            if (vfs != null) {
                String mountPointUrl = FixPicturePathsImplVFS.normalizeFileURL(vfs.getPhysicalURL());
                if (!mountPointUrl.endsWith("/"))
                    mountPointUrl += "/";
                String uri = FixPicturePathsImplVFS.normalizeFileURL(dataLink.getUri());
                // In VFS mode a VFS link is valid only if its URL lies below the current mount
                // point; links under an old mount point must be fixed.
                return uri.startsWith(mountPointUrl);
            }
        }

        return true;
    }

    /**
     * Normalizes the number of slashes after the "file:" prefix of the given URL.
     */
    public static String normalizeFileURL(String url) {
        if (url.startsWith("file:////")) {
            // 4 slashes after "file:" are reduced to one
            return "file:/" + url.substring(9);
        }
        if (url.startsWith("file:///")) {
            // 3 slashes after "file:" are reduced to one
            return "file:/" + url.substring(8);
        }
        if (url.startsWith("file://")) {
            // 2 slashes are kept
            return url;
        }
        if (url.startsWith("file:/")) {
            // 1 slash results in absolute path
            return url;
        }
        // 0 slashes followed by a drive letter: add a slash
        if (url.startsWith("file:") && URLUtil.isDriveLetter(url, 5)) {
            return "file:/" + url.substring(5);
        }
        return url;
    }

    private static long getOriginalChildAssetId(ChildAssetElementRel childElemRel) {
        ChildAssetRel childRel = childElemRel.getAssetRel();
        if (childRel != null)
            return childRel.getChildAssetOrg();

        // -1 means there is no asset relation, so no original ID is known.
        return -1;
    }

    private static boolean isValidNativeFilePath(String filePath) {
        if (AppEnvironment.isWindows()) {
            // must have backslash
            if (filePath.indexOf('\\') == -1)
                return false;
            // checking UNC: long paths
            if (filePath.startsWith("\\\\"))
                return true;
            // must start with drive letter and colon
            if (filePath.length() < 3)
                return false;
            char c = filePath.charAt(0);
            // A path passes with a drive letter such as "C:\", or with a leading backslash; this
            // version never checks that the file exists.
            if (filePath.charAt(1) == ':' && filePath.charAt(2) == '\\'
                && (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z'))
                return true;
            // must start with backslash
            if (filePath.charAt(0) == '\\')
                return true;

            return false;

        } else if (AppEnvironment.isMacintosh()) {
            // must start with slash
            if (!filePath.startsWith("/"))
                return false;
            // checking UNC: disallow long paths
            if (filePath.startsWith("//"))
                return false;

            return true;

        } else {
            return true; // do nothing, assume it is valid
        }
    }

    /**
     * Converts the given VFS URL into a URL below the mount point.
     * <p/>
     * If the URL does not refer to the placed child asset of the given parent asset, the asset ID in the URL is
     * replaced by the ID of the placed child asset.
     *
     * @param fileUrl  the VFS URL
     * @param mountPointUrlNorm normalized URL of the file system mount point
     * @param parentAssetRefOpt the parent asset, or <code>null</code>
     */
    private static String fixVfsUrl(String fileUrl, String mountPointUrlNorm, AssetRef parentAssetRefOpt) throws MalformedURLException {
        // convert VFS uri from "file://" notation to REST URL
        String restURL = VFileSystemUtil.fileUrlToRestUrl(fileUrl);
        // With assertions disabled, a null REST URL makes the later contains call throw a
        // NullPointerException.
        assert restURL != null : "Illegal VFS URL: " + fileUrl;

        if (parentAssetRefOpt != null && restURL.contains(SERVICE_ASSET_ID_PREFIX)) {
            // check that the resource path contains the ID of the placed child asset; if not, replace the asset ID
            ChildAssetElementRel elemRel = IterableFj.first(LayoutUtil.getActualChildElementRelsByUri(parentAssetRefOpt, restURL, 0));
            if (elemRel == null)
                elemRel = IterableFj.first(LayoutUtil.getActualChildElementRelsByUri(parentAssetRefOpt, restURL, -2));
            if (elemRel != null) {
                long placedAssetId = elemRel.getChildAsset();
                if (!restURL.contains(SERVICE_ASSET_ID_PREFIX + placedAssetId + "/")) {
                    long orgId = getOriginalChildAssetId(elemRel);
                    if (orgId != -1) {
                        int idStart = restURL.indexOf(SERVICE_ASSET_ID_PREFIX) + SERVICE_ASSET_ID_PREFIX.length();
                        int idEnd = restURL.indexOf('/', idStart);
                        // Skips a "/version/<n>" part as well, so the ID and the version are
                        // replaced together. For example, ".../id/5/version/2/x" becomes
                        // ".../id/<placed>/x". The 9 is the length of "/version/".
                        if (restURL.startsWith("/version/", idEnd))
                            idEnd = restURL.indexOf('/', idEnd + 9);
                        // The URL is rewritten only when the original asset ID is known; otherwise
                        // the stale ID is kept.
                        restURL = restURL.substring(0, idStart) + elemRel.getChildAsset() + restURL.substring(idEnd);
                    }
                }
            }
        }

        restURL = ShortUrlUtil.checkConvertToShortUrlWithFilename(restURL);
        // mount point already ends with slash
        return mountPointUrlNorm + restURL.substring(11);
    }
}
