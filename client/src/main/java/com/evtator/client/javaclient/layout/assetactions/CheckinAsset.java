/*
 * Checks an asset in from the layout application as a staged action: the superclass calls
 * executeLayoutAction with successive cmdState values, and each handled value runs one step. The
 * asset is reloaded and merged first, may be handed off to CheckinInsideOfBook, has its endnotes
 * checked, is prepared for checkin (layout or text asset, standalone or placed inside a parent
 * document) and is finally committed. The inherited layoutDocument field carries the prepared
 * document from the prepare step to the commit step, so the cmdState 3 branch must run before the
 * cmdState 6 branch. Standalone checkins prepare to null, which sends the commit down its
 * no-document path.
 */
package com.evtator.client.javaclient.layout.assetactions;

import com.evtator.client.javaclient.layout.FileLink;
import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutAssetAction;
import com.evtator.client.javaclient.layout.LayoutDocumentRestore;
import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.LayoutRTException;
import com.evtator.client.javaclient.layout.LayoutUtil;
import com.evtator.client.javaclient.layout.LocalFolderFile;
import com.evtator.client.javaclient.layout.book.CheckinInsideOfBook;
import com.evtator.client.javaclient.layout.docmodel.DataLink;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.LayoutSlug;
import com.evtator.client.javaclient.layout.docmodel.LayoutXmlStructure;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.javaclient.layout.docmodel.PlaceTarget;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.asset.placement.AssetPlacementUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.importexport.ImportPreferences;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.transformation.TransformationInput;
import com.evtator.client.support.vfs.VirtualFs;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ParentAssetElementRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.model.corpus.resourceassets.ScriptResourceAsset;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.io.FileBase;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.model.DataObjectUtil;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Declares no fields of its own; assetRef, parentAssetRef, assetTransaction, assetManager,
 * layoutDocument and the logger all come from LayoutAssetAction.
 */
public class CheckinAsset extends LayoutAssetAction
{
    /**
     * Passes every argument straight to LayoutAssetAction and adds no state of its own.
     */
    public CheckinAsset(final ApplicationSession appSession,
            final LayoutApplication layoutApplication,
            final AssetApplication assetApplication, final AssetRef assetRef,
            final int actionId,
            final HistoryLogFunction assetHistoryLogFunction)
    {
        super(appSession, layoutApplication, assetApplication, assetRef,
                actionId, assetHistoryLogFunction);
    }

    /**
     * Runs one step per cmdState value; values with no case here fall through the switch without
     * doing anything, since there is no default branch.
     */
    @Override
    protected final void executeLayoutAction(final int cmdState)
            throws Exception
    {
        Asset asset = assetRef.getAsset();
        switch (cmdState)
        {
            case 0:
            {
                // Keeps the object held before the reload so that its pending changes can be
                // merged into whatever object the reload puts behind assetRef.
                final Asset orgAsset = asset;

                {
                    final Collection<AssetRef> reloadAssets;
                    // When a parent is set, the parent is reloaded together with the child so both
                    // are fresh before the book check below looks at the parent.
                    if (parentAssetRef != null)
                    {
                        reloadAssets = Arrays.asList(assetRef, parentAssetRef);
                    }
                    else
                    {
                        reloadAssets = Collections.singleton(assetRef);
                    }
                    LoadAssetsAction.forceLoadAssetsByAssetRefs(
                            assetTransaction.getActiveAction(), reloadAssets);
                }
                // The reload may put a new Asset object behind assetRef, so it is read again;
                // using the earlier reference would act on an object the transaction no longer
                // holds.
                asset = assetRef.getAsset(); // asset could be replaced

                // Recursively merges the changes between the pre-reload object and the reloaded
                // one, so edits made before this action are not dropped by the forced reload.
                DataObjectUtil.mergeChangesRec(orgAsset, asset);

                // handle checkin asset inside of book
                if ((parentAssetRef != null) && (!asset.isOnlyAttributes()) &&
                        getLayoutApplication().isBookAsset(parentAssetRef))
                {
                    final CheckinInsideOfBook action = new CheckinInsideOfBook(
                            this);
                    assetTransaction.replaceAssetAction(this, action, true);
                    break;
                }

                // Only a keep-open checkin with content checks write access here, because the
                // cmdState 6 step writes the local info file for keep-open checkins and would
                // otherwise fail late, after the commit work has begun.
                if (asset.isKeepOpen() && (!asset.isOnlyAttributes()))
                {
                    assetManager.checkWriteAccessToLocalInfoFile(assetRef);
                }
                break;
            }

            case 1:
            {
                // check endnotes of the open document before the checkin is prepared
                final LayoutDocument document = layoutApplication.getOpenDocument(
                        parentAssetRef, assetRef);
                if (document != null)
                {
                    layoutApplication.getDocumentValidator().checkEndnotes(
                            document, parentAssetRef, assetRef, false);
                }
                break;
            }

            case 3:
            {
                // The prepared document is stored in layoutDocument for the commit step; it is
                // null for standalone checkins and the open document for checkins inside a parent.
                setProgressToLayoutExecute();
                final boolean keepOpen = asset.isKeepOpen();
                layoutDocument = prepareAssetCheckin(parentAssetRef, assetRef,
                        keepOpen);
                copyFilesToServerLater();
                // The content version is taken from the asset's own version accessor before the
                // command is set.
                asset.setContentVersion(asset.getVersion(1));
                // A keep-open checkin sets the state back to CHECKED_OUT, so after the checkin the
                // asset stays checked out for further editing.
                if (keepOpen)
                {
                    asset.setState(AssetBase.AssetState.CHECKED_OUT);
                }
                asset.setAssetManagerCmd("checkin");
                break;
            }

            case 6:
            {
                // The parent is reloaded again before committing, so the commit works against the
                // parent as it was stored by the preceding steps.
                if (parentAssetRef != null)
                {
                    LoadAssetsAction.forceLoadAsset(
                            assetTransaction.getActiveAction(), parentAssetRef);
                }

                // Keep-open behaviour applies when the flag is set or when the current version is
                // -2, even with the flag cleared; both the info file write and the kept local
                // folder depend on this value.
                final boolean keepOpen = asset.isKeepOpen() ||
                        asset.getCurrversion() == -2;
                if (keepOpen)
                {
                    // The local info file is written before the commit; its write access was
                    // checked in the cmdState 0 step.
                    assetManager.writeLocalInfoFile(assetRef);
                }

                setProgressToLayoutExecute();
                assetCheckinCommit(layoutDocument, keepOpen);

                // A kept-open document leaves the application activated at the end of the action;
                // otherwise the local asset folder is removed, so no local file of the asset can
                // be used after this point.
                if (keepOpen)
                {
                    getLayoutApplication().activateApplicationAtEndOfAction();
                }
                else
                {
                    assetManager.removeLocalAssetFolder(asset);
                }
                break;
            }

            case 7:
            {
                // Rolls back the documents through the layout application; this is the only step
                // that undoes document changes.
                getLayoutApplication().rollbackDocuments();
                break;
            }
        }
    }

    /** prepare the checkin of a text asset or of a layout asset */
    protected LayoutDocument prepareAssetCheckin(final AssetRef parentAssetRef,
            final AssetRef assetRef, final boolean keepOpen)
            throws Exception,
                UserCancelledException
    {
        // Text assets and layout assets take separate prepare paths, each handling both the
        // standalone and the placed-inside case.
        if (LayoutSupport.isTextAsset(assetRef))
        {
            return assetCheckinTextPrepare(parentAssetRef, assetRef, keepOpen);
        }
        else
        {
            return assetCheckinPrepare(parentAssetRef, assetRef, keepOpen);
        }
    }

    /**
     * Opens the layout document if needed and prepares the checkin either of
     * the standalone document or of a child asset placed inside the parent
     * document.
     */
    private LayoutDocument assetCheckinPrepare(final AssetRef parentAssetRef,
            final AssetRef assetRef, final boolean keepOpen)
            throws Exception,
                UserCancelledException
    {
        logger.info("assetCheckinPrepare [asset=" + assetRef +
                ", parentAsset=" + parentAssetRef + ", keepOpen=" + keepOpen +
                "] - start");
        LayoutDocument savedDocument = null;

        // open document and even if layout was closed, document is being opened
        online();
        // The document is opened even if it was closed; wasOpen tells whether it was open before,
        // which decides below whether local edits are saved before the restore snapshot.
        final LayoutApplication.OpenDocumentResult openResult = openDocument(parentAssetRef,
                assetRef);
        final PageBasedDocument document = PageBasedDocument.cast(
                openResult.document);

        final LayoutDocumentRestore restoreDocument;

        // An already open document is saved first so the restore snapshot holds its current edits,
        // and is snapshotted with 1; a document opened just now is snapshotted with 0 and not
        // saved.
        if (openResult.wasOpen)
        {
            saveDocument(document, null, true, true);
            restoreDocument = saveDocumentForRestore(document, 1);
        }
        else
        {
            // document was closed before, so don't save
            restoreDocument = saveDocumentForRestore(document, 0);
        }

        // With no parent the whole layout document is the asset, and the storage items, pictures,
        // scripts, validation and placeholders are all handled here before the save with previews.
        if (parentAssetRef == null)
        {
            // checkin complete layout document == standalone asset

            document.checkExists1Box();
            layoutApplication.updateAssetElementStructure(assetRef, document,
                    false);

            // remove all storage items of the asset
            assetRef.getAsset().getAll(StorageItem.class).removeAll();

            // Picture boxes not yet checked in are collected only when picture checkin is enabled,
            // and placed as additional pictures only if at least one was found.
            if (getLayoutApplication().isAddPictureCheckin())
            {
                // add pictures which are possibly not yet in CS database
                final ImportPreferences importParam = new ImportPreferences(
                        appSession, true);
                final boolean addNewPictures = getLayoutApplication().isAddPictureNew();

                final Map<PlaceTarget, AssetPlacement> imageTargets =
                        getLayoutApplication().getNotCheckedinPictureBoxes(
                                document, assetRef, null, importParam,
                                addNewPictures, false);
                if (!imageTargets.isEmpty())
                {
                    getLayoutApplication().placeAdditionalPictures(
                            assetTransaction, assetRef, document,
                            imageTargets, importParam, true);
                }
            }

            // Page-area bounding boxes are adjusted before the save scripts run and before
            // validation, so both see the adjusted geometry.
            getLayoutApplication().getDocumentValidator().adjustBoundingBoxesOfPageareas(
                    document, assetRef);

            // Scripts registered for the SAVE event run before validation, so the check below sees
            // what the scripts changed.
            layoutApplication.executeScriptsOnEvent(document, assetRef,
                    ScriptResourceAsset.Event.SAVE, true);

            // validate the document before checkin
            try
            {
                getLayoutApplication().getDocumentValidator().checkDocumentOnCheckin(document,
                        parentAssetRef, assetRef, false);
            }
            catch (final Exception e)
            {
                LayoutException.throwLayoutException(e);
            }

            // With target placeholder elements enabled the placeholders are synchronised (SYNC);
            // otherwise they are deleted (DELETE) during the structure update.
            final boolean createTargetElements =
                getLayoutApplication().isCreateTargetPlaceholderElements();
            final LayoutSupport.TargetPlaceholderOption targetPlaceholderOption
                = createTargetElements ? LayoutSupport.TargetPlaceholderOption.SYNC
                        : LayoutSupport.TargetPlaceholderOption.DELETE;
            // handle placeholder in boxes
            getLayoutApplication().updateAssetElementStructure(assetRef,
                    document, true, true, targetPlaceholderOption);

            // The document is saved to its own file with previews; when it is not kept open, the
            // restore snapshot taken above is removed afterwards.
            final FileBase localFile = document.getFile();
            saveDocumentWithPreviews(document, assetRef, localFile, false,
                    !keepOpen);
            if (!keepOpen)
            {
                getLayoutApplication().removeRestoreDocument(restoreDocument);
            }
        }
        else
        {
            // checkin of a child asset placed inside of the parent document

            logger.info("checkin inside [asset=" + assetRef +
                    ", parentAsset=" + parentAssetRef + "]");

            // remove all storage items of the asset
            assetRef.getAsset().getAll(StorageItem.class).removeAll();

            // export the child document placed in the frames
            getLayoutApplication().exportFrameChildDocument(parentAssetRef,
                    assetRef, document, keepOpen);

            // The frames holding the placed child are collected and locked: the geometry lock is
            // set when the parent is an auto variant, the child lock when the document is not kept
            // open.
            final ArrayList<LayoutElementBox> frames =
                    new ArrayList<LayoutElementBox>();
            document.getBoxesOfPlacedChild(frames, parentAssetRef, assetRef);
            final boolean geometryLock = AssetUtil.isAutoVariant(
                    parentAssetRef.getAsset());
            final boolean childLock = !keepOpen;
            LayoutUtil.setFrameLocking(frames, geometryLock, childLock);

            // Pending document changes, including the new locks, are applied, and only this branch
            // returns the document; the standalone branch returns null.
            executeDocumentChanges(document);
            savedDocument = document;
        }
        return savedDocument;
    }

    /**
     * Opens the layout document if needed and prepares the checkin of a text
     * asset, either standalone or placed inside of a parent document.
     */
    private LayoutDocument assetCheckinTextPrepare(
            final AssetRef parentAssetRef, final AssetRef assetRef,
            final boolean keepOpen)
            throws LayoutException,
                UserCancelledException
    {
        logger.info("assetCheckinTextPrepare [asset=" + assetRef +
                ", parentAsset=" + parentAssetRef + ", keepOpen=" + keepOpen +
                "] - start");

        // LayoutException and UserCancelledException pass through unchanged, while every other
        // exception is wrapped in a LayoutException, so callers only see the two declared types.
        try
        {
            final Asset asset = assetRef.getAsset();

            // open document and even if layout was closed, document is opened
            online();
            final LayoutApplication.OpenDocumentResult openResult = openDocument(parentAssetRef,
                    assetRef);
            final PageBasedDocument document = PageBasedDocument.cast(
                    openResult.document);
            LayoutDocument result = null;

            // Endnotes are checked on every text checkin, standalone or inside a parent, before
            // any storage is touched.
            layoutApplication.getDocumentValidator().checkEndnotes(document,
                    parentAssetRef, assetRef, false);

            // The standalone path returns null, so the commit step takes its no-document branch;
            // only the inside path returns a document.
            if (parentAssetRef == null)
            {
                // remove all storage items of the asset
                asset.getAll(StorageItem.class).removeAll();

                assetCheckinTextPrepareStandalone(document, assetRef, keepOpen);
            }
            else
            {
                result = assetCheckinTextPrepareInside(document, parentAssetRef,
                        assetRef, keepOpen, openResult.wasOpen);
            }
            logger.info("assetCheckinTextPrepare [asset=" + assetRef +
                    ", parentAsset=" + parentAssetRef + " - finished");
            return result;
        }
        catch (final LayoutException le)
        {
            throw le;
        }
        catch (final UserCancelledException ex)
        {
            throw ex;
        }
        catch (final Exception e)
        {
            throw new LayoutException(e);
        }
    }

    /**
     * Exports each root text box of the asset into the master storage of its asset element through
     * one batched layout message, then closes the document unless it is kept open.
     */
    private void assetCheckinTextPrepareStandalone(
            final PageBasedDocument document, final AssetRef assetRef,
            final boolean keepOpen)
            throws Exception,
                LayoutException,
                UserCancelledException
    {
        final Asset asset = assetRef.getAsset();
        final ArrayList<LayoutElementBox> textBoxes =
                new ArrayList<LayoutElementBox>();
        // The root boxes of the asset are collected and checked for invalid sub-asset boxes before
        // any export command is built.
        document.getRootBoxesOfDocument(textBoxes, assetRef);
        getLayoutApplication().getDocumentValidator().checkTextBoxesForInvalidSubAssetBoxes(
                textBoxes, assetRef);
        getProgress().progressLog("layout-application-export-text",
                document.toDialog());

        // All commands are appended to one message and run together by executeMessageNoCancel
        // further down; nothing is exported before then.
        final LayoutMessage message = createMessage();

        // XML placeholder tags in the collected boxes are updated before their export commands are
        // built.
        LayoutUtil.updateXmlPlaceholderTags(textBoxes, document, assetRef,
                true);

        // For each box the slug's child index selects the asset element; a missing element raises
        // LayoutRTException, and otherwise the element's master storage with the text mimetype is
        // created or reused as the export target.
        for (int i = 0; i < textBoxes.size(); ++i)
        {
            final LayoutElementBox box = textBoxes.get(i);
            final LayoutSlug slug = box.getSlug();
            message.appendCmdExecute(box);
            final AssetElement assetElement = asset.struct().getAssetElementByIndex(
                    AssetTyping.AssetRelType.ACTUAL,
                    slug.getActualAssetElementRelChildIndexEx());
            if (assetElement == null)
            {
                throw new LayoutRTException("CheckinAsset.10",
                        "asset element with index {0} not found for asset {1}",
                        slug.getActualAssetElementRelChildIndexEx(), asset);
            }
            // create or reuse the master storage of the element
            final StorageItem storage = assetElement.struct().createOrGetStorageItem(
                    "master", getLayoutApplication().getMimetypeText());

            final FileBase localFile = getLayoutApplication().createLocalFile(
                    asset, storage, true);
            // The text filter is chosen from the storage's own mimetype, which is the text
            // mimetype only when the storage was created here.
            message.appendCmdExport(box, localFile,
                    getLayoutApplication().getTextFilterName(
                            storage.getMimetype()));
            logger.fine("export text: sourceBox=" + box.getUid() + ", file=" +
                    localFile);
        }
        // The close command is appended after all export commands, so the document is closed only
        // once every box has been exported.
        if (!keepOpen)
        {
            message.appendCmdClose(document, false, null);
        }
        executeMessageNoCancel(message);
        if (!keepOpen)
        {
            // The in-memory document is closed only after the message has run; closing it earlier
            // would leave the close command without a document.
            document.closeDocument();
        }
        // Cancellation is checked only after the export has run, so a cancel does not interrupt
        // the batch in the middle.
        checkCancelled();
    }

    private LayoutDocument assetCheckinTextPrepareInside(
            final PageBasedDocument document, final AssetRef parentAssetRef,
            final AssetRef assetRef, final boolean keepOpen,
            final boolean wasOpen)
            throws Exception
    {
        // The open-or-restore handling follows the layout path, but the save here passes false as
        // its last argument where the layout path passes true.
        if (wasOpen)
        {
            saveDocument(document, null, true, false);
            saveDocumentForRestore(document, 1);
        }
        else
        {
            // document was closed before, so don't save
            saveDocumentForRestore(document, 0);
        }

        getProgress().progressLog("layout-application-export-text",
                document.toDialog());

        // The inside text document is validated before boxes are collected, so a failing check
        // stops the checkin before any storage or file changes.
        getLayoutApplication().getDocumentValidator().checkTextDocumentOnCheckinInside(
                document, parentAssetRef, assetRef);

        final ArrayList<LayoutElementBox> boxes =
                new ArrayList<LayoutElementBox>();
        // In VFS mode boxes are found through the parent's element relations and data links;
        // otherwise through the placed-child lookup on the document.
        if (layoutApplication.isVFSMode())
        {
            getBoxesOfInsideCheckedOutTextVFS(document, parentAssetRef,
                    assetRef, boxes);
        }
        else
        {
            document.getBoxesOfPlacedChild(boxes, parentAssetRef, assetRef);
        }

        // Picture checkin here passes the collected boxes and true as the last argument, whereas
        // the layout path passes null and false.
        if (getLayoutApplication().isAddPictureCheckin())
        {
            // add pictures which are possibly not yet in CS database
            final ImportPreferences importParam = new ImportPreferences(
                    appSession, true);
            final boolean addNewPictures = getLayoutApplication().isAddPictureNew();

            final Map<PlaceTarget, AssetPlacement> imageTargets =
                    getLayoutApplication().getNotCheckedinPictureBoxes(
                            document, assetRef, boxes, importParam,
                            addNewPictures, true);

            if (!imageTargets.isEmpty())
            {
                getLayoutApplication().placeAdditionalPictures(
                        assetTransaction, assetRef, document, imageTargets,
                        importParam, true);
            }
        }

        LayoutUtil.updateXmlPlaceholderTags(boxes, document,
                (parentAssetRef != null) ? parentAssetRef : assetRef, true);

        // Pending changes are applied before the export step, so it works on the updated
        // placeholder tags and any newly placed pictures.
        executeDocumentChanges(document);

        if (layoutApplication.isVFSMode())
        {
            assetCheckinTextPrepareInsideVFS(document, parentAssetRef,
                    assetRef, boxes, keepOpen);
        }
        else
        {
            assetCheckinTextPrepareInsideOld(document, parentAssetRef,
                    assetRef, boxes, keepOpen);
        }
        // The document is always returned, so the commit step receives it and runs
        // assetCheckinTextCommitInside.
        return document;
    }

    /** Collects boxes of inside checked out text asset. */
    private void getBoxesOfInsideCheckedOutTextVFS(
            final PageBasedDocument document, final AssetRef parentAssetRef,
            final AssetRef assetRef, final List<LayoutElementBox> result)
    {
        // Set when any linked element relation has a storage key whose mimetype isTextMimetype
        // accepts; only then are the data links scanned for unlinked text boxes.
        boolean haveNonXMLText = false;

        // Collect linked text boxes
        List<ChildAssetElementRel> elemRels = parentAssetRef.struct()
                .getChildAssetElementRelIter(assetRef.getId(),
                        -2,
                        AssetTyping.AssetRelType.ACTUAL).toList();
        // Only the first box found for each element relation is added; a relation without a box
        // adds nothing.
        for (final ChildAssetElementRel elemRel : elemRels)
        {
            LayoutElementBox targetBox = IterableFj.first(
                    document.getBoxesByElementRel(elemRel));
            if (targetBox != null)
            {
                result.add(targetBox);
            }
            if (elemRel.getChildStorageKey() != null)
            {
                if (layoutApplication.isTextMimetype(
                        elemRel.getChildStorageMimetype()))
                {
                    haveNonXMLText = true;
                }
            }
        }
        
        // Collect non-linked text boxes
        if (haveNonXMLText)
        {
            final String dbName = appSession.getDatabaseName();
            for (DataLink dataLink : document.getDataLinks())
            {
                if (dataLink.isPlacedAsset() || !dataLink.isFile())
                {
                    continue;
                }
                LocalFolderFile lff = LocalFolderFile.fromURL(dataLink.getUri(), 
                        dbName, assetRef.getId());
                if (lff != null && assetRef.struct().getAssetElementByIndex(
                        AssetTyping.AssetRelType.ACTUAL, lff.elementIdx) != null)
                {
                    for (LayoutElementBox box : dataLink.getBoxes())
                    {
                        // Multi-state objects and boxes already in the result are skipped, so a
                        // box reached both through a relation and through a link appears only
                        // once.
                        if (!box.isMultiStateObject() && !result.contains(box))
                        {
                            result.add(box);
                        }
                    }
                }
            }
        }
    }

    /** assetCheckinTextPrepareInside with virtual fs (no convert, no export, linked storage instead of master only) */
    private void assetCheckinTextPrepareInsideVFS(
            final PageBasedDocument document, AssetRef parentAssetRef,
            final AssetRef assetRef, Collection<LayoutElementBox> boxes,
            final boolean keepOpen) throws Exception 
    {
        // Every storage referenced by an unlocked, non-attributes-only box is recorded here; after
        // the loop any storage of the asset not in this list and not keyed "master" is deleted.
        final List<StorageItem> usedStorages = new ArrayList<StorageItem>();
        final List<ChildAssetElementRel> elemRels = parentAssetRef.struct()
            .getChildAssetElementRelIter(assetRef.getId(), 
                    -2,
                    AssetTyping.AssetRelType.ACTUAL).toList();

        for (final LayoutElementBox frame : boxes)
        {
            // Content-locked boxes are skipped entirely: their relation uid is not synced and
            // their storage is not recorded as used.
            if (!frame.getContentLock())
            {
                // Find corresponding element rel
                ChildAssetElementRel childAssetElementRel = null;
                // A relation matches a box when its external id equals the box uid.
                for (ChildAssetElementRel er : elemRels)
                {
                    if (frame.getUid().equals(er.getIdExtern()))
                    {
                        childAssetElementRel = er;
                        break;
                    }
                }

                // The element rel may still contain an old box uid; in this
                // case find it by the element index of the box file link and
                // sync the uid below.
                if (childAssetElementRel == null)
                {
                    final FileLink fileLink = frame.getFileLink();
                    if (fileLink != null)
                    {
                        LocalFolderFile lff = LocalFolderFile.fromURL(
                                fileLink.getUri(), appSession.getDatabaseName(), 
                                assetRef.getId());
                        if (lff != null)
                        {
                            for (ChildAssetElementRel er : elemRels)
                            {
                                if (er.getChildIdx() == lff.elementIdx)
                                {
                                    childAssetElementRel = er;
                                    break;
                                }
                            }
                        }
                    }                    
                }

                // A box that matches no relation by uid or by file-link element index stops the
                // checkin with a LayoutException.
                if (childAssetElementRel == null)
                {
                    throw new LayoutException("Corresponding element relation" 
                            + " not found for box " + frame.getUid());
                }
                final String oldBoxUid = childAssetElementRel.getIdExtern();
                final long sid = childAssetElementRel.getSid();
                // When the box uid has changed, the child relation takes the new uid, and the
                // first parent relation matching the old uid or the same sid (a sid of -1 never
                // matches) takes it too, so both sides of the relation stay in step.
                if (!frame.getUid().equals(oldBoxUid))
                {
                    childAssetElementRel.setIdExtern(frame.getUid());
                    for (ParentAssetElementRel parentElemRel : 
                        assetRef.struct().getParentAssetElementRelIter(parentAssetRef.getId(), 
                                -2, 
                                AssetTyping.AssetRelType.ACTUAL))
                    {
                        // && binds tighter than ||, so this reads as (old uid set and equal) or
                        // (sid not -1 and equal).
                        if (oldBoxUid != null && oldBoxUid.equals(parentElemRel.getIdExtern())
                                || (sid != -1 && sid == parentElemRel.getSid()))
                        {
                            parentElemRel.setIdExtern(frame.getUid());
                            break;
                        }
                    }
                }

                AssetElement childAssetElement = assetRef.getAsset().struct()
                        .getAssetElementByIndexEx(AssetTyping.AssetRelType.ACTUAL, 
                                childAssetElementRel.getChildIdx());

                // For attributes only links there is no file export so no
                // xml update
                if (!childAssetElementRel.isPlacedAttributesOnly())
                {
                    // The storage is looked up by the relation's storage key; if it is missing,
                    // Check.notNull fails with the key and element index.
                    final String storageKey = childAssetElementRel.getChildStorageKey();
                    final String mimetypeId = childAssetElementRel.getChildStorageMimetype();
                    final StorageItem storage = childAssetElement.struct()
                            .getStorageItemIter(storageKey).first();
                    Check.notNull(storage, "Storage item with key {0} not found at element {1}",
                            storageKey, childAssetElement.getIdx());
                    usedStorages.add(storage);

                    // XML mimetype requires update of the xml file
                    if ("text/xml".equals(mimetypeId))
                    {
                        final LayoutXmlStructure xmlStructure = frame.getXmlStructure();
                        if (xmlStructure != null)
                        {
                            final FileBase file = storage.getLocalFileEx();
                            final AXml contentXml;

                            try
                            {
                                contentXml = CXmlUtil.parse(file);
                            }
                            catch (final Exception e)
                            {
                                logger.severe("Cannot parse content XML file " 
                                        + file + ": " + e.getMessage());
                                throw e;
                            }

                            xmlStructure.updateTargetXmlFromSourceValues(
                                    contentXml, layoutApplication);
                            logger.info("export inside checkedout XML text: sourceBox="
                                    + frame.getUid() + ", file=" + file);
                            contentXml.exportXml(file, "UTF-8");
                        }
                    }

                    // Locking applies only to boxes that are frames: the geometry lock follows
                    // whether the parent is an auto variant, the child lock follows !keepOpen.
                    if (frame.isFrame())
                    {
                        LayoutUtil.setFrameLocking(frame, 
                                AssetUtil.isAutoVariant(parentAssetRef.getAsset()), 
                                !keepOpen);
                    }

                    // Update storage attributes 
                    LayoutUtil.setAssetStorageAttributes(storage, frame);
                }
            }
        }

        // Apply pending document changes
        layoutApplication.executeDocumentChanges(document);

        // Remove unused storages
        for (StorageItem storage : assetRef.getAsset().getAll(
                StorageItem.class))
        {
            if (!storage.isDeleted() && !usedStorages.contains(storage)
                    && !"master".equals(storage.getKey()))
            {
                logger.info("remove unused storage: " + storage);
                storage.delete();
            }
        }

        // Remove remaining element rels without box
        for (ChildAssetElementRel elemRel : elemRels)
        {
            LayoutElementBox box = null;
            if (elemRel.getIdExtern() != null)
            {
                box = document.getBoxByUid(elemRel.getIdExtern());
            }
            if (box == null)
            {
                box = document.getBoxByElementRel(elemRel);
            }
            if (box == null)
            {
                long sid = elemRel.getSid();
                ParentAssetElementRel parentElemRel = assetRef
                        .struct().getParentAssetElementRelIter()
                        .addFilter(new DataObjectIterable.Filter<ParentAssetElementRel>() 
                        {
                            @Override
                            public boolean filter(ParentAssetElementRel r)
                            {
                                return r.getSid() == sid;
                            }
                        }).first();
                elemRel.delete();
                if (parentElemRel != null)
                {
                    parentElemRel.delete();
                }
            }
        }

        // Sync element rel box ids
        layoutApplication.saveDocument(document, null, true, false);
        layoutApplication.getDocumentValidator().syncElementRelsFromPlacements(
                document, assetRef);
    }

    /** assetCheckinTextPrepareInside without vfs */
    private void assetCheckinTextPrepareInsideOld(
            final PageBasedDocument document, final AssetRef parentAssetRef,
            final AssetRef assetRef, Collection<LayoutElementBox> frames,
            final boolean keepOpen) throws Exception
    {
        // Without VFS the text is exported through one layout message, and a storage's mimetype
        // may be switched to the text mimetype only when every master storage is placed.
        final LayoutMessage message = createMessage();

        assetManager.getLocalAssetFolder(assetRef.getAsset(), true);

        // Collects all master storages; each one placed by an unlocked box is removed in the first
        // pass. Example: two master storages with only one placed leaves one entry, so
        // canChangeMimetype is false and the exports keep their existing mimetype.
        final List<StorageItem> notPlacedMasterStorages =
                new LinkedList<StorageItem>();
        for (StorageItem storageItem : assetRef.getAsset().struct()
                .getStorageItemIter("master"))
        {
            notPlacedMasterStorages.add(storageItem);
        }

        // the mimetype may only be changed if all master storages are placed
        for (final LayoutElementBox frame : frames)
        {
            if (frame.getContentLock())
            {
                continue;
            }
            final LayoutSlug slug = frame.getSlug();
            final AssetElement assetElement = assetRef.getAsset().struct().getAssetElementByIndex(
                    AssetTyping.AssetRelType.ACTUAL,
                    slug.getActualAssetElementRelChildIndexEx());
            // A box whose slug names no asset element raises LayoutRTException in this first pass,
            // which is why the second pass does not check for null again.
            if (assetElement == null)
            {
                throw new LayoutRTException("CheckinAsset.20",
                        "No asset element of asset {0} found for slug {1}",
                        assetRef, slug);
            }

            final ChildAssetElementRel childAssetElementRel = LayoutUtil.getActualChildElementRelEx(
                    parentAssetRef, slug, -2);

            // for attributes only links there is no file export
            if (childAssetElementRel.isPlacedAttributesOnly())
            {
                continue;
            }
            final StorageItem storage = assetElement.struct().getStorageItemEx(
                    childAssetElementRel.getChildStorageKey(),
                    childAssetElementRel.getChildStorageMimetype());
            notPlacedMasterStorages.remove(storage);
        }

        final boolean canChangeMimetype = notPlacedMasterStorages.isEmpty();

        final List<StorageItem> usedStorages = new ArrayList<StorageItem>();
        // The second pass repeats the element and relation lookup for each unlocked box, then
        // exports the box into its storage and records the storage as used.
        for (final LayoutElementBox frame : frames)
        {
            if (frame.getContentLock())
            {
                continue;
            }
            final LayoutSlug slug = frame.getSlug();

            final AssetElement assetElement = assetRef.getAsset().struct().getAssetElementByIndex(
                    AssetTyping.AssetRelType.ACTUAL,
                    slug.getActualAssetElementRelChildIndexEx());

            final ChildAssetElementRel childAssetElementRel = LayoutUtil.getActualChildElementRelEx(
                    parentAssetRef, slug, -2);

            // for attributes only links there is no file export
            if (childAssetElementRel.isPlacedAttributesOnly())
            {
                continue;
            }
            final String storageKey = childAssetElementRel.getChildStorageKey();
            final String mimetypeId = childAssetElementRel.getChildStorageMimetype();
            final StorageItem storage = assetElement.struct().getStorageItemEx(
                    storageKey, mimetypeId);

            usedStorages.add(storage);

            // XML storages are updated in place from the box's XML structure, as in the VFS path;
            // no export command is added for them.
            if ("text/xml".equals(childAssetElementRel.getChildStorageMimetype()))
            {
                final LayoutXmlStructure xmlStructure = frame.getXmlStructure();
                if (xmlStructure != null)
                {
                    final FileBase file = storage.getLocalFileEx();
                    final AXml contentXml;
                    try
                    {
                        contentXml = CXmlUtil.parse(file);
                    }
                    catch (final Exception e)
                    {
                        logger.severe("Cannot parse content XML file " + file +
                                ": " + e.getMessage());
                        throw e;
                    }
                    xmlStructure.updateTargetXmlFromSourceValues(contentXml,
                            layoutApplication);
                    logger.info("export inside checkedout text: sourceBox=" +
                            frame.getUid() + ", file=" + file);
                    contentXml.exportXml(file, "UTF-8");
                }
            }
            else
            {
                // Other storages get an export command into a local file using the text filter of
                // the new mimetype, which is the text mimetype only when canChangeMimetype holds.
                final FileBase file = getLayoutApplication().createLocalFile(
                        assetRef.getAsset(), storage, true);

                final String newMimetypeId = (canChangeMimetype) ? getLayoutApplication().getMimetypeText() : mimetypeId;
                logger.info("export inside checkedout text: sourceBox=" +
                        frame.getUid() + ", mimetype=" +
                        newMimetypeId + ", file=" + file);
                message.appendCmdExport(frame, file,
                        getLayoutApplication().getTextFilterName(newMimetypeId));

                // When the mimetype changes, the matching parent element relation and the storage
                // both take the new mimetype; Check.notNull fails when no parent relation is
                // found.
                if (!mimetypeId.equals(newMimetypeId))
                {
                    logger.info("changing mimetype for text " +
                            assetRef.getDisplayName() + ", elementIdx " +
                            assetElement.getIdx() + ": " + mimetypeId + " --> " +
                            newMimetypeId);

                    final ParentAssetElementRel parentAssetElementRel =
                            AssetUtil.getParentAssetElementRel(
                                    assetRef.getAsset(),
                                    childAssetElementRel.getChildIdx(),
                                    childAssetElementRel.getParentAsset(),
                                    childAssetElementRel.getParentCurrversion(),
                                    childAssetElementRel.getParentIdx(),
                                    AssetTyping.AssetRelType.ACTUAL,
                                    childAssetElementRel.getRelIdx());
                    Check.notNull(
                            parentAssetElementRel,
                            "corresponding parentElementRel not found for childElementRel {0}",
                            childAssetElementRel);

                    parentAssetElementRel.setChildStorageMimetype(newMimetypeId);
                    storage.setMimetype(newMimetypeId);
                }
            }
            // Every exported box, XML or not, is locked and gets its storage attributes set from
            // the frame.
            LayoutUtil.setFrameLocking(frame,
                    AssetUtil.isAutoVariant(parentAssetRef.getAsset()),
                    !keepOpen);
            LayoutUtil.setAssetStorageAttributes(storage, frame);
        }
        // The execute command for the document goes last, and only executeMessage actually
        // performs the queued exports.
        message.appendCmdExecute(document);
        executeMessage(message);

        // Not accessed storages are not needed any more
        for (StorageItem storage :
            assetRef.getAsset().getAll(StorageItem.class))
        {
            if (!storage.isDeleted() && !usedStorages.contains(storage) && 
                    !"master".equals(storage.getKey()))
            {
                logger.info("remove unused storage: " + storage);
                storage.delete();
            }
        }
    }

    /**
     * In VFS mode and without keeping the document open, imports the linked
     * plain text storages back into their boxes.
     * This the counterpart to assetCheckinTextPrepareInside()
     */
    private LayoutDocument assetCheckinTextCommitInside(
            final PageBasedDocument document, final AssetRef parentAssetRef,
            final AssetRef assetRef, final boolean keepOpen)
            throws Exception
    {
        // Only VFS mode without keep-open does any work; in every other case the document is
        // returned unchanged.
        if (layoutApplication.isVFSMode() && !keepOpen)
        {
            final LayoutMessage message = layoutApplication.createMessage();
            final String filter = layoutApplication.getTextFilterName(layoutApplication.getMimetypeText());
            for (final ChildAssetElementRel elemRel : parentAssetRef.struct()
                    .getChildAssetElementRelIter(assetRef.getId(), 
                            0, AssetTyping.AssetRelType.ACTUAL))
            {
                final String mimetypeId = elemRel.getChildStorageMimetype();
                // Only relations with a storage key and a non-XML mimetype that isTextMimetype
                // accepts are imported back.
                if (elemRel.getChildStorageKey() != null 
                        && !"text/xml".equals(mimetypeId)
                        && layoutApplication.isTextMimetype(mimetypeId))
                {
                    final LayoutElementBox box = 
                            document.getBoxByElementRel(elemRel);
                    // The box must exist and link to a file in this asset's local folder; other
                    // boxes are left as they are.
                    if (box != null && box.getFileLink() != null && 
                            box.getFileLink().isLocalFolderPath(assetRef.getId()))
                    {
                        // The storage's content is resolved to a file with the register and
                        // invalidateCached options and imported into the box without a file link;
                        // the commands collect in one message.
                        final StorageItem storage = LayoutUtil.getAssetStorageEx(
                                assetRef, elemRel, true);
                        final AssetPlacement placement = 
                                AssetPlacementUtil.createAssetPlacement(assetRef, 
                                        storage.getElementIdx(), storage.getKey(), 
                                        storage.getMimetype());
                        final TransformationInput input = new TransformationInput(
                                placement.getAssetRef(), parentAssetRef, box);
                        final FileBase file = placement.getContentAsFile(input, true, 
                                elemRel, new VirtualFs.ResolveOption[] {
                                VirtualFs.ResolveOption.register,
                                VirtualFs.ResolveOption.invalidateCached });
                        layoutApplication.importTextWithoutFileLink(box, file, filter, 
                                message, new LayoutApplication.StoryLinkUpdateHandler(true, elemRel));
                    }
                }
            }
            // The message runs once after all imports have been queued, and the document is
            // reported afterwards.
            executeMessage(message);
            layoutApplication.reportDocument(document, new LayoutMessage.ReportOptions());
            return document;
        }
        else
        {
            return document;
        }
    }

    /**
     * Finishes the checkin on the prepared document: a text asset inside a parent first gets its
     * text imported back, and a kept-open document is saved and its selection reported.
     */
    private void assetCheckinCommit(final LayoutDocument document,
            final boolean keepOpen)
            throws Exception
    {
        if (document != null)
        {
            logger.info("assetCheckinCommit [document " +
                    document.toDialog() + "] - start");
        }
        else
        {
            logger.info("assetCheckinCommit (no document) - start");
        }

        // save the document if it is still opened (keepOpen)
        if (document != null)
        {
            // The inside text commit runs before the keep-open save, so a saved document already
            // holds the imported text; its return value is not used.
            if (LayoutSupport.isTextAsset(assetRef) && (parentAssetRef != null))
            {
                assetCheckinTextCommitInside((PageBasedDocument)document, parentAssetRef, assetRef, keepOpen);
            }
            if (keepOpen)
            {
                getProgress().progressLog(
                        "layout-application-save-document", document.toDialog());
                final LayoutMessage message = createMessage();
                message.appendCmdSave(document, null, false);
                // The document key is taken from the appended report command before the message
                // runs, because the selection is read from the output XML under that key.
                final String documentKey = message.appendCmdReportSelection(
                        document.getUid()).getDocumentKey();
                executeMessage(message);
                setCurrentDocumentSelection(message.getOutputXml(), documentKey);
            }
        }
        else
        {
            // Without a document, which is the case for standalone checkins, the current selection
            // is taken from the already reported selection.
            setCurrentDocumentSelection(getReportedSelection());
        }

        if (document != null)
        {
            logger.info("assetCheckinCommit [document " +
                    document.toDialog() + "] - finished");
        }
        else
        {
            logger.info("assetCheckinCommit (no document) - finished");
        }
    }
}
