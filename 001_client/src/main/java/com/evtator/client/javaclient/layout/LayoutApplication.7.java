package com.evtator.client.javaclient.layout;

import com.evtator.client.javaclient.RenderingApplication;
import com.evtator.client.javaclient.layout.docmodel.DataLink;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElement;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBoxContent;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementImage;
import com.evtator.client.javaclient.layout.docmodel.LayoutXmlStructure;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.UserPreferencesListener;
import com.evtator.client.support.asset.control.Transaction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.asset.placement.AssetPlacementUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.httpserver.EvtatorClientHttpServer;
import com.evtator.client.support.layout.LayoutPreferences;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.layout.PlacementRule;
import com.evtator.client.support.transformation.AssetTransformation;
import com.evtator.client.support.transformation.TransformationInput;
import com.evtator.client.support.vfs.VFileSystemUtil;
import com.evtator.client.support.vfs.VirtualFs;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;
import com.evtator.support.layout.AssetPlacementI;
import com.evtator.support.layout.AssetPlacements;
import com.evtator.support.util.Units;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class LayoutApplication implements UserPreferencesListener, LayoutPreferences {

    private static final Logger logger = Logger.getLogger(LayoutApplication.class.getName());

    /** Temp files that are to be deleted later. */
    private final ArrayList<FileBase> tempFiles = new ArrayList<>();

    protected final boolean isServerMode;

    /** Base class for handling story link elements. */
    public static abstract class StoryLinkHandler {

        private final boolean appendChangedElements;

        public StoryLinkHandler(boolean executeChangedElements) {
            this.appendChangedElements = executeChangedElements;
        }

        protected abstract void executeInternal(LayoutElementBox layoutBox);

        /**
         * The subclass changes the box first, and only afterwards are the change flags read, so
         * the message holds the state after the handler has run.
         */
        public void execute(LayoutElementBox layoutBox, LayoutMessage message) {
            executeInternal(layoutBox);

            // When this is false the caller has to add the changed box and content to the message
            // itself, as placeTextPictureOrXmlContent does.
            if(appendChangedElements) {
                List<LayoutElement> changedElements = new ArrayList<>();
                if (layoutBox.isChanged()) {
                    changedElements.add(layoutBox);
                }
                LayoutElementBoxContent contentElement = layoutBox.getContentElement();
                if (contentElement != null && contentElement.isChanged()) {
                    changedElements.add(contentElement);
                }
                if (!changedElements.isEmpty()) {
                    message.appendCmdExecute(changedElements);
                }
            }
        }
    }

    /**
     * Story Link Handler place a story link, if not already present, otherwise update elements
     */
    public static final class StoryLinkUpdateHandler extends StoryLinkHandler {

        private final long assetId;
        private final String url;

        public StoryLinkUpdateHandler(boolean appendChangedElements, long assetId, String url) {
            super(appendChangedElements);
            this.assetId = assetId;
            this.url = url;
        }

        public StoryLinkUpdateHandler(boolean appendChangedElements, ChildAssetElementRel elemRel) {
            this(appendChangedElements, elemRel.getChildAsset(), getUrl(elemRel));
        }

        @Override
        protected void executeInternal(LayoutElementBox layoutBox) {
            // Child content is created only when the box has no story link content yet; an
            // existing story link keeps its content and is only updated.
            layoutBox.changeToStoryLinkBox(assetId, url, !layoutBox.hasStoryLinkContent()); // if newly created, set child element of the component
        }

        private static String getUrl(ChildAssetElementRel elemRel) {
            String url = elemRel.getUrl();
            // A URL without "/transform" is not used; it is rebuilt from the element relation.
            if (url == null || !url.contains("/transform")) {
                // use AssetPlacement to construct the URL (clean up corrupted URLs )
                AssetPlacementI placement = AssetPlacements.createPlacementFromElementRel(elemRel, false);
                url = placement.toEvtatorURL(false);

            }
            return url;
        }
    }

    /**
     * Story Link Handler removes a story link, if present, otherwise do nothing
     */
    public static final class StoryLinkRemoveHandler extends StoryLinkHandler {

        public StoryLinkRemoveHandler(boolean appendChangedElements) {
            super(appendChangedElements);
        }

        @Override
        protected void executeInternal(LayoutElementBox layoutBox) {
            layoutBox.changeToNonStoryLinkBox();
        }
    }

    public void adjustPlacementOfPicture(LayoutDocument targetDocument, LayoutElementBox newTargetFrame, PlacementInfo pi) {
        // NOTES:
        // * various combinations of PlacementRule and manual attributes may be allowed,
        //   e.g. use PlacementRule for initial placement, but allow manual placement attributes as well
        boolean haveManualAttributes = ((pi.scaleX != null) || (pi.scaleY != null)
                || (pi.offsetX != null) || (pi.offsetY != null) || (pi.rotationAngle != null));
        // Without manual attributes, a missing rule and TOP_LEFT both leave the image where it is,
        // so no work is needed.
        if (!haveManualAttributes && ((pi.placementRule == null) || (pi.placementRule == PlacementRule.TOP_LEFT))) {
            return;
        }
        LayoutElementImage imageElement = LayoutElementImage.saveCast(newTargetFrame.getContentElement());
        if (imageElement == null) {
            return;
        }
        // NOTES:
        // all placement rules are based on geometry, independent from image element content
        // (exception FIT_BOX, see below).
        double boxWidth = newTargetFrame.getWidth();
        double boxHeight = newTargetFrame.getHeight();
        double imageWidth = imageElement.getWidth();
        double imageHeight = imageElement.getHeight();
        // This guard keeps the divisions in the scaling rules from dividing by zero or producing
        // negative scale factors.
        if ((boxWidth <= 0.0) || (boxHeight <= 0.0)
                || (imageWidth <= 0.0) || (imageHeight <= 0.0)) {
            // insane value - cannot adjust placement
            return;
        }
        if (logger.isLoggable(Level.INFO)) {
            logger.info("adjust placement of picture: rule="
                    + (pi.placementRule != null ? pi.placementRule : "(manual)")
                    + ", frame=" + newTargetFrame.getUid()
                    + ", boxWidth=" + boxWidth
                    + ", boxHeight=" + boxHeight
                    + ", imageWidth=" + imageWidth
                    + ", imageHeight=" + imageHeight);
        }
        if (pi.placementRule != null) {
            switch (pi.placementRule) {
            case TOP_LEFT:
                // no adjustment
                break;

            case CENTERED:
                // Offsets become negative when the image is larger than the box; the scale is left
                // unchanged. Example: box 100 wide, image 140 wide gives x=-20.
                imageElement.setX((boxWidth - imageWidth) / 2.0);
                imageElement.setY((boxHeight - imageHeight) / 2.0);
                logger.info("center image in frame " + newTargetFrame.getUid() + " (no scale)");
                break;

            case CENTERED_PROPORTIONAL: {
                // Scale by the larger of the two ratios so the image covers the whole frame; any
                // overflow on one axis is split equally on both sides, giving a negative offset.
                // Example: box 200x100, image 100x100 gives scale 2.0, so the image is 200x200 at
                // x=0, y=-50.
                double scaleFactor = Math.max(boxWidth / imageWidth, boxHeight / imageHeight);
                imageElement.setX((boxWidth - (imageWidth * scaleFactor)) / 2.0);
                imageElement.setY((boxHeight - (imageHeight * scaleFactor)) / 2.0);
                imageElement.setScaleX(scaleFactor);
                imageElement.setScaleY(scaleFactor);
                logger.info("center image proportional in frame " + newTargetFrame.getUid() + ": scale=" + scaleFactor);
                break;
            }

            case FIT: {
                // Scales are set independently per axis, so the aspect ratio is not kept and the
                // position is left unchanged. Example: box 200x100, image 100x50 gives scaleX 2.0
                // and scaleY 2.0.
                double scaleX = boxWidth / imageWidth;
                double scaleY = boxHeight / imageHeight;
                imageElement.setScaleX(scaleX);
                imageElement.setScaleY(scaleY);
                logger.info("fit image to size of frame " + newTargetFrame.getUid()
                        + ": width=" + boxWidth
                        + ", height=" + boxHeight
                        + ", scaleX=" + scaleX
                        + ", scaleY=" + scaleY);
                break;
            }

            case FIT_PROPORTIONAL: {
                // Scale by the smaller ratio so the whole image fits inside the frame, then centre
                // the leftover space. Example: box 200x100, image 100x100 gives scale 1.0, so
                // x=50, y=0.
                double scaleFactor = Math.min(boxWidth / imageWidth, boxHeight / imageHeight);
                imageElement.setX((boxWidth - (imageWidth * scaleFactor)) / 2.0);
                imageElement.setY((boxHeight - (imageHeight * scaleFactor)) / 2.0);
                imageElement.setScaleX(scaleFactor);
                imageElement.setScaleY(scaleFactor);
                logger.info("fit image proportional to size of frame " + newTargetFrame.getUid() + ": scale=" + scaleFactor);
                break;
            }

            case FIT_BOX:
                // the only rule that does not put the image into an existing box!
                // the image determines the new size of the target frame
                boxWidth = imageWidth;
                boxHeight = imageHeight;
                if (pi.maxBoxWidthMm != null) {
                    // The maximum is given in millimetres while the box size is in points, so it
                    // is converted before the comparison.
                    boxWidth = Math.min(boxWidth, Units.mm2point(pi.maxBoxWidthMm.doubleValue()));
                }
                if (pi.maxBoxHeightMm != null) {
                    boxHeight = Math.min(boxHeight, Units.mm2point(pi.maxBoxHeightMm.doubleValue()));
                }
                newTargetFrame.setWidth(boxWidth);
                newTargetFrame.setHeight(boxHeight);
                break;

            default:
                break;
            }
        }
        // manual attributes must always be applied after adjusting for the placement rule:
        // they may override modified placement attributes!
        if (haveManualAttributes) {
            // Each manual value replaces only its own attribute, so a rule's scale can survive
            // while its offset is overridden, or the other way round.
            if (pi.scaleX != null) {
                imageElement.setScaleX(pi.scaleX);
            }
            if (pi.scaleY != null) {
                imageElement.setScaleY(pi.scaleY);
            }
            if (pi.offsetX != null) {
                imageElement.setX(pi.offsetX);
            }
            if (pi.offsetY != null) {
                imageElement.setY(pi.offsetY);
            }
            if (pi.rotationAngle != null) {
                imageElement.setRotationAngle(pi.rotationAngle);
            }
        }
    }

    private void placeTextPictureOrXmlContent(LayoutMessage message, PageBasedDocument targetDocument, AssetRef targetAssetRef, PlacementInfo pi)
    throws LayoutException, UserCancelledException {
        // Callers have to create the element relation first, because its URL may be set here and
        // it is linked to the frame.
        assert pi.actualAssetElementRel != null : "Actual elementRel not yet created for placement " + pi.placement;
        try {
            AssetPlacement placement = pi.placement;
            LayoutElementBox targetFrame = pi.getTargetFrame();

            // Override source asset:
            // TODO Maybe assign source asset always at client side?
            AssetRef sourceAssetRef = Action.ActionContext.currentContext().resolveAsset(placement.getAssetRef());

            // Remove existing content:
            List<LayoutElementBox> childBoxes = targetFrame.getChildBoxesRecursive(true); // to be deleted for replacement
            // The list is built before the deletion loop so that deleted child boxes are still
            // reported in the execute command.
            List<LayoutElement> changedLayoutElements = new ArrayList<LayoutElement>(childBoxes);
            for (int i=0;i<childBoxes.size(); ++i) {
                LayoutElementBox childBox = childBoxes.get(i);
                // Anchored boxes are kept. They still appear in the changed list, because that
                // list was taken from all child boxes.
                if (!childBox.isAnchoredBox()) {
                    childBox.delete();
                }
            }

            boolean isVFS = isVFSMode() && placement.canUseVFS();
            boolean isPlacedXmlContent = false;
            boolean isText = LayoutSupport.isTextMimetype(placement.getMimetype());
            boolean isXml = ("text/xml".equals(placement.getMimetype()));
            if (!isText && !isXml) {
                // Placement of picture
                StorageItem sourceAssetStorage = placement.getStorage();
                if (sourceAssetStorage == null) {
                    throw new Exception("Cannot place picture without a storage item: " + placement + " (" + placement.getClass() + ")");
                }
                FileLink imageLocator = appendCmdImportPicture(sourceAssetRef, sourceAssetStorage, targetFrame, message,
                        pi.deleteContent, pi.isNewAsset);
                if (imageLocator.isVolumePath()) {
                    pi.actualAssetElementRel.setUrl(LayoutUtil.createStorageRefURI(sourceAssetStorage));
                }
                logger.info("import picture: targetFrame=" + targetFrame.getUid() + ", locator=" + imageLocator);
            } else {
                // In server mode no dialog can be shown, so the conversion has to run without user
                // interaction.
                AssetTransformation.Mode mode = isServerMode() ? AssetTransformation.Mode.AUTOMATIC_NO_DIALOGS : AssetTransformation.Mode.SHOW_CONFIG_DIALOG;
                if (!pi.autoConvert) {
                    mode = AssetTransformation.Mode.NO_CONVERSION;
                }
                TransformationInput input = new TransformationInput(placement.getAssetRef(), targetAssetRef, pi.getTargetFrame());
                input.setMode(mode);
                // existing assets are registered with the virtual file system
                FileBase sourceFile = placement.getContentAsFile(input, isVFS, pi.actualAssetElementRel,
                        new VirtualFs.ResolveOption[]{pi.isNewAsset ? null : VirtualFs.ResolveOption.register});
                if (isXml && (targetFrame.canPlaceContent() || targetFrame.canPlaceAttributes())) { // TODO only use XML for icml targets, else text
                    placeXML(sourceFile, targetAssetRef, pi, isVFS);
                    isPlacedXmlContent = true;
                } else {
                    // optionally update a evtator story tag stream instead of overwritting it;
                    // note that this is only available in VFS mode yet, because otherwise no source ICML is present
                    if (pi.updateContentElements && targetFrame.hasStoryLinkContent() && isVFS
                            && AssetPlacementUtil.isTransformation(placement)
                            && "application/vnd.adobe.incopy-icml".equals(placement.getMimetype())) {
                        // target box has a story link:
                        // 1. check if the transformed placement has embedded evtator tags
                        // 2. if yes, update the story link _instead of_ overwritting
                        //    all existing texts.
                        EvtatorTagUpdater tagUpdater = new EvtatorTagUpdater(this, true); // true=only select correct story
                        EvtatorTagUpdater.LayoutEvtatorTags evtatorTags = tagUpdater.getEvtatorTags(targetFrame, sourceFile);
                        if (evtatorTags.exists()) {
                            logger.info("Updating content tags of box " + pi.getTargetFrame().getUid() + " with text " + sourceAssetRef);
                            tagUpdater.updateEvtatorTags(targetFrame, evtatorTags, false, message, pi.actualAssetElementRel); // don't replace paragraph styles - we want to keep paragraphs
                        }
                        else
                        {
                            // no placed cstags in content, use the box content as import
                            placeText(sourceFile, targetAssetRef, pi, message, isVFS);
                        }
                    }
                    else
                    {
                        placeText(sourceFile, targetAssetRef, pi, message, isVFS);
                    }
                }
            }

            // In VFS mode the frame keeps its story link from the text import and is not turned
            // into a placed asset frame. XML content and non-VFS placements are always linked to
            // the asset here.
            if (!isPlacedXmlContent && isVFS) {
                if (targetFrame.isFrame()) {
                    // Reset to last known publication frame attributes:
                    targetFrame.removeFrameAttributes();
                    targetFrame.setSuppressPrint(false);
                }
            } else {
                targetFrame.changeToPlacedAssetFrame(sourceAssetRef, pi.actualAssetElementRel, pi.boxLocking.geometryLock, true);
            }

            // This runs after the frame attributes are reset above, so the reset cannot clear the
            // suppress-print flag again.
            if (this.isSuppressPrintForDummyPreview() && placement.getStorage() != null && "dummy".equals(placement.getStorage().getKey())) {
                targetFrame.setSuppressPrint(true);
            }

            // finish by adding changed layout elements:
            changedLayoutElements.add(targetFrame);
            LayoutElementBoxContent contentElement = targetFrame.getContentElement();
            if (contentElement != null && contentElement.isChanged()) {
                changedLayoutElements.add(contentElement);
            }
            message.appendCmdExecute(changedLayoutElements);
        } catch(Throwable e) {
            LayoutException.throwLayoutException(e);
        }
    }

    private void placeOnDataLink(LayoutMessage message, LayoutDocument targetDocument,
            AssetRef targetAssetRef, PlacementInfo pi)  throws LayoutException, IOException {
        // assert pi.createElementRelation -> pi.actualAssetElementRel != null
        assert pi.actualAssetElementRel != null || !pi.createElementRelation : "Actual elementRel not yet created for placement " + pi.placement;
        DataLink dataLink = targetDocument.resolve((DataLink) pi.getTarget());
        assert dataLink != null : "Data link not found in document: " + pi.getTarget();
        AssetPlacement placement = pi.placement;
        // Override source asset:
        // TODO Maybe assign source asset always at client side?
        AssetRef sourceAssetRef = Action.ActionContext.currentContext().resolveAsset(placement.getAssetRef());
        StorageItem sourceAssetStorage = placement.getStorage();
        if (sourceAssetStorage == null) {
            throw new LayoutException("Cannot place picture without a storage item: " + placement + " (" + placement.getClass() + ")");
        }
        LayoutProcessId processId = getCurrentProcessIdEx();
        FileLink imageLocator;
        if (isVFSMode()) {
            imageLocator = FileLink.createVirtualFileSystemPath(dataLink.getDocument(), sourceAssetStorage, !pi.isNewAsset);
            if (pi.isNewAsset) {
                String restUrl = VFileSystemUtil.fileUrlToRestUrl(imageLocator.getUri());
                // The last path segment is cut off so that the mapping covers the folder. With an
                // extension folder such as psd/file.psd, the mapping then covers the psd folder.
                restUrl = restUrl.substring(0, restUrl.lastIndexOf('/')); // take into account extensions (e.g. psd/file.psd)
                AbstractApplication.getInstance().getFileCache3().addUrlMapping(Action.ActionContext.currentTransaction(), restUrl, sourceAssetStorage);
            }
        } else if (checkPlacePictureViaDataLink(processId, sourceAssetStorage)) {
            boolean useRestDataLinks = useRestDataLinks(processId);
            imageLocator = FileLink.createEvtatorDataLink(dataLink.getDocument(), sourceAssetStorage, String.valueOf(sourceAssetRef.getId()), useRestDataLinks);
            logger.info("update data link: target=" + dataLink + ", locator=" + imageLocator);
            // register new urls now, instead of waiting for placement from asset makes download failure depending on the execution order
            if (useRestDataLinks && pi.isNewAsset) {
                Transaction ta = Action.ActionContext.currentTransaction();
                EvtatorClientHttpServer httpServer = ((RenderingApplication)RenderingApplication.getInstance()).getHttpServer();
                if (httpServer != null) {
                    // A missing transaction is an error only when an HTTP server is present to
                    // register it with.
                    if (ta == null) {
                        throw new IllegalStateException("No current transaction found");
                    }
                    httpServer.registerTransactionForURI(imageLocator.getUri(), ta);
                }
            }
        } else {
            FileBase sourceFile = getAssetManager().getServerFileEx(sourceAssetStorage);
            imageLocator = FileLink.createFromFile(targetDocument, sourceFile);
            // Only this branch refers to a server file, so only here is the storage reference
            // written into the element relation.
            pi.actualAssetElementRel.setUrl(LayoutUtil.createStorageRefURI(sourceAssetStorage));
        }
        message.appendCmdUpdateDataLink(dataLink, imageLocator.getUri(), pi.updateDataLinkWithoutReload);
    }

    /**
     * Place to data link (add, replace picture).
     *
     * @param sourceAsset The asset to place in the data link
     * @param sourceAssetStorage The storage file of the asset.
     * @param dataLink The data link to use.
     * @param message The layout message containing the add / set data link content
     * @param isNewAsset flag if the placed asset is new
     * @return file link created
     * @throws LayoutException
     * @throws IOException
     */
    FileLink placeOnDataLink(AssetRef sourceAsset, StorageItem sourceAssetStorage, DataLink dataLink,
            LayoutMessage message, boolean isNewAsset)  throws LayoutException, IOException {
        // Override source asset:
        // TODO Maybe assign source asset always at client side?
        AssetRef sourceAssetRef = Action.ActionContext.currentContext().resolveAsset(sourceAsset);
        LayoutProcessId processId = getCurrentProcessIdEx();
        FileLink imageLocator;
        if (isVFSMode()) {
            imageLocator = FileLink.createVirtualFileSystemPath(dataLink.getDocument(), sourceAssetStorage, !isNewAsset);
            if (isNewAsset) {
                String restUrl = VFileSystemUtil.fileUrlToRestUrl(imageLocator.getUri());
                restUrl = restUrl.substring(0, restUrl.lastIndexOf('/')); // take into account extensions (e.g. psd/file.psd)
                AbstractApplication.getInstance().getFileCache3().addUrlMapping(Action.ActionContext.currentTransaction(), restUrl, sourceAssetStorage);
            }
        } else if (checkPlacePictureViaDataLink(processId, sourceAssetStorage)) {
            boolean useRestDataLinks = useRestDataLinks(processId);
            imageLocator = FileLink.createEvtatorDataLink(dataLink.getDocument(), sourceAssetStorage, String.valueOf(sourceAssetRef.getId()), useRestDataLinks);
            logger.info("update data link: target=" + dataLink + ", locator=" + imageLocator);
            // register new urls now, instead of waiting for placement from asset makes download failure depending on the execution order
            if (useRestDataLinks && isNewAsset) {
                Transaction ta = Action.ActionContext.currentTransaction();
                EvtatorClientHttpServer httpServer = ((RenderingApplication)RenderingApplication.getInstance()).getHttpServer();
                if (httpServer != null) {
                    if (ta == null) {
                        throw new IllegalStateException("No current transaction found");
                    }
                    httpServer.registerTransactionForURI(imageLocator.getUri(), ta);
                }
            }
        } else {
            FileBase sourceFile = getAssetManager().getServerFileEx(sourceAssetStorage);
            imageLocator = FileLink.createFromFile(dataLink.getDocument(), sourceFile);
        }
        message.appendCmdUpdateDataLink(dataLink, imageLocator.getUri());
        return imageLocator;
    }

    private void placeIntoMso(LayoutMessage message, LayoutDocument targetDocument, AssetRef targetAssetRef, PlacementInfo pi
            ) throws LayoutException, UserCancelledException {
        // This handles multi-state objects only. The content goes through the same picture import
        // as a normal frame, but no execute command is appended for the box.
        LayoutElementBox targetBox = pi.getTarget().saveCast(LayoutElementBox.class);
        assert targetBox != null : "no target box";
        assert targetBox.isMultiStateObject() : "not a multi state box";
        AssetPlacement placement = pi.placement;
        // Override source asset:
        // TODO Maybe assign source asset always at client side?
        AssetRef sourceAssetRef = Action.ActionContext.currentContext().resolveAsset(placement.getAssetRef());
        // Placement of picture
        StorageItem sourceAssetStorage = placement.getStorage();
        if (sourceAssetStorage == null) {
            throw new LayoutException("Cannot place picture without a storage item: " + placement + " (" + placement.getClass() + ")");
        }
        FileLink imageLocator = appendCmdImportPicture(sourceAssetRef, sourceAssetStorage, targetBox, message,
                pi.deleteContent, pi.isNewAsset);
        if (imageLocator.isVolumePath()) {
            pi.actualAssetElementRel.setUrl(LayoutUtil.createStorageRefURI(sourceAssetStorage));
        }
        logger.info("import picture: targetFrame=" + targetBox.getUid() + ", locator=" + imageLocator);
    }

    private void placeText(FileBase sourceFile, AssetRef targetAssetRef, PlacementInfo pi, LayoutMessage message, boolean isVFS
            ) throws Exception {
        AssetPlacement placement = pi.placement;
        logger.info("import text: targetFrame=" + pi.getTargetFrame().getUid() + ", mimetype=" + placement.getMimetype() + ", placement=" + placement);
        // a writable source file is a temp file to be deleted later
        if (sourceFile.canWrite()) {
            tempFiles.add(sourceFile);
        }
        String filter = getTextFilterName(placement.getMimetype());
        StoryLinkHandler storyLinkHandler;
        // VFS mode keeps or creates a story link to the asset, while other modes remove any story
        // link. The false argument leaves it to the caller to report changed elements.
        if (isVFS) {
            storyLinkHandler = new StoryLinkUpdateHandler(false, pi.actualAssetElementRel);
        } else {
            storyLinkHandler = new StoryLinkRemoveHandler(false);
        }
        importTextWithoutFileLink(pi.getTargetFrame(), sourceFile, filter, message, storyLinkHandler);
    }


    private void placeXML(FileBase sourceFile, AssetRef targetAssetRef, PlacementInfo pi, boolean isVFS
            ) throws Exception {
        // In VFS mode the XML file is a VFS resource and is not deleted later.
        if (!isVFS) { // delete later (not in VFS mode):
            tempFiles.add(sourceFile);
        }
        AXml contentXml;
        try {
            // Parse errors are logged with the file name and then rethrown unchanged.
            contentXml = CXmlUtil.parse(sourceFile);
        } catch (Exception e) {
            logger.severe("Can't parse XML content file " + sourceFile + ": " + e.getMessage());
            throw e;
        }
        // TODO handle already linked XML content (modify only)
        logger.info("import XML content: targetFrame=" + pi.getTargetFrame().getUid() + ", sourceFile=" + sourceFile);
        LayoutXmlStructure xmlStructure = pi.getTargetFrame().getXmlStructure();
        assert xmlStructure != null : "box " + pi.getTargetFrame() + " has no XML structure attached"; // created and attached by caller
        updateXMLStructureFromPlacedAsset(xmlStructure, targetAssetRef, pi.getSourceAssetRef(), pi.getSourceAssetStorage(), contentXml);
    }

}
