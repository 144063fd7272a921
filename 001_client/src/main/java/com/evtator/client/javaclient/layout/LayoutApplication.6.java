package com.evtator.client.javaclient.layout;
import com.evtator.client.javaclient.layout.actions.FixPicturePathsAction;
import com.evtator.client.javaclient.layout.docmodel.DataLink;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElement;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.javaclient.layout.docmodel.PlaceTarget;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.UserPreferencesListener;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.asset.placement.AssetPlacementUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layout.LayoutPreferences;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.transformation.AssetTransformationUtil;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.model.corpus.resourceassets.ScriptResourceAsset;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.io.FileBase;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

abstract public class LayoutApplication implements UserPreferencesListener, LayoutPreferences {

    /** Logger instance for this class. */
    private final static Logger logger = Logger.getLogger(LayoutApplication.class.getName());

    /** The evtator application session. */
    protected final com.evtator.client.support.application.ApplicationSession appSession;

    /** Whether the application runs in server mode. */
    protected final boolean isServerMode;

    /** Temporary files that are not deleted immediately. */
    private final ArrayList<FileBase> tempFiles = new ArrayList<FileBase>();

    
    /**
     * Class with box locking attributes.
     */
    public static class BoxLocking {

        /** The geometry lock attribute. */
        public boolean geometryLock;

        /** The content lock attribute. */
        public boolean contentLock;

        /** The delete lock attribute. */
        public boolean deleteLock;

        /** The child lock attribute. */
        public boolean childLock;

        @Override
        public String toString() {
            return "geometryLock=" + geometryLock + ", contentLock=" + contentLock + ", deleteLock=" + deleteLock
                    + ", childLock=" + childLock;
        }

    }


    /**
     * Places the given asset contents into document.
     *
     * @param targetDocument the target document.
     * @param targetAssetRef reference to the asset on which this asset placement is based on.
     * @param placementInfos the placement infos.
     * @throws Exception on any error.
     */
    public void placeAssetContents(PageBasedDocument targetDocument, AssetRef targetAssetRef,
            Collection<? extends PlacementInfo> placementInfos) throws UserCancelledException, Exception {
        placeAssetContents(targetDocument, targetAssetRef, placementInfos, true);
    }

    /**
     * Places the given asset contents into document.
     *
     * @param targetDocument the target document.
     * @param targetAssetRef reference to the asset on which this asset placement is based on.
     * @param placementInfos the placement infos.
     * @param reportDocument if {@code true} the target document will be reported from server to client.
     * @throws Exception on any error.
     */
    public void placeAssetContents(PageBasedDocument targetDocument, AssetRef targetAssetRef,
            Collection<? extends PlacementInfo> placementInfos, boolean reportDocument) throws UserCancelledException, Exception {
        placeAssetContents(targetDocument, targetAssetRef, placementInfos, 10 /* placementsPerMessage */, reportDocument);
    }

    /**
     * Places the given asset contents into document.
     *
     * @param targetDocument the target document.
     * @param targetAssetRef reference to the asset on which this asset placement is based on.
     * @param placementInfos the placement infos.
     * @param placementsPerMessage number of placement operations per message.
     * @param reportDocument if {@code true} the target document will be reported from server to client.
     * @throws Exception on any error.
     */
    private void placeAssetContents(PageBasedDocument targetDocument, AssetRef targetAssetRef,
            Collection<? extends PlacementInfo> placementInfos, int placementsPerMessage, boolean reportDocument)
            throws UserCancelledException, Exception {

        List<SnippetPlacementHandler.SnippetPlacementJob> snippetPlacementJobs = new ArrayList<SnippetPlacementHandler.SnippetPlacementJob>();
        List<PlacementInfo> nonSnippetPlacementJobs = new ArrayList<PlacementInfo>();

        for (PlacementInfo placementInfo : placementInfos) {
            if (placementInfo instanceof SnippetPlacementHandler.SnippetPlacementJob) {
                snippetPlacementJobs.add((SnippetPlacementHandler.SnippetPlacementJob) placementInfo);
            } else {
                nonSnippetPlacementJobs.add(placementInfo);
            }
        }

        // first place all snippet jobs, then all other jobs
        if (!snippetPlacementJobs.isEmpty()) {
            // Snippet jobs are placed before all other jobs, in a handler of their own, and never
            // go through the batched message path.
            new SnippetPlacementHandler(this).placeSnippets(targetDocument, targetAssetRef, snippetPlacementJobs);
        }

        if (!nonSnippetPlacementJobs.isEmpty()) {
            placeAssetContentsInternal(targetDocument, targetAssetRef, nonSnippetPlacementJobs, placementsPerMessage, reportDocument);
        }
    }

    /**
     * Appends an execute command for given elements to message.<br/>
     * Skips elements already marked as done if parameter {@code markAsDone} is {@code true}.<br/>
     * If parameter {@code markAsDone} is set the elements to execute are marked with attribute <i>_done</i>
     *
     * @param message the layout message where the executes are added.
     * @param elements the list of elements to generate executes for.
     * @param markAsDone if {@code true} the executed elements are marked as done.
     * @return the execute command generated if any, otherwise {@code null}.
     */
    private LayoutMessage.ExecuteCommand appendCmdExecute(LayoutMessage message, Iterable<LayoutElement> elements,
            boolean markAsDone) {
        List<LayoutElement> changedElements = new ArrayList<LayoutElement>();
        for (LayoutElement element : elements) {
            // An element counts as already executed only if it has a uid and carries "_done";
            // elements without a uid are always included, so they are sent again on each call.
            if (markAsDone && element.getUid() != null && element.getAttributeBoolean("_done", false)) {
                continue;
            }
            changedElements.add(element);

            if (markAsDone) {
                // The flag is set without producing a new value, so marking an element does not
                // itself make the document look changed again.
                element.setAttributeNoNewVal("_done", true);
            }
        }
        // Returns null when every element was skipped, and the caller then sends no message at
        // all.
        if (changedElements.isEmpty()) {
            return null;
        }
        return message.appendCmdExecute(changedElements);
    }

    /**
     * Places the given asset contents into document.
     *
     * @param targetDocument the document where the content is placed in.
     * @param targetAssetRef reference to the asset which is the root of the asset tree to which the {@code document} belongs to.
     * @param placementInfos the collection of placement infos.
     * @param placementsPerMessage number of placement operations per message.
     * @param reportDocument if {@code true} the target document will be reported from server to client.
     * @throws Exception on any error.
     */
    private void placeAssetContentsInternal(PageBasedDocument targetDocument, AssetRef targetAssetRef,
            Collection<? extends PlacementInfo> placementInfos, int placementsPerMessage, boolean reportDocument)
            throws UserCancelledException, Exception {
        if (placementInfos.isEmpty()) {
            return;
        }

        // Snapshot of the temp files known before this placement, so the finally block deletes
        // only files added while placing and leaves older entries in the list.
        ArrayList<FileBase> orgTempFiles = new ArrayList<FileBase>(tempFiles);

        LayoutMessage message = createMessage();

        Collection<PageBasedDocument> sourceDocuments = new LinkedList<PageBasedDocument>();
        List<LayoutElementBox> execScriptBoxes = new ArrayList<LayoutElementBox>(placementInfos.size());
        try {
            // detach first existing contents
            boolean haveDetachedSomething = false;
            // All detaches run before any placement, so content removed from a box cannot
            // overwrite content placed into the same box within this call.
            for (PlacementInfo pi : placementInfos) {
                if (pi.getPlacement() == null) { // PlacementInfo may be used to just detach
                    haveDetachedSomething = true;
                    detachOne(pi, targetDocument, targetAssetRef);
                }
            }

            // The detach changes are sent and, if reporting is on, the document is refreshed
            // before placing, so placements start from the server's state after detaching.
            if (haveDetachedSomething && targetDocument.isChanged()) {
                // When the document is not reported back, executed elements are marked "_done" so
                // the later execute over changed elements does not send them a second time.
                appendCmdExecute(message, targetDocument.getChangedElementsForExecute(), !reportDocument);
                message.appendCmdExecute(targetDocument);
                String documentKey = null;
                if (reportDocument) {
                    documentKey = message.appendCmdReportDocument(targetDocument.getUidEx(), new LayoutMessage.ReportOptions())
                            .getDocumentKey();
                }
                executeMessage(message);
                if (reportDocument) {
                    targetDocument.updateDocument(message.getOutputXml(), documentKey);
                }
                checkCancelled();
                message.clear();
            }

            int index = 0;
            // The requested batch size is raised to at least 10, so a caller can enlarge batches
            // but never make them smaller; a value of 0 or less also becomes 10, which keeps the
            // modulo below from dividing by zero.
            placementsPerMessage = Math.max(placementsPerMessage, 10);
            for (PlacementInfo pi : placementInfos) {
                // PlacementInfo may be used only to detach
                if (pi.getPlacement() != null) {
                    placeOne(pi, targetDocument, targetAssetRef, message, sourceDocuments);

                    // With 25 placements and a batch size of 10, the message is sent after the
                    // 10th and 20th placement; the last 5 stay in the message and go out with the
                    // final send below, so a batch is never sent empty at the very end.
                    if ((++index % placementsPerMessage) == 0 && index < placementInfos.size()) {
                        // send placements in batches of placementsPerMessage
                        executeMessage(message);
                        message.clear();
                        checkCancelled();
                    }

                    // Boxes whose scripts run on placement are collected without duplicates; a box
                    // shared by several placements gets its scripts run only once.
                    if (pi.executeScripts) {
                        for (LayoutElementBox box : pi.target.getBoxes()) {
                            if (!execScriptBoxes.contains(box)) {
                                execScriptBoxes.add(box);
                            }
                        }
                    }
                }
            }

            String documentKey = null;
            if (reportDocument) {
                documentKey = message.appendCmdReportDocument(targetDocument.getUidEx(), new LayoutMessage.ReportOptions())
                        .getDocumentKey();
            }
            executeMessage(message);
            if (reportDocument) {
                // Without a report the local document keeps its edits; applyChanges commits them
                // locally so the state matches what was sent.
                targetDocument.updateDocument(message.getOutputXml(), documentKey);
            } else {
                // apply changes locally instead of reporting the document
                targetDocument.applyChanges();
            }
            checkCancelled();
        } finally {
            // Source documents opened while placing are closed without saving even if placing
            // failed; errors on close are swallowed so that one failing close neither hides the
            // original exception nor stops the temp file cleanup.
            for (LayoutDocument sourceDocument : sourceDocuments) {
                try {
                    closeDocument(sourceDocument, false /* doSave */, null /* file */);
                } catch (Throwable e) {
                    // ignore here
                }
            }

            // delete only the temp files created during this placement
            Iterator<FileBase> iter = tempFiles.iterator();
            while (iter.hasNext()) {
                FileBase file = iter.next();
                if (!orgTempFiles.contains(file)) {
                    deleteFileNoEx(file, true /* logWarning */);
                    iter.remove();
                }
            }
        }

        // adjust locking and picture placement after placing
        for (PlacementInfo pi : placementInfos) {
            // Only placements that ended with an actual element relation get locking or picture
            // placement adjusted; detach-only infos have their relation cleared in detachOne and
            // are skipped here.
            if (pi.actualAssetElementRel == null) {
                continue;
            }
            if(!(pi.adjustLocking || pi.adjustPicturePlacement)) {
                continue;
            }

            LayoutElementBox targetBox = pi.getTarget().saveCast(LayoutElementBox.class);
            // A disposed box is still processed, because it can be resolved again in the updated
            // document; a live multi-state object is left alone.
            if(targetBox == null || (!targetBox.isDisposed() && targetBox.isMultiStateObject())) {
                continue;
            }

            ChildAssetElementRel actualAssetElementRel = pi.actualAssetElementRel;
            // After the document update the original box object may be stale, so the frame is
            // looked up again, first by element relation and then by resolving the old box.
            LayoutElementBox newTargetFrame = targetDocument.getBoxByElementRel(actualAssetElementRel);
            if(newTargetFrame==null) {
                newTargetFrame = targetDocument.resolve(targetBox);
            }
            if (newTargetFrame != null && pi.getSourceAssetStorage() != null) {
                String contentType = newTargetFrame.getContentType();
                // Picture placement is adjusted only for frames holding neither text nor nothing,
                // and only when the frame does not fit itself automatically.
                if (pi.adjustPicturePlacement && !("text".equals(contentType) || "none".equals(contentType)) && !newTargetFrame.isAutoFit()) {
                    adjustPlacementOfPicture(targetDocument, newTargetFrame, pi);
                }

                if (pi.adjustLocking) {
                    BoxLocking locking = null;
                    // Article frames are fully locked except geometry, which follows the
                    // placement's own lock setting.
                    if (newTargetFrame.isArticleFrame()) {
                        locking = new BoxLocking();
                        locking.deleteLock = true;
                        locking.geometryLock = pi.boxLocking.geometryLock;
                        locking.contentLock = true;
                        locking.childLock = true;
                    } else if (newTargetFrame.isTextBox() && !isVFSMode()) {
                        locking = new BoxLocking();
                        locking.deleteLock = true;
                        locking.geometryLock = pi.boxLocking.geometryLock;

                        if (newTargetFrame.isPictureBox()) {
                            // picture boxes get a content lock
                            locking.contentLock = true;
                        } else if (newTargetFrame.isTextBox()) {
                            locking.contentLock = pi.boxLocking.childLock;
                        }
                    } else if (isVFSMode() && !AssetUtil.isAutoVariant(targetAssetRef.getAsset())) {
                        if (newTargetFrame.isFrame()) {
                            locking = new BoxLocking();
                            locking.deleteLock = true;
                            locking.geometryLock = pi.boxLocking.geometryLock;
                            locking.contentLock = true;
                            locking.childLock = true;
                        } else if (newTargetFrame.isTextBox()
                                && (newTargetFrame.hasStoryLinkContent()
                                    || (newTargetFrame.getFileLink() == null
                                        && LayoutSupport.isTextMimetype(pi.getPlacement().getMimetype())))) {
                            // lock also plain text in VFS mode
                            locking = new BoxLocking();
                            locking.contentLock = true;
                        } else {
                            // Any other VFS target takes the placement's locking as given.
                            locking = pi.boxLocking;
                        }
                    }
                    if (locking != null) {
                        LayoutUtil.setBoxLocking(newTargetFrame, locking);
                    }
                }
            }
            // The resolved frame is stored back even when no adjustment ran, so later steps work
            // on the current box object.
            if (newTargetFrame != null) {
                pi.setTargetFrame(newTargetFrame);
            }
        }

        // check whether placed frame assets are involved
        boolean havePlacedPageareas = false;
        for (PlacementInfo pi : placementInfos) {
            if (pi.placement != null) {
                if (isPlacedFrameAsset(pi.placement)) {
                    havePlacedPageareas = true;
                    break;
                }
            }
        }

        boolean mustReportDocument = false;
        // Locking and picture adjustments change the document locally; they are sent here, and a
        // report is scheduled only when reporting is on.
        if (targetDocument.isChanged()) {
            message.clear();
            // send the changed elements of the document to the server
            Iterable<LayoutElement> changedElements = targetDocument.getChangedElementsForExecute();
            if (appendCmdExecute(message, changedElements, !reportDocument) != null) {
                executeMessage(message);
            }
            mustReportDocument = reportDocument;
        }
        checkCancelled();

        // check the picture file paths of placed page areas if supported
        if (havePlacedPageareas && getCheckPictureFilePaths()) {
            message.clear();
            String documentKey = message.appendCmdReportDocument(targetDocument.getUidEx(), new LayoutMessage.ReportOptions())
                    .getDocumentKey();
            executeMessage(message);
            targetDocument.updateDocument(message.getOutputXml(), documentKey);

            for (PlacementInfo pi : placementInfos) {
                if (pi.placement != null) {
                    if (pi.actualAssetElementRel != null && isPlacedFrameAsset(pi.placement)) {
                        fixPicturePathesOfPlacedPagearea(targetDocument, pi);
                    }
                }
            }
        }
        if (!execScriptBoxes.isEmpty()) {
            // If the placement-done scripts already refreshed the document, the final report is
            // skipped to avoid reporting twice.
            if (executeScriptsOnEvent(targetDocument, targetAssetRef,
                    ScriptResourceAsset.Event.PLACEMENT_DONE, execScriptBoxes, reportDocument)) {
                mustReportDocument = false;
            }
        }

        if (mustReportDocument) {
            message.clear();
            String documentKey = message.appendCmdReportDocument(targetDocument.getUidEx(), new LayoutMessage.ReportOptions())
                    .getDocumentKey();
            executeMessage(message);
            targetDocument.updateDocument(message.getOutputXml(), documentKey);
        }

        // Relation attributes are written last, after every document update, so they describe the
        // final target.
        for (PlacementInfo pi : placementInfos) {
            if (pi.actualAssetElementRel != null) {
                LayoutUtil.setActualAssetElementRelAttributes(pi.actualAssetElementRel, pi.getTarget());
            }
        }
    }


    /**
     * Checks and fixes the picture file paths of a placed page area.
     *
     * @param targetDocument the target layout document
     * @param pi the processed placementInfo
     * @throws Exception on error.
     */
    private void fixPicturePathesOfPlacedPagearea(PageBasedDocument targetDocument, PlacementInfo pi) throws Exception {
        LayoutElementBox targetBox = pi.getTarget().saveCast(LayoutElementBox.class);
        // Same guard as in the adjustment loop: live multi-state objects are skipped.
        if(targetBox == null || (!targetBox.isDisposed() && targetBox.isMultiStateObject())) {
            return;
        }

        Action action = Action.getCurrentThreadActionEx();
        try {
            FixPicturePathsAction fixAction =
                    new com.evtator.client.javaclient.layout.actions.FixPicturePathsAction(targetDocument, pi.getSourceAssetRef());
            action.executeNextEx(fixAction);
        } catch (UserCancelledException e) {
            logger.warning("Checking picture file paths was aborted");
            action.clearExceptionState();
            if (!isServerMode()) {
                DialogFactory.showErrorDialog(null, appSession.getLocalizedString("fix-picture-paths-canceled", new Object[0]), action
                        .getOwnerWindowComponent());
            }
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, "error checking picture file paths: " + e.getMessage(), e);
            action.clearExceptionState();
            if (!isServerMode()) {
                LayoutException ex = new LayoutException(e, "DocumentValidator.error.check.pictures", "error checking picture file paths");
                ExceptionDialog.showDialog((AppWindow) action.getOwner(), ex, null /* monitor */, logger);
            }
        }
    }

    /**
     * Detaches existing contents.
     *
     * @param pi the element placement info.
     * @param targetDocument the document where the content is placed in.
     * @param targetAssetRef reference to the asset which is the root of the asset tree to which the {@code document} belongs to.
     */
    private void detachOne(PlacementInfo pi, PageBasedDocument targetDocument, AssetRef targetAssetRef) {

        LayoutElementBox targetFrame = pi.getTargetFrame();

        // For a frame, the child asset linked to the frame's slug is deleted together with its
        // relation before the frame itself is removed.
        if (targetFrame.isFrame()) {
            // delete child asset
            ChildAssetElementRel assetElementRel =
                    LayoutUtil.getActualChildElementRel(targetAssetRef, targetFrame.getSlugEx(), 0);
            if (assetElementRel != null) {
                logger.info("detach asset " + assetElementRel.getChildAsset() + " from box " + targetFrame.getUid());
                AssetUtil.deleteWithAssetRel(assetElementRel);
            }
        }
        pi.actualAssetElementRel = null;

        if (targetFrame.isFrame()) {
            LayoutUtil.removeFrame(targetFrame, false);
        } else {
            boolean hasXmlStructure;

            if (targetFrame.isTextBox()) {
                // Text boxes with story link content keep their content; only the relation is
                // dropped.
                if(targetFrame.hasStoryLinkContent()) {
                    return;
                }

                // For unlinked text boxes with an XML structure only the values are reset, so the
                // structure stays in place for the next placement.
                if (targetFrame.getFileLink() == null) {
                    hasXmlStructure = targetFrame.hasXmlStructure();

                    if (hasXmlStructure) {
                        // reset the values of the XML structure instead of removing the content
                        targetFrame.getXmlStructure().resetValues();
                        return;
                    }
                }
            }

            LayoutUtil.removeBoxContent(targetFrame);
        }
    }

    /**
     * Places one asset contents into document.
     *
     * @param targetDocument the document where the content is placed in.
     * @param targetAssetRef reference to the asset which is the root of the asset tree to which the {@code document} belongs to.
     * @param pi the element placement info.
     * @param message the LayoutMessage where the placement commands are appended to.
     * @param sourceDocumentsOut collection where loaded documents have to be appended.
     * @throws LayoutException on error.
     * @throws UserCancelledException if process was cancelled by user.
     */
    public void placeOne(PlacementInfo pi, PageBasedDocument targetDocument, AssetRef targetAssetRef,
            LayoutMessage message, Collection<PageBasedDocument> sourceDocumentsOut) throws LayoutException,
            UserCancelledException {

        try {

            Action.ActionContext actionContext = Action.ActionContext.currentContext();
            AssetRef sourceAssetRefOrg = pi.getSourceAssetRef();
            AssetRef sourceAssetRef;
            // A source asset already changed in the current action is swapped for its modified
            // version, and the placement info is updated so later steps see that version too.
            if (actionContext.existsModifiedAsset(sourceAssetRefOrg)) {
                sourceAssetRef = actionContext.resolveAsset(sourceAssetRefOrg);
                if (sourceAssetRef != sourceAssetRefOrg) {
                    // use modified asset transparently instead of pre modification asset
                    pi.replaceSourceAssetRef(sourceAssetRef);
                }
            } else {
                sourceAssetRef = sourceAssetRefOrg;
            }

            PlaceTarget target = pi.getTarget();
            StorageItem sourceAssetStorage = pi.getSourceAssetStorage();

            logger.info("place content: document=" + targetDocument.getUid() + ", target=" + target + ", targetAsset="
                    + targetAssetRef + ", sourceAsset=" + sourceAssetRef + ", placement=" + pi.placement + ", deleteContent="
                    + pi.deleteContent + ", placementRule=" + pi.placementRule);
            if (pi.actualAssetElementRel != null) {
                logger.info(" - actualAssetElementRel=" + pi.actualAssetElementRel);
            }

            LayoutSupport.checkMoreActualParentRelsAllowed(targetAssetRef, sourceAssetRef);
            // A source asset without an actual root element is replaced by a temporary asset ref
            // with a newly created root, so an element relation can be attached.
            if (sourceAssetRef.struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL) == null) {
                logger.info("must create new actual root element for placed asset: " + sourceAssetRef);
                sourceAssetRef = pi.placement.makeTempAssetRef();
                sourceAssetRef.struct().createOrGetRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
            }

            // Existing actual relations of the target, and for a plain box also those of its sub
            // frames, are deleted first so each target ends with exactly one new relation.
            if (pi.actualAssetElementRel == null && pi.createElementRelation) {
                if (target.saveCast(LayoutElementBox.class) != null) {
                    // first delete existing actual element relations of the target box and its sub frames
                    LayoutElementBox targetFrame = target.saveCast(LayoutElementBox.class);
                    deleteElementRelOfPlacement(targetAssetRef, targetFrame);
                    if (!targetFrame.isFrame() && !targetFrame.isMultiStateObject()) {
                        LinkedList<LayoutElementBox> childFrames = new LinkedList<LayoutElementBox>();
                        targetFrame.getSubFrames(childFrames);
                        for (LayoutElementBox childFrame : childFrames) {
                            deleteElementRelOfPlacement(targetAssetRef, childFrame);
                        }
                    }
                } else {
                    deleteElementRelOfPlacement(targetAssetRef, target);
                }

                // A checked-out-inside id of -1 means not checked out; the relation is marked only
                // when the asset is checked out inside this very document.
                boolean isCheckedoutInside = targetAssetRef.getAsset().getCheckedOutInsideId() != -1
                        && targetAssetRef.getAsset().getCheckedOutInsideId() == targetDocument.getAssetID();
                ChildAssetElementRel childElemRel = LayoutUtil.createChildElementRelForPlacement(targetAssetRef, target, pi.placement,
                        isCheckedoutInside ? LayoutUtil.CHECKED_OUT_INSIDE : null);
                pi.actualAssetElementRel = childElemRel;
            }


            if (pi.groupTransformationUrl != null && pi.actualAssetElementRel != null) {
                long collectionId = AssetTransformationUtil.extractAssetIdFromUrl(pi.groupTransformationUrl);
                pi.actualAssetElementRel.setChildCollectionId(collectionId);     // save group id
                pi.actualAssetElementRel.setGroupTransformationUrl(pi.groupTransformationUrl);
            }

            if (target.saveCast(DataLink.class) != null) {
                placeOnDataLink(message, targetDocument, targetAssetRef, pi);
            } else {
                assert target.saveCast(LayoutElementBox.class) != null;
                LayoutElementBox targetBox = target.getBox();

                if (targetBox.isMultiStateObject()) {
                    placeIntoMso(message, targetDocument, targetAssetRef, pi);
                } else if (AssetPlacementUtil.isOnlyAttributes(pi.placement)) {
                    placeMetaData(message, targetBox, targetAssetRef, sourceAssetRef, pi.actualAssetElementRel, pi.boxLocking);
                } else if (sourceAssetStorage != null && sourceAssetStorage.getMimetype().equals(getMimetypeID())) {
                    PageBasedDocument sourceDocument = PageareaUtil.placeSameMimetypeContent(message, targetDocument, targetBox, targetAssetRef,
                            sourceAssetRef, sourceAssetStorage, pi.actualAssetElementRel, pi.boxLocking);
                    if (sourceDocument == null) {
                        // fall back to placing text, picture or XML content
                        placeTextPictureOrXmlContent(message, targetDocument, targetAssetRef, pi);
                    } else {
                        // Opened source documents are handed back to the caller, which closes them
                        // in its finally block.
                        sourceDocumentsOut.add(sourceDocument);
                    }
                } else {
                    placeTextPictureOrXmlContent(message, targetDocument, targetAssetRef, pi);
                }

                if (pi.actualAssetElementRel != null) {
                    LayoutUtil.setExternalUidOfFrameIfPossible(pi.actualAssetElementRel, targetBox);
                }
            }
        } catch (Exception e) {
            // Any exception, cancellation included, is passed to throwLayoutException, which
            // decides what is rethrown.
            LayoutException.throwLayoutException(e);
        }
    }

    private void deleteElementRelOfPlacement(AssetRef targetAssetRef, PlaceTarget target) {
        ChildAssetElementRel assetElementRel = null;
        // A box target uses its first actual relation; a data link target uses only the relation
        // whose parent is the actual root element.
        if (target.saveCast(LayoutElementBox.class) != null) {
            LayoutElementBox box = target.getBox();
            assetElementRel  = IterableFj.first(LayoutUtil.getActualChildElementRelsByBox(targetAssetRef, box, 0));
        } else {
            DataLink dataLink = target.saveCast(DataLink.class);
            assert dataLink != null;
            AssetElement rootElement = targetAssetRef.struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
            if (rootElement != null) {
                for (ChildAssetElementRel elemRel : LayoutUtil.getActualChildElementRelsByDataLink(targetAssetRef, dataLink, 0)) {
                    if (elemRel.getParentIdx() == rootElement.getIdx()) {
                        assetElementRel = elemRel;
                        break;
                    }
                }
            }
        }
        if (assetElementRel != null) {
            logger.info("detach asset " + assetElementRel.getChildAsset() + " from " + target);
            AssetUtil.deleteWithAssetRel(assetElementRel);
        }
    }

}
