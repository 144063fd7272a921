package com.evtator.client.javaclient.layout.assetactions;

import com.evtator.client.javaclient.layout.BoundingBox;
import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutAssetAction;
import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.LayoutRTException;
import com.evtator.client.javaclient.layout.LayoutUtil;
import com.evtator.client.javaclient.layout.book.CheckinNewBook;
import com.evtator.client.javaclient.layout.docmodel.DataLink;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElement;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementPage;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementSpread;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.javaclient.layout.docmodel.PlaceTarget;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.asset.placement.AssetPlacementUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.importexport.ImportPreferences;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.transformation.TransformationInput;
import com.evtator.client.support.vfs.VirtualFs;
import com.evtator.model.corpus.api.AssetElementStruct;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.model.corpus.resourceassets.ScriptResourceAsset;
import com.evtator.support.io.FileBase;
import com.evtator.support.util.Check;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class CheckinNewAsset extends LayoutAssetAction {

    // ==========================================================================

    /**
     * Optional: Map of files and AssetPlacements,
     * the key is the connected file to this asset (appended in a previous action)
     */
    private Map<FileBase, AssetPlacement> assetPlacementMap;

    public CheckinNewAsset(ApplicationSession appSession, LayoutApplication layoutApplication,
                           AssetApplication assetApplication, AssetRef assetRef, int actionID,
                           HistoryLogFunction function) {
        super(appSession, layoutApplication, assetApplication, assetRef, actionID, function);
    }

    /**
     * Checkin all selected assets (document or text or frames)
     */
    @Override
    protected final void executeLayoutAction(int cmdState) throws Exception {
        Asset asset = assetRef.getAsset();

        switch (cmdState) {
            case 2: {
                boolean keepOpen = assetRef.getAsset().isKeepOpen();
                if (keepOpen) {
                    assetManager.checkWriteAccessToLocalInfoFile(assetRef);
                }
                // Option 9 maps each connected file to its placement; an empty map is treated the
                // same as no map.
                @SuppressWarnings("unchecked") final Map<FileBase, AssetPlacement> placements = (Map<FileBase, AssetPlacement>) getOption(
                        9); // used also if parentAssetRef == null (used to place images)
                if (placements != null && placements.size() > 0) {
                    assetPlacementMap = placements;
                }
                layoutDocument = assetCheckinNewPrepare(parentAssetRef, assetRef, keepOpen);

                if (layoutDocument != null && layoutDocument.isBook()) {
                    CheckinNewBook bookAction = new CheckinNewBook(this);
                    // Swapping in the book action hands the remaining steps to it; this action
                    // does no book-specific work itself.
                    assetTransaction.replaceAssetAction(this, bookAction, true);

                } else {
                    if (parentAssetRef != null) {
                        // Only a sub-asset checkin works inside the front document, so duplicate
                        // element IDs are checked there before anything is created in it.
                        PageBasedDocument.cast(layoutDocument).checkUniqueIDs();
                    }
                }
                break;
            }
            case 3: {
                // pre check if the current document has placed assets not yet checked in.
                // If that is the case then we should not checkin the document yet.
                // The user must first checkin the placed assets
                if (canCheckIn()) {
                    executeCheckinStep();
                } else {
                    // puts this new asset into "processed" list of the assetManager
                    // not allowing this asset to be checked in
                    assetRef.getAsset().setAssetManagerCmd("none");
                }
                break;

            }
            case 4: {
                // pre check if the current document has placed assets not yet checked in.
                // If that is the case then we should not checkin the document yet.
                // The user must first checkin the placed assets
                if (asset.isNew() && canCheckIn()) {
                    executeCheckinStep();
                } else {
                    // puts this new asset into "processed" list of the assetManager
                    // not allowing this asset to be checked in
                    assetRef.getAsset().setAssetManagerCmd("none");
                }
                break;
            }
            // Any asset still new at this point was blocked in steps 3 and 4 by an unchecked
            // placed asset, so the whole import fails.
            case 5: {
                // after the first pass-through all placed assets should be checked in
                if (asset.isNew()) {
                    throw new IllegalStateException("Cannot import asset " + asset.getName()
                            + ": Some placed files are not yet checked in.");
                }
                break;
            }
            case 6: {
                // A current version of -2 also forces the keep-open path, even when the asset
                // itself is not flagged keep-open.
                boolean keepOpen = asset.isKeepOpen() || asset.getCurrversion() == -2;
                // in VFS mode re-import the texts of a new text sub-asset
                assetCheckinNewPostCommit(layoutDocument, parentAssetRef, assetRef, keepOpen);
                if (keepOpen) {
                    assetManager.writeLocalInfoFile(assetRef);
                }

                setProgressToLayoutExecute();
                assetCheckinNewCommit(parentAssetRef, assetRef, layoutDocument, keepOpen);
                if (keepOpen) {
                    // Registration happens only when the document itself belongs to this asset,
                    // i.e. a root asset; for a sub-asset the document keeps its parent
                    // registration.
                    if (layoutDocument.getAssetID() == assetRef.getId()) {
                        // the parent document is the current
                        layoutApplication.getInteractiveApp().registerDocumentAsset(layoutDocument.getUid(), assetRef);
                    }
                    getLayoutApplication().activateApplicationAtEndOfAction();
                } else {
                    assetManager.removeLocalAssetFolder(asset); // remove local folder because it is no longer needed
                }
                break;
            }
            // Rollback restores the documents saved with saveDocumentForRestore during prepare and
            // checkin, then drops the local asset folder.
            case 7: {
                // rollback: restore
                getLayoutApplication().rollbackDocuments();
                assetManager.removeLocalAssetFolder(asset); // remove local folder because it is no longer needed
                break;
            }
            default:
                break;
        } // switch
    }

    /**
     * Return true if this asset could be checked in,
     * means if every connected asset placed to this assets document is checked in, then this asset can be checked in too.
     */
    protected boolean canCheckIn() {
        if (assetPlacementMap != null && !assetPlacementMap.isEmpty()) {
            // check if any placed asset is not yet checked in
            for (AssetPlacement placement : assetPlacementMap.values()) {
                if (placement.getAssetRef().getAsset().isNew()) {
                    // some placed asset is not yet checked in
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Performs the actual checkin-new for steps 3 and 4 and relabels the command so the history
     * entry reads "checkin-new".
     */
    private void executeCheckinStep() throws Exception {
        setProgressToLayoutExecute();
        ImportPreferences importParam = (ImportPreferences) getOption(10);
        boolean keepOpen = assetRef.getAsset().isKeepOpen();
        assetCheckinNew(parentAssetRef, assetRef, layoutDocument, importParam, keepOpen);
        // Option 11 additionally copies the actual asset elements into the target elements after
        // the checkin.
        if (getOptionBoolean(11)) {
            AssetUtil.syncTargetFromActualElements(assetRef.getAsset());
        }

        copyFilesToServerLater();
        // change the commands for the assetTransmission
        // so the history entry will appear as "checkin-new" for this asset too
        assetRef.getAsset().setAssetManagerCmd("checkin-new");
    }

    /**
     * Returns 0 when no placements were given, so callers need not test the map for null.
     */
    protected final int countPlacedAssets() {
        return assetPlacementMap != null ? assetPlacementMap.size() : 0;
    }

    /**
     * Returns the Map with key=FileBase and value=AssetPlacement of the current asset checkin-new.
     * Do not modify this Map.
     */
    public final Map<FileBase, AssetPlacement> getAssetPlacementMap() {
        // Can return null when option 9 was missing or empty.
        return assetPlacementMap;
    }

    // ==========================================================================

    /**
     * Get the layout document for asset checkin-new.
     * When a sub-asset (frame) is selected then the current document is open in the interactive client.
     * When a root-asset is selected then an existing document has to be opened.
     *
     * @return the layout document for asset checkin-new
     * @throws LayoutException
     */
    protected LayoutDocument assetCheckinNewPrepare(AssetRef parentAssetRef, AssetRef assetRef,
                                                    boolean keepOpen) throws Exception {
        logger.info(
                "assetCheckinNewPrepare [asset=" + assetRef + ", parentAsset=" + parentAssetRef + ", keepOpen="
                        + keepOpen + "] - start");
        LayoutDocument document = null;

        if (parentAssetRef == null) {
            // Option 6 uses the document already open in front instead of opening the stored file.
            boolean useOpenDocument = getOptionBoolean(6);
            if (useOpenDocument) {
                online();
                document = getLayoutApplication().getFrontDocumentReport(new LayoutMessage.ReportOptions());
            } else {
                StorageItem storage = getLayoutApplication().getDocumentStorage(assetRef);
                if (storage == null || storage.getLocalFile() == null) {
                    return null;
                }
                online();
                // A hidden document is only used when it will be closed afterwards and the
                // application allows hidden documents.
                boolean hideDoc = !keepOpen && getLayoutApplication().isHiddenDocumentAllowed();
                document = openDocument(storage.getLocalFile(), true, hideDoc).document;
                // Restore mode 0 records the freshly opened document so rollback can revert it.
                saveDocumentForRestore(document, 0);
                layoutApplication.executeScriptsOnEvent(document, assetRef, ScriptResourceAsset.Event.OPEN_DONE, true);
            }
        } else {
            online();
            document = getLayoutApplication().getFrontDocumentReport(new LayoutMessage.ReportOptions());
            // The selection is validated before anything is created, so an invalid selection fails
            // in the prepare step.
            checkCollectionForNewSubAsset(parentAssetRef, assetRef, getSelectedBoxes(document));
        }

        // check endnotes for possible invalid links between the parent document and the sub asset
        layoutApplication.getDocumentValidator().checkEndnotes(document, parentAssetRef, assetRef, true);

        logger.info("assetCheckinNewPrepare [asset=" + assetRef + ", parentAsset=" + parentAssetRef + ", document="
                + document + "] - finished");
        return document;
    }

    /**
     * Get the selected box elements of the document.
     * If asset boxes are given as option, then the matching boxes of the document are used,
     * otherwise the current selection. If the text-on-path option is set, the text-on-path box
     * of each box is returned instead; a LayoutException is thrown if a box has none.
     *
     * @param document
     * @return the selected boxes
     * @throws LayoutException
     */
    private List<LayoutElementBox> getSelectedBoxes(LayoutDocument document) throws LayoutException {
        // Option 7 names the boxes explicitly; they are looked up again in the freshly reported
        // document so later changes act on its current elements.
        List<LayoutElementBox> selectedBoxes = getOptionLayoutElements(LayoutElementBox.TYPE, 7);
        if (selectedBoxes.isEmpty()) {
            getLayoutApplication().getCurrentSelectedBoxesEx(document, selectedBoxes);
        } else {
            List<LayoutElementBox> tmpResult = new ArrayList<LayoutElementBox>();
            LayoutDocument.findMatchingBoxes(document.getElements(), selectedBoxes, tmpResult);
            selectedBoxes = tmpResult;
        }
        // Option 26 replaces every box by its text-on-path box, and fails on the first box that
        // has none.
        if (getOptionBoolean(26)) {
            List<LayoutElementBox> topBoxes = new ArrayList<LayoutElementBox>();
            for (LayoutElementBox selectedBox : selectedBoxes) {
                LayoutElementBox topBox = selectedBox.getTextOnPathBox();
                if (topBox == null) {
                    throw new LayoutException("CheckinNewAsset.no-text-on-path",
                            "Selected box {0} has no text on path.", selectedBox.getUid());
                }
                topBoxes.add(topBox);
            }
            selectedBoxes = topBoxes;
        }
        return selectedBoxes;
    }

    /**
     * Perform some checks on the collection with the boxes of this asset.
     *
     * @param selectedBoxes
     * @throws LayoutException if selection has no boxes, box have not the correct type,...
     */
    private void checkCollectionForNewSubAsset(AssetRef parentAssetRef, AssetRef assetRef,
                                               List<LayoutElementBox> selectedBoxes) throws LayoutException {
        String assetType = assetRef.getAsset().getType();
        // Only checked with assertions enabled; with them off an empty selection passes the loops
        // below unchecked.
        assert (selectedBoxes.size() > 0) : "no boxes selected";

        for (LayoutElementBox selectedBox : selectedBoxes) {
            // Every box must still belong to the parent asset; a box already taken by another
            // sub-asset is rejected.
            if (!selectedBox.belongsTo(parentAssetRef.getAsset())) {
                throw new LayoutException("CheckinNewAsset.box-already-used",
                        "Selected box {0} is already used for another asset", selectedBox.getUid());
            }
        }

        // A frame sub-asset must contain every box of each selected text story, otherwise its text
        // would be split between assets.
        if (LayoutSupport.isFrameAsset(assetRef)) {
            for (LayoutElementBox selectedBox : selectedBoxes) {
                checkTextStoryIsInside(selectedBox, selectedBoxes);
            }
        } else if (Asset.AssetType.TEXT.hasMainType(assetType)) {
            for (LayoutElementBox selectedBox : selectedBoxes) {
                // An asset ID of -1 on the first box of the story means the text is not yet placed
                // for any asset.
                if (selectedBox.getFirstTextBox().getAssetID() != -1l) {
                    throw new LayoutException("Layout.text-already-used", "Selected box is already used for asset {0}",
                            selectedBox.getFirstTextBox().getAssetID());
                }

                if (!selectedBox.getContentType().equals("text")) {
                    throw new LayoutException("CheckinNewAsset.not-a-text-box", "Selected box is not a text box");
                }

                PageBasedDocument document = selectedBox.getDocument();
                LayoutElementBox box = selectedBox;
                // Walks the chain backwards and then forwards; a linked box that cannot be found
                // as a box element stops the checkin.
                while (box.getPreviousTextBoxUid() != null) {
                    LayoutElementBox prevBox = (LayoutElementBox) document.getElementByUid(box.getPreviousTextBoxUid());
                    if (prevBox == null) {
                        throw new LayoutException("Layout.text-chain-contains-an-unsupported-box-type",
                                "Text chain of box contains a box of unsupported type (uid {0})",
                                box.getPreviousTextBoxUid());
                    }
                    box = prevBox;
                }
                box = selectedBox;
                // The loop tests getNextTextBox but resolves by getNextTextBoxUid through the
                // document, so a link to a non-box element ends with an exception.
                while (box.getNextTextBox() != null) {
                    LayoutElementBox nextBox = (LayoutElementBox) document.getElementByUid(box.getNextTextBoxUid());
                    if (nextBox == null) {
                        throw new LayoutException("Layout.text-chain-contains-an-unsupported-box-type",
                                "Text chain of box contains a box of unsupported type (uid {0})",
                                box.getNextTextBoxUid());
                    }
                    box = nextBox;
                }
                layoutApplication.getDocumentValidator().checkTextBoxesForInvalidSubAssetBoxes(Collections.singleton(
                        selectedBox.getFirstTextBox()), parentAssetRef);
            }
        } else {
            // Only frame and text sub-assets are supported; any other type is a runtime error, not
            // a user-facing LayoutException.
            throw new LayoutRTException("CheckinNewAsset.wrong-asset-type", "Wrong asset type: {0}", assetType);
        }
    }

    /**
     * Checks if a given box is a text box and if the complete text story is inside the collection of boxes.
     * If not, then a LayoutException is thrown.
     *
     * @param box
     * @param selectedBoxes
     * @throws LayoutException
     */
    private void checkTextStoryIsInside(LayoutElementBox box, List<LayoutElementBox> selectedBoxes)
            throws LayoutException {
        // Non-text boxes pass unchecked; for text boxes the story is walked from its first box to
        // its end.
        if (box.isTextBox()) {
            box = box.getFirstTextBox();
            while (box != null) {
                if (!selectedBoxes.contains(box)) {
                    throw new LayoutException("CheckinNewAsset.not-all-boxes-selected",
                            "Selection does not contain all text boxes");
                }
                box = box.getNextTextBox();
            }
        }
    }

    // ==========================================================================

    /**
     * Is called before the action was validated at server.
     * Means: The operation is not yet saved in the database.
     * <p>
     * For a root asset the document is prepared and saved with previews into the local asset file;
     * for a sub-asset the new text or frame sub-asset is created inside the parent document.
     *
     * @param document
     * @throws LayoutException
     * @see #assetCheckinNewCommit
     */
    protected void assetCheckinNew(AssetRef parentAssetRef, AssetRef assetRef, LayoutDocument document,
                                   ImportPreferences importParam, boolean keepOpen)
            throws LayoutException, UserCancelledException {
        // A null document comes from a prepare that found no local file; then nothing is checked
        // in.
        if (document == null) {
            return;
        }
        logger.info(
                "assetCheckinNew [asset=" + assetRef + ", parentAsset=" + parentAssetRef + ", document=" + document
                        + ", keepOpen=" + keepOpen + "] - start");
        try {
            if (parentAssetRef == null) {
                boolean useOpenDocument = getOptionBoolean(6);
                if (useOpenDocument) {
                    // An unsaved open document cannot be saved to its own file, so it is recorded
                    // with restore mode 4 instead of being saved and recorded with mode 3.
                    if (document.getFile() == null) {
                        saveDocumentForRestore(document, 4);
                    } else {
                        saveDocument(document, null, true, false);
                        saveDocumentForRestore(document, 3);
                    }
                }

                LayoutMessage message = createMessage();
                // Existing slugs are cleared before the new asset slug is set so the document
                // carries only this asset's slug.
                message.appendCmdClearSlugs(document);
                document.setSlug(assetRef);

                // The document must contain at least one box before its changes and XML structure
                // are pushed.
                PageBasedDocument.cast(document).checkExists1Box();
                executeDocumentChanges(document, message);
                getLayoutApplication().updateXmlStructure(PageBasedDocument.cast(document), assetRef, true);

                // Placed pictures are imported before the SAVE scripts and the element-structure
                // update, so they show up in both.
                importPlacedPictures(assetRef, PageBasedDocument.cast(document), importParam);

                layoutApplication.executeScriptsOnEvent(document, assetRef, ScriptResourceAsset.Event.SAVE, true);

                // sync target-new elements and asset-element-rels
                boolean createTargetElements = getLayoutApplication().isCreateTargetPlaceholderElements();
                // Target placeholder elements are synced when the application creates them,
                // otherwise deleted.
                LayoutSupport.TargetPlaceholderOption targetPlaceholderOption = createTargetElements
                        ? LayoutSupport.TargetPlaceholderOption.SYNC
                        : LayoutSupport.TargetPlaceholderOption.DELETE;
                getLayoutApplication().updateAssetElementStructure(assetRef, document, true, true,
                        targetPlaceholderOption);

                // the storage item is removed from this root asset and
                // recreated on the actual root assetElement with the same original name and path
                StorageItem storage = assetRef.getAsset().struct().getStorageItem(
                        StorageItem.StorageItemKey.MASTER.getDBValue());
                // The original name and path are captured before all storage items are removed,
                // then copied to the new master storage on the root element.
                String originalName = (storage != null ? storage.getOriginalName() : null);
                String originalPath = (storage != null ? storage.getOriginalPath() : null);

                assetRef.getAsset().getAll(StorageItem.class).removeAll();

                AssetElement assetElement = assetRef.getAsset().struct()
                        .getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
                storage = assetElement.struct().createOrGetStorageItem(StorageItem.StorageItemKey.MASTER.getDBValue(),
                        getLayoutApplication().getMimetypeID());
                storage.setOriginalName(originalName);
                storage.setOriginalPath(originalPath);
                FileBase file = getLayoutApplication().createLocalFile(assetRef.getAsset(), storage, true);

                // save the document, where the new asset was checked-in as "checked-out" asset
                getLayoutApplication().saveDocumentWithPreviews(document, assetRef, file, true, !keepOpen);

            } else {
                LayoutMessage message = createMessage();
                // The parent document is saved and reported again first, so the sub-asset is built
                // on the current server state; restore mode 2 records it for rollback.
                message.appendCmdSave(document, null, false);
                String documentKey = message.appendCmdReportDocument(document.getUidEx(),
                        new LayoutMessage.ReportOptions()).getDocumentKey();
                executeMessage(message);
                document.updateDocument(message.getOutputXml(), documentKey);
                saveDocumentForRestore(document, 2);

                if (Asset.AssetType.TEXT.hasMainType(assetRef.getAsset().getType())) {
                    // Text sub-assets use a plain cast while frames use PageBasedDocument.cast;
                    // both expect a page-based document.
                    checkinNewTextInside(parentAssetRef, assetRef, (PageBasedDocument) document,
                            getSelectedBoxes(document), keepOpen);
                } else {
                    checkinNewFrameInside(parentAssetRef, assetRef, PageBasedDocument.cast(document), keepOpen);

                    // export this frame with the child document
                    getLayoutApplication().exportFrameChildDocument(parentAssetRef, assetRef,
                            PageBasedDocument.cast(document), keepOpen);

                    // synchronise the assetelementrels on the parent content-element.
                    layoutApplication.getDocumentValidator().syncElementRelsFromPlacements(
                            PageBasedDocument.cast(document), parentAssetRef);
                }
                // save the document
                saveDocument(document, null, false, false);
            }

            logger.info("assetCheckinNew [asset=" + assetRef + ", parentAsset=" + parentAssetRef + ", document="
                    + document + " - finished");
        } catch (LayoutException e) {
            throw e;
        } catch (UserCancelledException e) {
            throw e;
        } catch (Exception e) {
            // Checked exceptions other than layout and cancel errors are wrapped so callers see
            // only the declared exception types.
            throw new LayoutException(e);
        }
    }

    /**
     * Place new pictures on the given document
     *
     * @param documentAssetRef
     * @param document
     * @param importParam
     * @throws LayoutException
     */
    protected void importPlacedPictures(AssetRef documentAssetRef, PageBasedDocument document,
                                        ImportPreferences importParam) throws LayoutException, UserCancelledException {
        Map<PlaceTarget, AssetPlacement> placeTargets = new HashMap<PlaceTarget, AssetPlacement>();
        // Import preferences from option 10 mean placements came with the job; without them new
        // pictures are only added when the application requires it.
        if (importParam != null) {
            // we have import job info of a placed asset and try to match this files with the current document
            if (countPlacedAssets() > 0) {
                for (FileBase file : assetPlacementMap.keySet()) {
                    AssetPlacement placement = assetPlacementMap.get(file);
                    // In VFS mode placements always go through data links; otherwise boxes showing
                    // the file are used directly.
                    boolean useDataLink = layoutApplication.isVFSMode();
                    if (!layoutApplication.isVFSMode()) {
                        for (LayoutElementBox box : document.getBoxesByFile(file)) {
                            // A multi-state object box cannot be placed directly, so its file
                            // falls back to the data link.
                            if (box.isMultiStateObject()) {
                                // ignore box (cannot place without datalinkid)
                                useDataLink = true;
                            } else if (!box.isFrame()) {
                                // place targets in frames are ignored
                                placeTargets.put(box, placement);
                            }
                        }
                    }
                    if (useDataLink) {
                        DataLink dataLink = document.getDataLinkByFile(file);
                        if (dataLink != null) {
                            placeTargets.put(dataLink, placement);
                        }
                    }

                }

                getLayoutApplication().placeAdditionalPictures(assetTransaction, assetRef, document, placeTargets,
                        importParam, false);
            }
        } else if (getLayoutApplication().isAddPictureCheckinNew()) {
            // In some application modes, every not checked in picture must be checked-in with the new asset,
            // so here we create new assets for all boxes with some picture.
            importParam = new ImportPreferences(appSession, true);
            boolean addNewPictures = getLayoutApplication().isAddPictureNew();
            Map<PlaceTarget, AssetPlacement> placeTargetMap = getLayoutApplication().getNotCheckedinPictureBoxes(
                    document, documentAssetRef, null, importParam, addNewPictures, true);
            getLayoutApplication().placeAdditionalPictures(assetTransaction, assetRef, document, placeTargetMap,
                    importParam, true);
        }
    }

    /**
     * Sets the current document selection after the checkin of a root asset.
     *
     * @throws LayoutException
     */
    protected void assetCheckinNewCommit(AssetRef parentAssetRef, AssetRef assetRef, LayoutDocument document,
                                         boolean keepOpen) throws LayoutException, UserCancelledException {
        logger.info(
                "assetCheckinNewCommit [asset=" + assetRef + ", parentAsset=" + parentAssetRef + ", document="
                        + document + ", keepOpen=" + keepOpen + "] - start");
        // Only a root asset changes the selection; for a sub-asset the current selection is kept.
        if (parentAssetRef == null) {
            if (keepOpen) {
                setCurrentDocumentSelection(document.createSelection());
            } else {
                setCurrentDocumentSelection(getReportedSelection());
            }
        }
        logger.info("assetCheckinNewCommit [asset=" + assetRef + ", parentAsset=" + parentAssetRef + ", document="
                + document + "] - finished");
    }

    /**
     * Receives the interactive text from the front/server document,
     * exports it into a new assetelement and assetrel.
     *
     * @param assetRef
     * @param frames
     * @param keepOpen
     * @throws LayoutException
     */
    protected void checkinNewTextInside(AssetRef parentAssetRef, AssetRef assetRef, PageBasedDocument document,
                                        Collection<LayoutElementBox> frames, boolean keepOpen)
            throws LayoutException, UserCancelledException {

        logger.info(
                "checkinNewTextInside [asset=" + assetRef + ", parentAsset=" + parentAssetRef + ", document="
                        + document + ", keepOpen=" + keepOpen + "] - start");

        String mimetypeID = getLayoutApplication().getMimetypeText();
        String textFilterName = getLayoutApplication().getTextFilterName(mimetypeID);
        try {
            // Creates the local asset folder up front so the exported text files below have a
            // place to go.
            assetManager.getLocalAssetFolder(assetRef.getAsset(), true);
        } catch (IOException e) {
            throw new LayoutException(e);
        }

        // create the actual asset element rel
        parentAssetRef.getAsset().struct().createOrGetChildAssetRel(assetRef.getAsset(),
                AssetTyping.AssetRelType.ACTUAL);

        AssetElementStruct es = assetRef.getAsset().struct();
        AssetElement rootAssetElement = es.createAssetElement(AssetTyping.AssetRelType.ACTUAL);
        LayoutMessage message = createMessage();

        LayoutUtil.updateXmlPlaceholderTags(frames, document, parentAssetRef, true);
        AssetElement assetElement = null;
        ArrayList<StorageItem> assetStorages = new ArrayList<StorageItem>();

        for (LayoutElementBox frame : frames) {
            LayoutElementBox box = frame.getFirstTextBox();
            // Each element rel hangs on the first element of the parent's actual child sequence.
            int parentElementIndex = parentAssetRef.getAsset().struct()
                    .getFirstInChildSequence(AssetTyping.AssetRelType.ACTUAL).getIdx();

            // One child asset element and one master storage per selected frame, in selection
            // order.
            assetElement = es.createChildElement(rootAssetElement);
            es.addToSequence(assetElement);

            StorageItem storage = assetElement.struct().createOrGetStorageItem("master", mimetypeID);
            LayoutUtil.setAssetStorageAttributes(storage, frame);
            assetStorages.add(storage);

            ChildAssetElementRel assetElementRel = parentAssetRef.getAsset().struct().createChildAssetElementRel(
                    parentElementIndex, assetRef.getAsset(), assetElement.getIdx(), AssetTyping.AssetRelType.ACTUAL);
            assetElementRel.setStorageAttributes(storage, box.canPlaceAttributes());

            LayoutUtil.setActualAssetElementRelAttributes(assetElementRel, box);
            // Placement is marked manual exactly when the parent asset is an auto variant.
            assetElementRel.setIsManualPlacement(AssetUtil.isAutoVariant(parentAssetRef.getAsset()));

            ArrayList<LayoutElementBox> childAssetBoxes = new ArrayList<LayoutElementBox>();
            box.getSubAssetBoxes(childAssetBoxes);
            for (LayoutElementBox childFrame : childAssetBoxes) {
                getLayoutApplication().moveSubFrameToChildAsset(childFrame, parentAssetRef, assetRef,
                        assetElement.getIdx());
            }

            if (!layoutApplication.isVFSMode()) {
                // change the box to a placed asset frame and set its locks
                boolean geometryLock = false;
                // Geometry stays unlocked; content is locked only when the document will be
                // closed.
                boolean contentLock = !keepOpen;
                box.changeToPlacedAssetFrame(assetRef, assetElementRel, geometryLock, contentLock);
                LayoutUtil.setFrameLocking(box, geometryLock, !keepOpen);
            }

        }

        // The new element rels must reach the server before the texts are exported into them.
        executeDocumentChanges(document);// tell server about the new assetelementrels

        // The second loop walks the child elements in the same order the first loop created them,
        // so each frame matches its own storage.
        assetElement = es.getFirstChild(rootAssetElement);
        for (LayoutElementBox frame : frames) {
            LayoutElementBox box = frame.getFirstTextBox();
            StorageItem storage = assetElement.struct().getStorageItemEx("master", mimetypeID);
            FileBase file;
            try {
                file = getLayoutApplication().createLocalFile(storage.getAsset(), storage, false);
            } catch (Exception e) {
                throw new LayoutException(e);
            }
            logger.info("export text into local file: " + file);
            storage.setLocalFile(file);
            message.appendCmdExport(box, file, textFilterName);

            if (layoutApplication.isVFSMode()) {
                // In VFS mode the exported text is linked back to its file right away within the
                // same message.
                layoutApplication.importTextWithFileLink(box, file, textFilterName, message,
                        new LayoutApplication.StoryLinkRemoveHandler(true));
            }
            assetElement = es.getNextSibling(assetElement);
        }
        String documentKey = message.appendCmdReportDocument(document.getUidEx(),
                new LayoutMessage.ReportOptions()).getDocumentKey();
        executeMessage(message);
        document.updateDocument(message.getOutputXml(), documentKey);

        // check that the exported text files were written
        for (StorageItem storage : assetRef.getAsset().struct().getStorageItemIter("master")) {
            FileBase file = storage.getLocalFile();
            if (file != null) {
                Check.isTrue(file.exists(), "text file was not written: {0}", file);
            }
        }

        layoutApplication.getDocumentValidator().syncElementRelsFromPlacements(document, assetRef);
        logger.info("checkinNewTextInside [asset=" + assetRef + ", parentAsset=" + parentAssetRef + ", document="
                + document + "] - finished");
    }

    /**
     * Creates a new frame sub-asset inside the selected frame.
     * The previous content will be stored for this new asset.
     *
     * @param assetRef
     * @param document
     * @param keepOpen
     */
    protected void checkinNewFrameInside(AssetRef parentAssetRef, AssetRef assetRef, PageBasedDocument document,
                                         boolean keepOpen) throws LayoutException, UserCancelledException {
        logger.info(
                "checkinNewFrameInside [asset=" + assetRef + ", parentAsset=" + parentAssetRef + ", document="
                        + document + ", keepOpen=" + keepOpen + "] - start");

        // get the selected boxes
        ArrayList<LayoutElementBox> selectedBoxes = new ArrayList<LayoutElementBox>();
        getLayoutApplication().getCurrentSelectedBoxesEx(document, selectedBoxes);

        // create for every spread a frame with the combined boundary-box

        // create spread data objects of all affected spreads
        final class SpreadWithBoxes {
            public LayoutElementSpread spread;
            public ArrayList<LayoutElementBox> boxesOfSpread = new ArrayList<LayoutElementBox>();

            SpreadWithBoxes(LayoutElementSpread spread) {
                this.spread = spread;
            }
        }
        // Boxes are grouped per spread so each spread gets one enclosing frame; anchored boxes are
        // skipped because they move with their text box.
        Map<String, SpreadWithBoxes> spreadDictionary = new HashMap<String, SpreadWithBoxes>();
        for (int i = 0; i < selectedBoxes.size(); i++) {
            LayoutElementBox selectedBox = selectedBoxes.get(i);
            if (selectedBox.isAnchoredBox()) {
                continue;
            }
            String spreadUid = selectedBox.getSpreadUid();
            SpreadWithBoxes spreadInfo = spreadDictionary.get(spreadUid);
            if (spreadInfo == null) {
                LayoutElementSpread spread = (LayoutElementSpread) document.getElementByUidEx(spreadUid);
                spreadInfo = new SpreadWithBoxes(spread);
                spreadDictionary.put(spreadUid, spreadInfo);
            }
            spreadInfo.boxesOfSpread.add(selectedBox);
        }

        AssetElementStruct es = assetRef.getAsset().struct();
        AssetElement rootAssetElement = es.createAssetElement(AssetTyping.AssetRelType.ACTUAL);
        parentAssetRef.getAsset().struct().createOrGetChildAssetRel(assetRef.getAsset(),
                AssetTyping.AssetRelType.ACTUAL);

        AssetElement assetElement = null;
        ArrayList<LayoutElement> updateElements = new ArrayList<LayoutElement>();

        for (SpreadWithBoxes spreadInfo : spreadDictionary.values()) {
            // The new frame spans the union of the spread's boxes on the bounding box's reference
            // page.
            BoundingBox boundingBox = LayoutElement.getBoundingBox(spreadInfo.boxesOfSpread);

            assetElement = es.createChildElement(rootAssetElement);
            es.addToSequence(assetElement);

            int parentElementIndex = parentAssetRef.getAsset().struct()
                    .getFirstInChildSequence(AssetTyping.AssetRelType.ACTUAL).getIdx();
            ChildAssetElementRel actualAssetElementRel = parentAssetRef.getAsset().struct()
                    .createChildAssetElementRel(parentElementIndex, assetRef.getAsset(), assetElement.getIdx(),
                            AssetTyping.AssetRelType.ACTUAL);
            actualAssetElementRel.setChildStorageKey("master");
            actualAssetElementRel.setChildStorageMimetype(getLayoutApplication().getMimetypeID());

            LayoutElementBox frame = createFrameForPlacedAsset(assetRef, actualAssetElementRel, document,
                    boundingBox, false);
            logger.fine("created frame for placed asset " + assetRef + ": uid=" + frame.getUid());

            updateElements.add(frame);
        }
        LayoutMessage message = createMessage();
        LayoutElement[] toUpdate = updateElements.toArray(new LayoutElement[updateElements.size()]);
        message.appendCmdExecute(toUpdate);
        String documentKey = message.appendCmdReportDocument(document.getUidEx(),
                new LayoutMessage.ReportOptions()).getDocumentKey();
        executeMessage(message);
        // The document is reported again so the created frames can be found by their asset ID in
        // the next loop.
        document.updateDocument(message.getOutputXml(), documentKey);

        // move boxes into new frames and lock them
        // 1. find for every spread the new frame
        // 2. move the boxes of every spread into this frame
        updateElements.clear();
        for (SpreadWithBoxes spreadInfo : spreadDictionary.values()) {
            // find the frame
            ArrayList<LayoutElementBox> framesOnSpread = new ArrayList<LayoutElementBox>();
            spreadInfo.spread.getSubFramesRecursive(framesOnSpread, assetRef.getAsset().getId());
            // Exactly one frame of this asset must exist per spread; any other count means the
            // frame creation did not match the spread grouping.
            if (framesOnSpread.size() != 1) {
                throw new LayoutRTException("CheckinNewAsset.100",
                        "wrong size of child frames on spread uid={0}, asset={1}: {2}", spreadInfo.spread.getUid(),
                        assetRef, framesOnSpread.size());
            }
            LayoutElementBox frame = framesOnSpread.get(0);

            // Boxes are moved into the frame and locked in one batch with the final save.
            handleBoxesOfSpread(document, spreadInfo.boxesOfSpread, frame, keepOpen, updateElements);
        }

        // add the command to the message
        message = createMessage();
        toUpdate = updateElements.toArray(new LayoutElement[updateElements.size()]);
        message.appendCmdExecute(toUpdate);
        message.appendCmdSave(document, null, false);
        documentKey = message.appendCmdReportDocument(document.getUidEx(), new LayoutMessage.ReportOptions())
                .getDocumentKey();

        executeMessage(message);

        document.updateDocument(message.getOutputXml(), documentKey);

        logger.info("checkinNewFrameInside [asset=" + assetRef + ", parentAsset=" + parentAssetRef + ", document="
                + document + "] - finished");
    }

    private LayoutElementBox createFrameForPlacedAsset(final AssetRef assetRef,
                                                       final ChildAssetElementRel actualAssetElementRel,
                                                       final PageBasedDocument document, final BoundingBox boundingBox,
                                                       final boolean geometryLock) {
        LayoutElementPage page = boundingBox.getReferencePage();

        if (logger.isLoggable(Level.INFO)) {
            int actualIndex = (actualAssetElementRel == null) ? -1 : actualAssetElementRel.getRelIdx();
            logger.info("create frame for placed asset: asset=" + assetRef + ", actualAssetElementRel="
                    + actualIndex + ", pageElement=" + page + ", boundingBox=" + boundingBox + ", geometryLock="
                    + geometryLock);
        }

        // The frame is created empty ("none") and then turned into a placed-asset frame for the
        // new sub-asset.
        LayoutElementBox frame = document.createBoxElement(page, boundingBox, "none");
        layoutApplication.setFrameAttributes(frame, assetRef);
        frame.changeToPlacedAssetFrame(assetRef, actualAssetElementRel, geometryLock, false);
        return frame;
    }

    private void handleBoxesOfSpread(LayoutDocument document, ArrayList<?> boxesOnSpread, LayoutElementBox parentFrame,
                                     boolean keepOpen, Collection<LayoutElement> updateElements) {
        for (int i = 0; i < boxesOnSpread.size(); i++) {
            LayoutElementBox box = (LayoutElementBox) boxesOnSpread.get(i);
            // Boxes are re-read by UID because the document was updated after they were collected.
            box = (LayoutElementBox) document.getElementByUid(box.getUid());
            handleBox(box, parentFrame, keepOpen, updateElements);
        }
    }

    /**
     * Move the box into the new frame (sub asset)
     *
     * @param box
     * @param parentFrame
     * @param keepOpen
     * @param updateElements
     */
    private void handleBox(LayoutElementBox box, LayoutElementBox parentFrame, boolean keepOpen,
                           Collection<LayoutElement> updateElements) {

        // Reparenting only happens where possible; locks are set either way and stay off while the
        // document is kept open.
        box.setParentUidIfPossible(parentFrame.getUid());
        box.setDeleteLock(!keepOpen);

        box.setGeometryLock(!keepOpen);
        box.setContentLock(!keepOpen);

        updateElements.add(box);
        // Change children and visible objects too
        if (box.isFrame()) {
            // Nested frames go to the first element of the new asset's actual child sequence.
            int elementIndex = assetRef.getAsset().struct().getFirstInChildSequence(AssetTyping.AssetRelType.ACTUAL)
                    .getIdx();
            getLayoutApplication().moveSubFrameToChildAsset(box, parentAssetRef, assetRef, elementIndex);
        } else if (box.isTextBox()) {
            // Anchored boxes were skipped during spread grouping and are handled here together
            // with their text box.
            for (LayoutElementBox floatingBox : box.getAnchoredBoxes()) {
                // anchored boxes are moved along with the text box
                handleBox(floatingBox, parentFrame, keepOpen, updateElements);
            }
        }

    }

    // //-----------------------------------------------------------------------------------

    /**
     * In VFS mode, re-imports the texts of a new text sub-asset into the parent document.
     *
     * @param document
     * @param parentAssetRef
     * @param assetRef
     * @param keepOpen
     * @throws Exception
     */
    private void assetCheckinNewPostCommit(LayoutDocument document, AssetRef parentAssetRef, AssetRef assetRef,
                                           boolean keepOpen) throws Exception {

        // only interested in text
        if (!layoutApplication.isVFSMode() || parentAssetRef == null || !LayoutSupport.isTextAsset(assetRef)
                || !(document instanceof PageBasedDocument)) {
            return;
        }

        assetCheckinNewTextInsidePostCommit((PageBasedDocument) document, parentAssetRef, assetRef, keepOpen);
    }

    private void assetCheckinNewTextInsidePostCommit(PageBasedDocument document, AssetRef parentAssetRef,
                                                     AssetRef assetRef, boolean keepOpen) throws Exception {
        LayoutMessage message = layoutApplication.createMessage();
        Iterable<ChildAssetElementRel> elemRelSeq = parentAssetRef.struct().getChildAssetElementRelIter(
                assetRef.getId(), 0, AssetTyping.AssetRelType.ACTUAL);

        for (ChildAssetElementRel elemRel : elemRelSeq) {
            LayoutElementBox box = document.getBoxByUidEx(elemRel.getIdExtern());
            StorageItem storage = LayoutUtil.getAssetStorageEx(assetRef, elemRel, false);
            FileBase file;
            // When closing, the text is fetched through a registered placement file; when kept
            // open, the local storage file is used directly.
            if (!keepOpen) {
                AssetPlacement placement = AssetPlacementUtil.createAssetPlacement(assetRef,
                        storage.getElementIdx(), storage.getKey(), storage.getMimetype());
                TransformationInput input = new TransformationInput(placement.getAssetRef(), parentAssetRef, box);
                file = placement.getContentAsFile(input, true, elemRel,
                        VirtualFs.ResolveOption.register);
            } else {
                file = storage.getLocalFileEx();
            }

            // The text is imported without a file link, and the story link is updated to the
            // element rel instead.
            layoutApplication.importTextWithoutFileLink(box, file,
                    layoutApplication.getTextFilterName(storage.getMimetype()),
                    message, new LayoutApplication.StoryLinkUpdateHandler(true, elemRel));
        }
        LayoutMessage.ReportCommand command = message.appendCmdReportDocument(document.getUid(),
                new LayoutMessage.ReportOptions());

        executeMessage(message);
        document.updateDocument(message.getOutputXml(), command.getDocumentKey());

    }

}
