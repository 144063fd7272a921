package com.evtator.client.javaclient.layout.actions;

import com.evtator.client.javaclient.layout.InlineTextConverter;
import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.LayoutUtil;
import com.evtator.client.javaclient.layout.docmodel.DataLink;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.ClientAssetCache;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.asset.placement.AssetPlacementUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.transformation.AssetTransformationUtil;
import com.evtator.client.support.util.VersionNumber;
import com.evtator.client.support.vfs.VFileSystemFactory;
import com.evtator.client.support.vfs.VirtualFs;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.fj.IterableFj;
import com.evtator.client.support.layout.LayoutSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

/**
 * Action to convert a layout document to use VFS links instead of local file paths.
 *
 */
public class ConvertLayoutDocumentAction extends Action
{
    /**
     * The three constructors set at most one of parentAssetRefOpt and parentBoxesOpt, and
     * execute() picks the conversion path from which one is non-null.
     */
    private final PageBasedDocument document;
    private final AssetRef parentAssetRefOpt;
    private final AssetRef assetRef;
    private final Iterable<LayoutElementBox> parentBoxesOpt;
    private final LayoutApplication layoutApplication;
    private boolean abortTransactionOnCancel;
    private boolean force;
    /**
     * First exception caught while executing a batch of placement commands; conversion goes on and
     * execute() rethrows it at the end.
     */
    private Exception postponedException;
    /**
     * Null means no override, so InlineTextConverter receives null and the user preference
     * decides.
     */
    private Boolean forceInlineVfsTextPlacementsOpt;

    /**
     * Create new action with document and assetRef
     */
    public ConvertLayoutDocumentAction(PageBasedDocument document, AssetRef assetRef)
    {
        this.document = document;
        this.parentAssetRefOpt = null;       // assetRef is parent
        this.parentBoxesOpt = null;
        this.assetRef = assetRef;
        this.layoutApplication = document.getLayoutApplication();
    }

    /**
     * Create new action with document and assetRef as child asset of parentAssetRef.
     */
    public ConvertLayoutDocumentAction(PageBasedDocument document, AssetRef parentAssetRef, AssetRef assetRef)
    {
        this.document = document;
        this.parentAssetRefOpt = parentAssetRef;
        this.parentBoxesOpt = null;
        this.assetRef = assetRef;
        this.layoutApplication = document.getLayoutApplication();
    }

    /**
     * Create new action with document and assetRef as child asset of parentBoxes.
     */
    public ConvertLayoutDocumentAction(PageBasedDocument document, AssetRef assetRef, Iterable<LayoutElementBox> parentBoxes)
    {
        // Without this check a null collection would make the constructor indistinguishable from
        // the whole-document case, which would convert more than the caller asked for.
        if (parentBoxes == null)
        {
            throw new IllegalArgumentException("no parentBoxes");
        }
        // An empty collection is rejected as well, because an empty box set would convert nothing
        // while still stamping the slug as converted.
        if (!IterableFj.exists(parentBoxes))
        {
            throw new IllegalArgumentException("no parentBoxes");
        }

        this.document = document;
        this.parentAssetRefOpt = null;
        this.parentBoxesOpt = parentBoxes;
        this.assetRef = assetRef;
        this.layoutApplication = document.getLayoutApplication();
    }

    @Override
    public String getDescription()
    {
        return appSession.getLocalizedString("convert-document-action");
    }

    @Override
    public String getProgressDescription()
    {
        return appSession.getLocalizedString("convert-document-description");
    }

    /**
     * Force conversion on the root level of the document.
     */
    public void setForce(boolean force)
    {
        this.force = force;
    }

    /**
     * Set flag to determine if a text placements should be converted to inline text. This
     * flag overrules the user preferences if set.
     */
    public void setForceInlineVfsTextPlacements(Boolean forceInlineVfsTextPlacementsOpt)
    {
        this.forceInlineVfsTextPlacementsOpt = forceInlineVfsTextPlacementsOpt;
    }

    /**
     * Defines if the enclosing transaction should be aborted on cancel.
     */
    public void setAbortTransactionOnCancel(boolean abortTransactionOnCancel)
    {
        this.abortTransactionOnCancel = abortTransactionOnCancel;
    }

    /**
     * Run the action
     */
    @Override
    protected void execute() throws UserCancelledException, Throwable
    {
        if (!layoutApplication.isVFSMode())
        {
            return;
        }

        // A parent asset means the document is a child asset checked out inside another asset, and
        // only text and frame assets can be converted in that case.
        if (parentAssetRefOpt != null)
        {
            if (!LayoutSupport.isTextAsset(assetRef.getAsset()) && !LayoutSupport.isFrameAsset(assetRef.getAsset()))
            {
                logger.warning("Converting inside checked out asset of type " + assetRef.getType() + " not implemented");
            }
            else
            {
                convertInsideCheckedOutAsset();
            }
        }
        else
        {
            // The whole-document path is followed by inline text conversion; the checked-out-asset
            // path never runs it.
            convertDocument(parentBoxesOpt);

            // check if text placements have to be converted to inline and do it if necessary
            new InlineTextConverter(layoutApplication, forceInlineVfsTextPlacementsOpt).inlineTextPlacements(document);
        }

        // Rethrown only after every batch has been placed and the document changes have been
        // executed, so one failed batch does not leave the rest unconverted.
        if (postponedException != null)
        {
            throw postponedException;
        }
    }

    /*
     * This is a workaround to allow a transaction to cancel that contains this action
     */
    @Override
    protected void cancel()
    {
        // Cancel is forwarded only when asked for; otherwise cancelling has no effect here and the
        // enclosing transaction is not aborted.
        if (abortTransactionOnCancel)
        {
            super.cancel();
        }
    }

    @Override
    protected boolean cancelParentAction()
    {
        return abortTransactionOnCancel;
    }

    private void convertDocument(Iterable<LayoutElementBox> parentBoxesOpt) throws UserCancelledException, Exception
    {
        Action action = Action.getCurrentThreadActionEx();
        VirtualFs vfs = VFileSystemFactory.getOrCreateVirtualFs();
        assert vfs != null;

        // skip documents whose slug shows they were already converted
        if (parentBoxesOpt == null && !LayoutSupport.isTextAsset(assetRef.getAsset()))
        {
            VersionNumber versionNo = document.getSlug().getVersionNumber();
            // force bypasses the slug check, so a document tagged "vfs" at version 4.7.0 or later
            // is inspected again.
            if (!force && versionNo != null && versionNo.isGreaterOrEqual(4, 7, 0) && document.getSlug().isTaggedWith("vfs"))
            {
                logger.info("Document was already converted: " + document + ", " + this.assetRef);

                return;
            }
        }

        // box objects the placement must belong to: the parent boxes and all their children
        Collection<LayoutElementBox> boxesToCheckOpt = null;
        if (parentBoxesOpt != null)
        {
            boxesToCheckOpt = new ArrayList<>();
            for (LayoutElementBox box : parentBoxesOpt)
            {
                boxesToCheckOpt.add(box);
                box.getChildBoxesRecursive(boxesToCheckOpt, /* withPseudoBoxes */ false);
            }
        }

        if (!mustConvertDocument(document, assetRef, boxesToCheckOpt))
        {
            return;
        }

        // inform the user before really doing something
        logger.info("Converting document " + assetRef + " for use with evtator VFS");
        action.progressMessage(appSession.getLocalizedString("layout-application-progress-convert-document"));

        // prefetch asset if not loaded already
        List<AssetCacheKey> placedAssetKeys = new ArrayList<AssetCacheKey>();
        for (ChildAssetRel rel : assetRef.struct().getChildAssetRelIter(AssetTyping.AssetRelType.ACTUAL))
        {
            placedAssetKeys.add(new AssetCacheKey(rel.getChildAsset()));
        }
        // A single synchronous fetch of all child assets, so the loops below look assets up in
        // memory and do not load them one at a time.
        List<AssetRef> placedAssets = ClientAssetCache.getInstance().getSync(action, placedAssetKeys);

        // get all placements for assets the document has stored
        List<LayoutApplication.PlacementInfo> placementJobs = new ArrayList<LayoutApplication.PlacementInfo>();
        Set<LayoutElementBox> usedBoxes = new HashSet<LayoutElementBox>();
        for (ChildAssetElementRel elemRel : assetRef.struct().getChildAssetElementRelIter(AssetTyping.AssetRelType.ACTUAL))
        {
            // Several relations can map to the same set of boxes. usedBoxes hands each box to at
            // most one relation, in iteration order, so two relations to the same boxes are placed
            // in two different boxes.
            Collection<LayoutElementBox> targetBoxes = document.getBoxesByElementRel(elemRel);
            LayoutElementBox targetBox = null;
            for (LayoutElementBox box : targetBoxes)
            {
                // Boxes outside the requested subtree are never claimed, which leaves them free
                // for nothing else in this run.
                if (boxesToCheckOpt == null || boxesToCheckOpt.contains(box))
                {
                    if (usedBoxes.add(box))
                    {
                        // stop at first unused box of the set of possible target boxes
                        targetBox = box;
                        break;
                    }
                }
            }

            // Multi-state objects are skipped, but their box stays claimed in usedBoxes.
            if (targetBox != null && !targetBox.isMultiStateObject() && mustConvertBox(targetBox, elemRel))
            {
                AssetRef placedAsset = AssetUtil.findById(placedAssets, elemRel.getChildAsset());

                if (placedAsset == null)
                {
                    logger.warning("Placed asset with id " + elemRel.getChildAsset() + " not found");
                    continue;
                }

                // detect possible storage changes and adjust storage if necessary
                AssetPlacement placement = AssetPlacementUtil.createFromElementRel(placedAsset, (AssetElementRel) elemRel);
                if (placement != null && placement.getStorageKey() != null)
                {
                    String storageKey = placement.getStorageKey();
                    // When the storage key names no attached storage, the placement created from
                    // the key alone is discarded. Only the "dummy" key is recovered below; any
                    // other key ends as a missing placement.
                    if (placement.getStorage() == null)
                    {
                        // we need the attached storage not the new created from key mode
                        placement = null;

                        if ("dummy".equals(storageKey))
                        {
                            // The master storage at the relation's child index is preferred, and
                            // the master storage without an index is the fallback.
                            StorageItem master = placedAsset.struct().getStorageItem("master", elemRel.getChildIdx());
                            if (master == null)
                            {
                                master = placedAsset.struct().getStorageItem("master");
                            }
                            if (master != null)
                            {
                                placement = AssetPlacementUtil.createAssetPlacement(placedAsset, master.getElement(), master);
                            }
                        }
                    }
                }

                if (placement == null)
                {
                    logger.warning("Placement does no longer exist in the current version of asset " + placedAsset + ": " + elemRel);
                    continue;
                }

                try
                {
                    logger.info("Converting placement in box " + targetBox);
                    LayoutApplication.PlacementInfo pi = new LayoutApplication.PlacementInfo(placement, targetBox);
                    pi.actualAssetElementRel = elemRel;
                    pi.createElementRelation = false;
                    pi.deleteContent = false;       // no content changes wanted
                    pi.executeScripts = false;
                    placementJobs.add(pi);
                }
                catch (Exception e)
                {
                    logger.log(Level.WARNING, e.getMessage(), e);
                }
            }
        }

        // Box placements are executed before data links are collected, so the data links found
        // afterwards reflect the boxes that were just converted.
        placeAll(placementJobs);
        // The list is reused for the data link pass, so it is cleared here to avoid placing the
        // box jobs a second time.
        placementJobs.clear();

        // get all placements for assets the document has stored
        for (ChildAssetElementRel elemRel : assetRef.struct().getChildAssetElementRelIter(AssetTyping.AssetRelType.ACTUAL))
        {
            for (DataLink dataLink : document.getDataLinksByElementRel(elemRel))
            {
                // convert any uri not in VirtualFS
                if (mustConvertDataLink(dataLink) && dataLinkBelongsTo(dataLink, assetRef, boxesToCheckOpt))
                {
                    AssetRef placedAsset = AssetUtil.findById(placedAssets, elemRel.getChildAsset());
                    if (placedAsset == null)
                    {
                        logger.warning("Placed asset with id " + elemRel.getChildAsset() + " not found");
                        continue;
                    }
                    AssetPlacement placement = AssetPlacementUtil.createFromElementRel(placedAsset, (AssetElementRel) elemRel);
                    if (placement == null)
                    {
                        logger.warning("Placement does no longer exist in the current version of asset " + placedAsset + ": " + elemRel);
                        continue;
                    }

                    try
                    {
                        logger.info("Converting placement:" + dataLink);
                        LayoutApplication.PlacementInfo pi = new LayoutApplication.PlacementInfo(placement, dataLink);
                        pi.actualAssetElementRel = elemRel;
                        pi.createElementRelation = false;
                        pi.deleteContent = false;       // no content changes wanted
                        pi.executeScripts = false;
                        placementJobs.add(pi);
                    }
                    catch (Exception e)
                    {
                        logger.log(Level.WARNING, e.getMessage(), e);
                    }
                }
            }
        }
        placeAll(placementJobs);

        // Marks the document as converted so that the check at the top of this method skips it
        // next time. The version is set to 4.10.1, which satisfies the 4.7.0 threshold. This also
        // happens when only some parent boxes were converted.
        document.getSlug().setVersionNumber("4.10.1");
        document.getSlug().addTag("vfs");

        // Changes are sent to the layout application only if placing actually modified the
        // document.
        if (document.isChanged())
        {
            layoutApplication.executeDocumentChanges(document);
        }
    }

    /**
     * We assume a dataLink belongs to the assetRef asset
     */
    private static boolean dataLinkBelongsTo(DataLink dataLink, AssetRef assetRef, Collection<LayoutElementBox> boxesToCheckOpt)
    {
        // An empty collection is treated the same as null, so every data link counts as belonging
        // to the asset.
        if (boxesToCheckOpt == null || boxesToCheckOpt.isEmpty())
        {
            // no specific boxes asked for, so all data links belong to the asset
            return true;
        }

        for (LayoutElementBox box : dataLink.getBoxes())
        {
            if (boxesToCheckOpt.contains(box))
            {
                // found a box to convert
                if (box.belongsTo(assetRef.getAsset()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    private void convertInsideCheckedOutAsset() throws UserCancelledException, Exception
    {
        if (!mustConvertInsideCheckedOutAsset())
        {
            return;
        }

        Action action = Action.getCurrentThreadActionEx();
        VirtualFs vfs = VFileSystemFactory.getOrCreateVirtualFs();
        assert vfs != null;

        // inform the user before really doing something
        action.progressMessage(appSession.getLocalizedString("layout-application-progress-convert-document"));

        // prefetch asset if not loaded already
        List<AssetCacheKey> placedAssetKeys = new ArrayList<AssetCacheKey>();
        for (ChildAssetRel rel : assetRef.struct().getChildAssetRelIter(AssetTyping.AssetRelType.ACTUAL))
        {
            placedAssetKeys.add(new AssetCacheKey(rel.getChildAsset()));
        }
        // Unlike convertDocument, the assets are loaded through LoadAssetsAction, which returns an
        // array.
        AssetRef[] placedAssets = LoadAssetsAction.loadAssetsByKeys(action, placedAssetKeys);

        // get all placements for assets the document has stored
        List<LayoutApplication.PlacementInfo> placementJobs = new ArrayList<LayoutApplication.PlacementInfo>();
        Set<LayoutElementBox> usedBoxes = new HashSet<LayoutElementBox>();
        for (ChildAssetElementRel elemRel : assetRef.struct().getChildAssetElementRelIter(AssetTyping.AssetRelType.ACTUAL))
        {
            Collection<LayoutElementBox> targetBoxes = document.getBoxesByElementRel(elemRel);
            LayoutElementBox targetBox = null;
            // No box filter applies here; every box of the relation is a candidate.
            for (LayoutElementBox box : targetBoxes)
            {
                // stop at first unused box of the set of possible target boxes
                if (usedBoxes.add(box))
                {
                    targetBox = box;
                    break;
                }
            }

            if (targetBox != null && !targetBox.isMultiStateObject() && mustConvertBox(targetBox, elemRel))
            {
                AssetRef placedAsset = AssetUtil.findById(placedAssets, elemRel.getChildAsset());

                if (placedAsset == null)
                {
                    logger.warning("Placed asset with id " + elemRel.getChildAsset() + " not found");
                    continue;
                }

                AssetPlacement placement = AssetPlacementUtil.createFromElementRel(placedAsset, (AssetElementRel) elemRel);
                if (placement == null)
                {
                    logger.warning("Placement does no longer exist in the current version of asset " + placedAsset + ": " + elemRel);
                    continue;
                }

                try
                {
                    logger.info("Converting placement in box " + targetBox);
                    LayoutApplication.PlacementInfo pi = new LayoutApplication.PlacementInfo(placement, targetBox);
                    pi.actualAssetElementRel = elemRel;
                    pi.createElementRelation = false;
                    pi.deleteContent = false;       // no content changes wanted
                    pi.executeScripts = false;
                    placementJobs.add(pi);
                }
                catch (Exception e)
                {
                    logger.log(Level.WARNING, e.getMessage(), e);
                }
            }
        }

        placeAll(placementJobs);
        placementJobs.clear();

        // get all placements for assets the document has stored
        for (ChildAssetElementRel elemRel : assetRef.struct().getChildAssetElementRelIter(AssetTyping.AssetRelType.ACTUAL))
        {
            for (DataLink dataLink : document.getDataLinksByElementRel(elemRel))
            {
                // convert any uri not in VirtualFS
                if (mustConvertDataLink(dataLink))
                {
                    AssetRef placedAsset = AssetUtil.findById(placedAssets, elemRel.getChildAsset());
                    if (placedAsset == null)
                    {
                        logger.warning("Placed asset with id " + elemRel.getChildAsset() + " not found");
                        continue;
                    }
                    AssetPlacement placement = AssetPlacementUtil.createFromElementRel(placedAsset, (AssetElementRel) elemRel);
                    if (placement == null)
                    {
                        logger.warning("Placement does no longer exist in the current version of asset " + placedAsset + ": " + elemRel);
                        continue;
                    }

                    try
                    {
                        logger.info("Converting placement:" + dataLink);
                        LayoutApplication.PlacementInfo pi = new LayoutApplication.PlacementInfo(placement, dataLink);
                        pi.actualAssetElementRel = elemRel;
                        pi.createElementRelation = false;
                        pi.deleteContent = false;       // no content changes wanted
                        pi.executeScripts = false;
                        placementJobs.add(pi);
                    }
                    catch (Exception e)
                    {
                        logger.log(Level.WARNING, e.getMessage(), e);
                    }
                }
            }
        }
        // This path does not stamp the slug, so the check is repeated on every run.
        placeAll(placementJobs);

        if (document.isChanged())
        {
            layoutApplication.executeDocumentChanges(document);
        }
    }

    private void placeAll(List<LayoutApplication.PlacementInfo> placementJobs) throws LayoutException, UserCancelledException
    {
        Action action = Action.getCurrentThreadActionEx();

        if (!placementJobs.isEmpty())
        {
            // placing does not change the source documents, so a dummy collection is passed
            Collection<PageBasedDocument> sourceDocumentsDummy = new LinkedList<PageBasedDocument>();

            LayoutMessage message = layoutApplication.createMessage();
            int total = placementJobs.size();
            for (int i = 0; i < total; i++)
            {
                LayoutApplication.PlacementInfo pi = placementJobs.get(i);
                layoutApplication.placeOne(pi, document, assetRef, message, sourceDocumentsDummy);

                // execute the collected commands every 10 placements and after the last one
                if ((i + 1) % 10 == 0 || (i + 1) == total)
                {
                    try
                    {
                        layoutApplication.executeMessage(message);

                        // will throw out, when canceled:
                        action.checkCanceled();
                    }
                    catch (UserCancelledException e)
                    {
                        throw e;
                    }
                    catch (Exception e)
                    {
                        if (postponedException == null)
                        {
                            // remember the first failure and continue; it is thrown after the conversion
                            postponedException = e;
                        }
                    }
                    // The message is cleared even after a failure, so failed commands are not
                    // executed again with the next batch.
                    message.clear();

                    action.progressMessage(appSession.getLocalizedString("layout-application-progress-convert-document"));
                }
            }

            layoutApplication.reportDocument(document, new LayoutMessage.ReportOptions());
        }
    }

    /**
     * Check if the given document contains placed assets or data links that need to be
     * converted to VirtualFS. If boxesToCheckOpt != null, only boxes are checked which are
     * contained in that set.
     */
    public static boolean mustConvertDocument(PageBasedDocument document, AssetRef assetRef,
            Collection<LayoutElementBox> boxesToCheckOpt) throws Exception
    {
        // A document with no actual element relations is never converted, whatever its data links
        // hold.
        if (!assetRef.struct().getChildAssetElementRelIter(AssetTyping.AssetRelType.ACTUAL).exists())
        {
            return false;
        }

        // check if there are data links we must convert
        for (DataLink dataLink : document.getDataLinks())
        {
            // convert any uri not in VirtualFS
            if (mustConvertDataLink(dataLink) && dataLinkBelongsTo(dataLink, assetRef, boxesToCheckOpt))
            {
                return true;
            }
        }

        // check if there are [frames] we must convert
        if (document.containsPlacedAssetFrames())
        {
            // test all actual asset element relations of this document for
            // object frame placements
            for (ChildAssetElementRel elemRel : assetRef.struct().getChildAssetElementRelIter(AssetTyping.AssetRelType.ACTUAL))
            {
                Collection<LayoutElementBox> boxes = document.getBoxesByElementRel(elemRel);

                for (LayoutElementBox box : boxes)
                {
                    if (boxesToCheckOpt != null && !boxesToCheckOpt.contains(box))
                    {
                        // not interested in this box here
                        continue;
                    }
                    if (mustConvertBox(box, elemRel))
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Check if the given asset contains nested placements or data links that need to be
     * converted to VirtualFS.
     */
    private boolean mustConvertInsideCheckedOutAsset() throws Exception
    {
        // Text documents are never converted inside a checked-out asset.
        if (document.isTextDocument())
        {
            return false;
        }
        if (!assetRef.struct().getChildAssetElementRelIter(AssetTyping.AssetRelType.ACTUAL).exists())
        {
            return false;
        }

        // check if there are data links we must convert
        for (DataLink dataLink : document.getDataLinks())
        {
            // convert any uri not in VirtualFS for assets belonging to us
            if (mustConvertDataLink(dataLink) && dataLinkBelongsTo(dataLink, assetRef, null))
            {
                return true;
            }
        }

        // get the object frames that belong to assetRef
        List<LayoutElementBox> rootBoxes = new ArrayList<LayoutElementBox>();
        document.getBoxesOfPlacedChild(rootBoxes, parentAssetRefOpt, assetRef);
        List<LayoutElementBox> childFrames = new ArrayList<LayoutElementBox>();
        LayoutDocument.findSubFrames(rootBoxes, childFrames);

        if (childFrames.isEmpty())
        {
            return false;
        }

        for (LayoutElementBox frame : childFrames)
        {
            // The relation is looked up from the frame's slug with index 0.
            ChildAssetElementRel elemRel = LayoutUtil.getActualChildElementRel(assetRef, frame.getSlug(), 0);
            if (mustConvertBox(frame, elemRel))
            {
                return true;
            }
        }

        return false;
    }

    
    /**
     * Test if this is a legacy URI that must be converted to VirtualFS or not.
     * @return true if the legacy URI must be converted to VirtualFS.
     */
    private static boolean mustConvertDataLink(DataLink dataLink)
    {
        // Only placed asset links that are not already VFS paths, not local folder paths of the
        // current database and not story links need converting.
        return dataLink.isPlacedAsset() && !dataLink.isVirtualFileSystemPath()
                && !dataLink.isLocalFolderPath(ApplicationSession.getSession().getDatabaseName())
                && !dataLink.isStoryLink();
    }

    private static boolean mustConvertBox(LayoutElementBox box, ChildAssetElementRel elemRel)
    {
        if (!box.isFrame())
        {
            return false;
        }
        if (box.hasStoryLinkContent())
        {
            return false;
        }
        // The old office transformation check must stay before the general transformation check;
        // otherwise those relations would be reported as needing conversion.
        if (AssetTransformationUtil.isOldOfficeTransformation((AssetElementRel) elemRel))
        {
            return false;
        }
        if (AssetTransformationUtil.isTransformation((AssetElementRel) elemRel))
        {
            return true;
        }

        if (box.isArticleFrame() && box.getDocument().getLayoutApplication().isPlacedFrameAsset(elemRel))
        {
            // placed frame assets in article frames are not converted
            return false;
        }

        if (elemRel.isPlacedAttributesOnly())
        {
            // updating attributes, don't check if it is frame asset or not
            return false;
        }
        if (elemRel.getChildStorageKey() != null && "text/xml".equals(elemRel.getChildStorageMimetype()) && (box.canPlaceContent() || box.canPlaceAttributes()))
        {
            // XML storages placed as content or attributes are not converted
            return false;
        }

        // Any frame that none of the exclusions above matched is converted.
        return true;
    }
}
