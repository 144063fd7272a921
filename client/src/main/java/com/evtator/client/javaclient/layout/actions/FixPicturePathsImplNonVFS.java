/*
 * Finds picture boxes and data links in a page-based document whose file references no longer
 * match the parent asset's placed child assets or the local platform's path rules, and rewrites
 * them. execute scans picture boxes first and data links second, collecting failures from
 * isValidImageFrame and isValidDataLink. The parent's actual child asset tree is read at most once
 * per run and shared by fixFrames and fixDataLinks. Each fix pass batches its commands into one
 * layout message and raises the modified flag. execute then refreshes the document and saves it
 * unless in server mode, and callers read isDocumentModified afterwards.
 */
package com.evtator.client.javaclient.layout.actions;

import com.evtator.client.javaclient.layout.FileLink;
import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.LayoutUtil;
import com.evtator.client.javaclient.layout.PluginException;
import com.evtator.client.javaclient.layout.docmodel.DataLink;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementMediaContent;
import com.evtator.client.javaclient.layout.docmodel.LayoutSlug;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.contenteditor.ServiceURLParser;
import com.evtator.client.support.applet.misc.ParseException;
import com.evtator.client.support.asset.control.ReadAssetTreeAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.io.FileBase;
import com.evtator.support.model.DataObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Fixes the file paths of picture boxes and data links of a document.
 * Non-VFS version.
 */
public class FixPicturePathsImplNonVFS {

    private static final Logger logger = Logger.getLogger(FixPicturePathsImplNonVFS.class.getName());

    /**
     * Used for progress messages and as the context for reading the child asset tree.
     */
    private final Action action;
    private final PageBasedDocument document;
    private final AssetRef parentAssetRef;

    private final LayoutApplication layoutApplication;

    /**
     * Set only by fixFrames and fixDataLinks; execute reads it to decide on the final refresh and
     * save.
     */
    private boolean documentWasModified;


    //-----------------------------------------------------------------------------------------------------------------

    public FixPicturePathsImplNonVFS(Action action, PageBasedDocument document, AssetRef parentAssetRef) {
        this.action = action;
        this.document = document;
        this.parentAssetRef = parentAssetRef;
        // The layout application is taken from the document once and used for every command,
        // report and save.
        this.layoutApplication = document.getLayoutApplication();
    }

    public boolean isDocumentModified() {
        return documentWasModified;
    }


    //-----------------------------------------------------------------------------------------------------------------

    protected void execute() throws UserCancelledException, Exception {

        // Use the asset ID of the slug, or the document asset ID if the slug has none.
        long documentAssetId = document.getSlug().getAssetID();
        if (documentAssetId == -1)
            documentAssetId = document.getAssetID();

        // Check Picture Boxes
        LinkedList<LayoutElementBox> invalidFrames = new LinkedList<LayoutElementBox>();
        ArrayList<LayoutElementBox> allBoxes = new ArrayList<LayoutElementBox>();
        document.getElementsByType(LayoutElementBox.TYPE, allBoxes);
        for (LayoutElementBox box : allBoxes) {
            LayoutSlug slug = box.getSlug();
            // Only picture boxes that carry a slug are considered; text boxes, other boxes and
            // slug-less boxes are skipped.
            if (slug.isNull() || !box.isPictureBox())
                continue;
            // A slug asset ID of -1 means no asset is placed, so such boxes are never checked and
            // never fixed.
            if (slug.getAssetID() != -1) {
                boolean mustCheck = true;
                // When the document is itself the parent asset, every placed picture box is
                // checked without looking at frames.
                if (documentAssetId != parentAssetRef.getId()) {
                    // Consider only those boxes whose parent frame belongs to the parent asset.
                    LayoutElementBox parentFrame = box.getParentFrame();
                    mustCheck = parentFrame != null && parentFrame.getAssetID() == parentAssetRef.getId();
                }
                if (mustCheck) {
                    if (!isValidImageFrame(box)) {
                        // isValidImageFrame returns false only when both the content element and
                        // its file link are non-null, so this cast and getFileLink are reached
                        // only for a box with a link.
                        LayoutElementMediaContent image = (LayoutElementMediaContent) box.getContentElement();
                        logger.info("Fix picture file path of box " + box.getUid() + ": " + image.getFileLink());
                        invalidFrames.add(box);
                    }
                }
            }
        }
        // Null means the tree has not been read yet, while an empty list means it was read but
        // nothing is visible; the data-link check below depends on this difference.
        List<AssetRef> childAssets = null;
        if (!invalidFrames.isEmpty()) {
            action.progressLog("fix-picture-paths-message");
            childAssets = readActualAssetTreeAttributes(parentAssetRef);
            // With no visible child assets nothing can be matched, so nothing is fixed and the
            // modified flag stays unchanged.
            if (childAssets.isEmpty())
                logger.info("cannot fix picture file pathes: child assets not visible for this user");
            else
                fixFrames(invalidFrames, childAssets);
        }

        // Data links are skipped only when the tree was already read and came back empty; if no
        // picture needed fixing the tree is still null and links are checked.
        if (document.supportsDataLinks() && (childAssets == null || !childAssets.isEmpty())) {

            // Refresh the document before checking its data links.
            layoutApplication.reportDocument(document, new LayoutMessage.ReportOptions());

            // Check Data Links
            List<DataLink> invalidDataLinks = new ArrayList<DataLink>();
            for (DataLink dataLink : document.getDataLinks()) {
                if (!(dataLink.isEvtatorRestURL() || dataLink.isVolumePath()))
                    continue; // Only handle Evtator REST URLs and volume paths.

                boolean mustCheck = true;
                // The link is checked unless one of its boxes is a frame or a text box; the first
                // such box ends the scan and skips the link.
                for (LayoutElementBox box : dataLink.getBoxes()) {
                    if (box.isFrame()) {
                        mustCheck = false;
                        break;
                    }
                    if (box.isTextBox()) {
                        mustCheck = false;
                        break;
                    }
                    if (!mustCheck) {
                        if (documentAssetId == parentAssetRef.getId()) {
                            mustCheck = true;
                        } else {
                            // Take the asset of the containing frame into account.
                            LayoutElementBox parentFrame = box.getParentFrame();
                            mustCheck = parentFrame != null && parentFrame.getAssetID() == parentAssetRef.getId();
                        }
                    }
                }
                if (!mustCheck)
                    continue;

                // Validity is judged against the parent asset's child element relations or the
                // local path rules.
                if (!isValidDataLink(dataLink, parentAssetRef)) {
                    invalidDataLinks.add(dataLink);
                }
            }

            if (!invalidDataLinks.isEmpty()) {
                action.progressLog("fix-picture-paths-message");
                // Reuses the tree read during the picture pass so it is fetched at most once per
                // run.
                if (childAssets == null)
                    childAssets = readActualAssetTreeAttributes(parentAssetRef);
                if (childAssets.isEmpty())
                    logger.info("cannot fix picture file pathes: child assets not visible for this user");
                else
                    fixDataLinks(invalidDataLinks, childAssets);
            }
        }

        // The second report makes the document reflect the executed commands before it is saved;
        // in server mode the save is skipped.
        if (documentWasModified) {
            layoutApplication.reportDocument(document, new LayoutMessage.ReportOptions());
            if (!layoutApplication.isServerMode()) {
                layoutApplication.saveDocument(document, null, true, true);
            }
        }
    }

    /**
     * All picture imports go into one message executed once at the end; the flag is set after
     * execution even when no box yielded a storage item.
     */
    private void fixFrames(Collection<LayoutElementBox> invalidFrames, List<AssetRef> childAssets) throws UserCancelledException, LayoutException, PluginException {
        LayoutMessage message = layoutApplication.createMessage();
        for (LayoutElementBox box : invalidFrames) {
            StorageItem storage = LayoutUtil.getAssetStorageByFrame(box, parentAssetRef, childAssets, layoutApplication.getMimetypeID(), true);
            if (storage != null) {
                // The asset owning the found storage item becomes the placed asset reference
                // passed to the import command.
                AssetRef placedAssetRef = Asset.getAssetEx((DataObject) storage).getRef();
                layoutApplication.appendCmdImportPicture(placedAssetRef, storage, box, message, false, false);
            } else {
                logger.info("cannot fix picture file path of frame " + box + ": asset not visible or storage item not found");
            }
        }
        layoutApplication.executeMessage(message);
        documentWasModified = true;
    }

    private void fixDataLinks(List<DataLink> invalidDataLinks, List<AssetRef> childAssets) throws PluginException, UserCancelledException {
        LayoutMessage message = layoutApplication.createMessage();
        for (DataLink dataLink : invalidDataLinks) {
            // Only the first actual child element relation of the link is used; a link with none
            // is skipped without a log entry.
            ChildAssetElementRel childElemRel = IterableFj.first(LayoutUtil.getActualChildElementRelsByDataLink(parentAssetRef, dataLink, 0));
            if (childElemRel != null) {
                String newUri = null;
                // The child asset must match both ID and version in the tree read earlier; if not,
                // storage stays null and the link is logged as unfixable.
                AssetRef childAssetRef = AssetUtil.findByIdAndVersion(childAssets, childElemRel.getChildAsset(), childElemRel.getChildVersion());
                StorageItem storage = null;
                if (childAssetRef != null) {
                    storage = LayoutSupport.getAssetStorage(childAssetRef, childElemRel, layoutApplication.getMimetypeID(), false);
                }
                if (storage != null) {
                    // Keeps the link's kind: a REST link stays a evtator data link, and a volume
                    // path becomes a server file path.
                    if (dataLink.isEvtatorRestURL()) {
                        // A REST link stays a data link pointing at the child asset, whose ID is
                        // passed as text.
                        newUri = FileLink.createEvtatorDataLink(document, storage, String.valueOf(childElemRel.getChildAsset()), true).getUri();
                    } else {
                        // Any other link, such as a volume path, is rewritten to the server file
                        // of the storage item.
                        FileBase sourceFile = layoutApplication.getAssetManager().getServerFileEx(storage);
                        newUri = FileLink.createFromFile(document, sourceFile).getUri();
                    }
                }
                if (newUri != null) {
                    logger.info("Fix picture file path: " + dataLink + " --> " + newUri);
                    message.appendCmdUpdateDataLink(dataLink, newUri);
                } else {
                    logger.info("cannot fix picture file path " + dataLink + ": asset not visible or storage item not found");
                }
            }
        }
        // Update commands for all fixable links are executed in one message.
        layoutApplication.executeMessage(message);
        documentWasModified = true;
    }

    /**
     * Builds one cache key per ACTUAL child relation, in relation order, and reads their versioned
     * tree through the action.
     */
    private List<AssetRef> readActualAssetTreeAttributes(AssetRef assetRef) throws UserCancelledException, LayoutException {
        try {
            List<ChildAssetRel> childRels = assetRef.getAsset().struct().getChildAssetRelIter(AssetTyping.AssetRelType.ACTUAL).toList();
            AssetCacheKey[] childAssetKeys = new AssetCacheKey[childRels.size()];
            for (int i = 0; i < childRels.size(); i++) {
                ChildAssetRel childRel = childRels.get(i);
                // Key holds child asset ID and version, with -1 as the third value.
                childAssetKeys[i] = new AssetCacheKey(childRel.getChildAsset(), childRel.getChildVersion(), -1);
            }
            AssetRef[] childAssetRefs = ReadAssetTreeAction.readVersionedActualTree(action, childAssetKeys, true);
            // Arrays.asList returns a fixed-size list; callers only read it.
            return Arrays.asList(childAssetRefs);
        } catch (UserCancelledException e) {
            throw e;
        } catch (Throwable e) {
            throw new LayoutException(e);
        }
    }


    //-----------------------------------------------------------------------------------------------------------------

    private boolean isValidImageFrame(LayoutElementBox frame) {

        // Boxes without content or without a file link count as valid so they are never queued;
        // only REST URLs and plain local file paths are actually tested.
        LayoutElementMediaContent image = (LayoutElementMediaContent) frame.getContentElement();
        if (image == null)
            return true; // no content --> no images --> valid form

        FileLink imageLocator = image.getFileLink();
        if (imageLocator == null)
            return true; // no fileLink --> no images --> valid form

        if (imageLocator.isEvtatorRestURL()) {
            return isValidRestURI(frame, imageLocator.getUri()); // check assetID parameter in REST URI
        }
        if (imageLocator.isEvtatorURL()) {
            return true; // do nothing, assume it's valid
        }
        if (imageLocator.isVirtualFileSystemURL()) {
            return true; // do nothing, assume it's valid
        }
        if (imageLocator.getFilePath() == null) {
            return true; // do nothing for URIs etc., assume it's valid
        }

        // Reached only for a plain local path that is not an Evtator or virtual file system URL.
        return isValidLocalFilePath(imageLocator.getFilePath());
    }

    /**
     * Checks a path against the running platform's conventions, touching the disk only when the
     * shape alone cannot decide.
     */
    private static boolean isValidLocalFilePath(String filePath) {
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
            // A path like "C:\pics\a.tif" passes here on its shape alone, without a disk check.
            if (filePath.charAt(0) != '\\'
                && filePath.charAt(1) == ':' && filePath.charAt(2) == '\\')
                return true;
            // must start with backslash
            if (filePath.charAt(0) != '\\')
                return false;
            // massive brute force: check file existence
            if (new File(filePath).exists())
                return true;
            // On Windows a path like "\pics\a.tif" is valid only if it exists on disk;
            // "pics/a.tif" already failed for lacking a backslash.
            return false;
        } else if (AppEnvironment.isMacintosh()) {
            // must not have backslash
            if (filePath.indexOf('\\') >= 0)
                return false;
            // no slash at all: assume it is valid
            if (filePath.indexOf('/') == -1) {
                // A bare name such as "a.tif" is accepted as valid.
                return true;
            }
            // checking UNC: disallow long paths
            if (filePath.startsWith("//"))
                return false;
            // must start with slash
            if (!filePath.startsWith("/"))
                return false;
            // checking for volumes
            if (filePath.startsWith("/Volumes/"))
                return true;
            // massive brute force: check file existence
            if (new File(filePath).exists())
                return true;
            // "/Volumes/Images/a.tif" passed without disk access; "/Users/x/a.tif" is valid only
            // if the file exists.
            return false;
        } else {
            // On platforms other than Windows and Macintosh every path counts as valid.
            return true; // do nothing, assume it is valid
        }
    }

    /**
     * A REST URL is valid only when its asset ID equals the frame's asset ID; for example a URL
     * naming asset 42 in a frame of asset 17 is invalid.
     */
    private boolean isValidRestURI(LayoutElementBox frame, String uri) {
        long assetId = frame.getAssetID();
        // Expects the frame to carry an asset ID; with assertions disabled -1 is compared like any
        // other ID.
        assert (assetId != -1);
        try {
            ServiceURLParser parser = new ServiceURLParser(uri);
            return assetId == parser.getAssetId();
        } catch (ParseException e) {
            // An unparsable URL counts as invalid, so the frame is queued for fixing.
            return false;
        }
    }

    /**
     * Static because it depends only on the link and the parent asset, not on the instance state.
     */
    private static boolean isValidDataLink(DataLink dataLink, AssetRef parentAssetRef) {
        if (dataLink.isEvtatorDataLink()) {
            // A evtator data link is valid when its asset ID matches the first child element
            // relation; with no relation it is left alone, since it cannot be fixed.
            ChildAssetElementRel childElemRel = IterableFj.first(LayoutUtil.getActualChildElementRelsByDataLink(parentAssetRef, dataLink, 0));
            if (childElemRel == null)
                return true; // cannot fix it, because no element rel / child asset attribute
            try {
                ServiceURLParser parser = new ServiceURLParser(dataLink.getUri());
                return childElemRel.getChildAsset() == parser.getAssetId();
            } catch (ParseException e) {
                // Invalid REST URL (e.g. missing asset ID)
                return false;
            }
        }

        // Every other link is judged by its file path with the same platform rules used for
        // picture boxes.
        return isValidLocalFilePath(dataLink.getFilepath());
    }
}
