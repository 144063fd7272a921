/*
 * Swaps the pictures placed in a layout document between each child asset's "opi" storage item and
 * its "master" (hires) storage item. Command state 3 reads the options, opens the document and
 * calls exchangeOpi, which checks each child asset's actual element relations and re-places the
 * chosen storage item into every matching target. State 6 saves and reports the document and shows
 * a dialog based on the replaced count. State 7 rolls back open documents. The replaced count and
 * the useOPI flag are kept in fields between state 3 and state 6, and the commit reads them.
 */
package com.evtator.client.javaclient.layout.assetactions;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutAssetAction;
import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.LayoutUtil;
import com.evtator.client.javaclient.layout.docmodel.DataLink;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.javaclient.layout.docmodel.PlaceTarget;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.asset.placement.AssetPlacementUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.transformation.AssetTransformationUtil;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.util.Check;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Replace OPI/hires pictures asset action implementation.
 * 
 */
public class ExchangeOpi extends LayoutAssetAction {

    protected boolean readonly;

    /**
     * Running total of re-placed targets, added to by assetExchangeOpiPrepare and read by
     * assetExchangeOpiCommit to choose its dialog; it starts at zero, which selects the "no
     * pictures" warning.
     */
    private int nReplacedPictures = 0;

    /**
     * True selects the "opi" storage items as replacements and false selects "master"; set from
     * option 8 in state 3 and read again in the commit to choose the warning text.
     */
    private boolean useOPI;

    /**
     * Constructor.
     * @param session session
     * @param layoutApplication layout application
     * @param assetApplication asset application
     */
    public ExchangeOpi(ApplicationSession session, LayoutApplication layoutApplication, AssetApplication assetApplication, AssetRef assetRef, int commandId, HistoryLogFunction updateFunction) {
        super(session, layoutApplication, assetApplication, assetRef, commandId, updateFunction);
    }

    @Override
    protected void executeLayoutAction(int cmdState) throws Exception {
        // Only states 3, 6 and 7 do work; any other state falls through without action.
        switch (cmdState) {
            case 3:
                {
                    // Option 3 may be null; assetExchangeOpiPrepare then opens the action's own
                    // asset instead.
                    AssetRef documentAssetRef = getOptionAssetRef(3);
                    AssetRef[] childAssetRefs = getOptionAssetRefs(1);
                    if (childAssetRefs == null || childAssetRefs.length == 0) {
                        throw new IllegalStateException("option childAssetRefs not set");
                    }
                    useOPI = getOptionBoolean(8);
                    setProgressToLayoutExecute();
                    // Stored in the layoutDocument field so that state 6 can commit the same
                    // document.
                    layoutDocument = assetExchangeOpiPrepare(documentAssetRef, assetRef, childAssetRefs, useOPI);
                    assetRef.getAsset().setAssetManagerCmd("update");
                }
                break;
            case 6:
                setProgressToLayoutExecute();
                // The commit returns early if state 3 never produced a document.
                assetExchangeOpiCommit(layoutDocument);
                assetManager.writeLocalInfoFile(assetRef);
                break;
            case 7:
                // if an error happened during executeLayoutAction rollback open documents
                getLayoutApplication().rollbackDocuments();
                break;
        }

    }

    /**
     * Opens a document (saving it first if it was already open), replaces the OPI/hires pictures, reports the
     * document and syncs the element relations from the placements.
     */
    protected LayoutDocument assetExchangeOpiPrepare(AssetRef documentAssetRef, AssetRef parentAssetRef, AssetRef[] childAssetRefs, boolean useOPI) throws Exception, UserCancelledException {
        online();
        LayoutApplication.OpenDocumentResult openResult = null;
        // With no separate document asset, the parent asset's own document is opened.
        if (documentAssetRef == null) {
            openResult = openDocument(null, parentAssetRef);
        } else {
            openResult = openDocument(null, documentAssetRef);
        }
        PageBasedDocument document = PageBasedDocument.cast(openResult.document);
        // The second argument to saveDocumentForRestore records which case applied: 1 for a
        // document that was already open and has just been saved, 0 for a freshly opened one.
        if (openResult.wasOpen) {
            // document must be saved if it was open
            saveDocument(document, null, true, false);
            saveDocumentForRestore(document, 1);
        } else {
            saveDocumentForRestore(document, 0);
        }

        Progress progress = getProgress();
        int replacedPictures = exchangeOpi(documentAssetRef, parentAssetRef, childAssetRefs, useOPI, document, logger, progress, layoutApplication);
        // Added rather than assigned, so the field keeps the total across every prepare call on
        // this action.
        nReplacedPictures += replacedPictures;

        return document;
    }

    /**
     * Returns how many targets were re-placed. For each child asset, a first pass decides whether
     * any element relation needs a new storage. Only then is the update flag reset and each
     * qualifying relation's targets re-placed. After all children are done, the document is
     * reported and the element relations are synced from the placements. Being static, it depends
     * only on its arguments, so callers outside this action can use it.
     */
    public static int exchangeOpi(AssetRef documentAssetRef, AssetRef parentAssetRef, AssetRef[] childAssetRefs, boolean useOPI, PageBasedDocument document, Logger logger, Progress progress, LayoutApplication layoutApplication)
            throws UserCancelledException, Exception {
        logger.info("exchangeOpiPrepare [documentAsset=" + documentAssetRef + ", parentAsset=" + parentAssetRef + ", childAssets=" + Arrays.toString(childAssetRefs) + ", useOPI=" + useOPI + "] - start");
        int nReplacedPictures = 0;

        if (useOPI) {
            progress.progressLog("layout-application-replace-raw-pictures");
        } else {
            progress.progressLog("layout-application-replace-opi-pictures");
        }
        // iterate child asset refs
        for (AssetRef childAssetRef : childAssetRefs) {
            Asset childAsset = childAssetRef.getAsset();

            // do checks
            int contentVersion = childAsset.getContentVersion();
            ChildAssetRel actualChildRel = parentAssetRef.getAsset().struct().getChildAssetRelEx(childAssetRef.getAsset(), AssetTyping.AssetRelType.ACTUAL);
            // For example, a relation holding child version 4 against content version 5 counts as
            // a content update. replaceStorage then falls back to the old storage item when no
            // opi/master item exists.
            boolean isContentUpdate = actualChildRel.isForceUpdateContent() || (actualChildRel.getChildVersion() < contentVersion);
            DataObjectIterable<ChildAssetElementRel> childElementRels = actualChildRel.getAssetElementRelIter();
            if (childElementRels.exists()) { // skip child relations without element relations
                boolean mustReplace = false;
                // This pass only decides whether anything needs replacing, and it stops at the
                // first relation that does.
                for (ChildAssetElementRel childElementRel : childElementRels) {
                    if (mustReplaceStorage(useOPI, document, childAssetRef, childElementRel)) {
                        mustReplace = true;
                        break;
                    }
                }

                if (mustReplace) {

                    // reset has_update_content before replacing
                    if (isContentUpdate) {
                        // Done once per child relation, before any placement, using the child's
                        // current content version.
                        actualChildRel.resetHasUpdateContent(contentVersion);
                    }

                    for (ChildAssetElementRel childElementRel : childElementRels) {
                        // Checked again per relation because only some of a child's element
                        // relations may point at a storage item that differs from the target.
                        if (!mustReplaceStorage(useOPI, document, childAssetRef, childElementRel)) {
                            continue;
                        }

                        // collect targets
                        Set<PlaceTarget> targets = new HashSet<PlaceTarget>();
                        if (layoutApplication.isVFSMode()) {
                            // get data links
                            for (DataLink dataLink : document.getDataLinksByElementRel(childElementRel)) {
                                targets.add(dataLink);
                            }
                        } else {
                            // get picture boxes
                            for (LayoutElementBox box : document.getBoxesByElementRel(childElementRel)) {
                                // Only boxes with content type "pict" are re-placed; other boxes
                                // linked to the same relation are left alone.
                                if (box.getContentType().equals("pict")) {
                                    targets.add(box);
                                }
                            }
                        }

                        for (PlaceTarget target : targets) {
                            if (replaceStorage(parentAssetRef, useOPI, isContentUpdate, document, childAssetRef, contentVersion, childElementRel, target, logger, progress, layoutApplication)) {
                                // Counts per target, so one element relation placed in three
                                // picture boxes adds 3.
                                nReplacedPictures++;
                            }
                        }
                    }
                }
            }
        }

        // check and get new asset element struct after exchange is done
        LayoutMessage.ReportOptions options = new LayoutMessage.ReportOptions();
        // Runs once, after every child has been processed.
        layoutApplication.reportDocument(document, options);
        // sync element relations from the placements
        layoutApplication.getDocumentValidator().syncElementRelsFromPlacements(document, parentAssetRef);

        logger.info("exchangeOpiPrepare [documentAsset=" + documentAssetRef + ", " + document + "] - finished");
        return nReplacedPictures;
    }

    /**
     * True only when the relation has a storage key and mimetype, is not a transformation, is not
     * a text mimetype, and the child asset has the wanted "opi" or "master" item at the same
     * element index with a different sid. Example: current master sid 12 and opi sid 15 at that
     * index with useOPI true gives true. If no opi item exists, it gives false.
     */
    private static boolean mustReplaceStorage(boolean useOPI, PageBasedDocument document, AssetRef childAssetRef, ChildAssetElementRel childElementRel) {
        if ((childElementRel.getChildStorageKey() != null) && (childElementRel.getChildStorageMimetype() != null)) {
            if (!AssetTransformationUtil.isTransformation((AssetElementRel) childElementRel) && childElementRel.getChildStorageKey() != null && !document.getLayoutApplication().isTextMimetype(childElementRel.getChildStorageMimetype())) {
                Asset childAsset = childAssetRef.getAsset();
                StorageItem oldStorage = getStorage(childAsset, childElementRel);
                StorageItem newStorage = childAsset.struct().getStorageItem(useOPI ? "opi" : "master", oldStorage.getElementIdx());
                if (newStorage != null && newStorage.getSid() != oldStorage.getSid()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Places the selected storage item into one target and returns false only when no replacement
     * item exists outside a content update. When the storage item actually changed, it rewrites
     * the relation's storage attributes and aligns the child versions.
     */
    private static boolean replaceStorage(AssetRef parentAssetRef, boolean useOPI, boolean isContentUpdate, PageBasedDocument document, AssetRef childAssetRef, int contentVersion, ChildAssetElementRel childElementRel, PlaceTarget placeTarget,
                                          Logger logger, Progress progress, LayoutApplication layoutApplication) throws UserCancelledException, Exception {
        Asset childAsset = childAssetRef.getAsset();
        StorageItem oldStorage = getStorage(childAsset, childElementRel);
        StorageItem newStorage;
        if (useOPI) {
            newStorage = childAsset.struct().getStorageItem("opi", oldStorage.getElementIdx());
        } else {
            newStorage = childAsset.struct().getStorageItem("master", oldStorage.getElementIdx());
        }
        // In a content update a missing opi/master item is not an error: the old item is placed
        // again so the content is refreshed.
        if (isContentUpdate) {
            // use old storage item for placing and updating if there is no other hires/opi storage
            // but update actual rel
            if (newStorage == null) {
                newStorage = oldStorage;
            }
        } else {
            // must exist for replacing
            if (newStorage == null) {
                return false;
            }
        }

        String debugString = ", parentAsset=" + parentAssetRef + ", childAsset=" + childAssetRef;
        if (placeTarget instanceof LayoutElementBox) {
            debugString = "box=" + ((LayoutElementBox) placeTarget).getUid() + debugString;
        } else if (placeTarget instanceof DataLink) {
            debugString = "dataLink=" + ((DataLink) placeTarget).getUri() + debugString;
        }

        if (useOPI) {
            debugString = "replace hires picture with OPI: " + debugString;
        } else {
            debugString = "replace OPI picture with hires: " + debugString;
        }
        logger.info(debugString);
        String imageName = childAssetRef.getAsset().getName();
        if (useOPI) {
            progress.progressLog("layout-application-replace-raw-picture", imageName);
        } else {
            progress.progressLog("layout-application-replace-opi-picture", imageName);
        }

        // The placement uses the element that owns the new storage item, not the element of the
        // old one.
        AssetPlacement newPlacement = AssetPlacementUtil.createAssetPlacement(childAssetRef, newStorage.getElementEx(), newStorage);
        LayoutApplication.PlacementInfo pi = new LayoutApplication.PlacementInfo(newPlacement, placeTarget);
        // Linking the existing actual relation keeps the placement on that relation, and
        // deleteContent false leaves the target's current content untouched.
        pi.actualAssetElementRel = childElementRel;
        pi.deleteContent = false;

        // In VFS mode the targets are data links, so box locks are copied only in box mode, where
        // the target is a LayoutElementBox.
        if (!layoutApplication.isVFSMode()) {
            LayoutElementBox assetBox = placeTarget.saveCast(LayoutElementBox.class);
            LayoutApplication.BoxLocking locking = new LayoutApplication.BoxLocking();
            // use the lockings of the old box for the new placement
            locking.geometryLock = assetBox.getGeometryLock();
            locking.deleteLock = assetBox.getDeleteLock();
            locking.contentLock = assetBox.getContentLock();
            locking.childLock = assetBox.getContentLock();
            pi.setLocking(locking);
        }

        // Passes a single-element set, so each call places exactly one target.
        layoutApplication.placeAssetContents(document, parentAssetRef, Collections.singleton(pi));

        // Skipped when the fallback re-placed the same storage item, because the relation already
        // describes it.
        if (newStorage.getSid() != oldStorage.getSid()) {
            // update asset element ref and other children
            childElementRel.setIsManualPlacement(AssetUtil.isAutoVariant(parentAssetRef.getAsset()));
            childElementRel.setStorageAttributes(newStorage, false);
            childElementRel.setChildVersion(contentVersion); // must be set after update storage attributes
            ChildAssetRel childRel = childElementRel.getAssetRelEx();
            List<ChildAssetElementRel> childAssetElementRels = childRel.getAssetElementRelIter().toList();
            // The versions are raised to their maximum, with 1 as the floor. For example, element
            // versions 3, 5 and 4 all become 5, and so does the child relation.
            int maxChildVersion = 1;
            for (ChildAssetElementRel elementRel : childAssetElementRels) {
                maxChildVersion = Math.max(maxChildVersion, elementRel.getChildVersion());
            }
            for (ChildAssetElementRel elemRel : childAssetElementRels) {
                elemRel.setChildVersion(maxChildVersion);
            }
            childRel.setChildVersion(maxChildVersion);
        }

        return true;
    }

    /**
     * Returns old storage item. If this is not found the storage item will be returned with missing mimetype.
     * 
     * @param asset asset
     * @param actualChildElementRel actual child element relation
     * @return storage item
     */
    private static StorageItem getStorage(Asset asset, ChildAssetElementRel actualChildElementRel) {
        StorageItem storage = asset.struct().getStorageItem(actualChildElementRel.getChildStorageKey(), actualChildElementRel.getChildIdx(), actualChildElementRel.getChildStorageMimetype());
        // Falls back from a key+index+mimetype lookup to key+index, then to key only, so an item
        // whose mimetype no longer matches is still found.
        if (storage == null) {
            storage = asset.struct().getStorageItem(actualChildElementRel.getChildStorageKey(), actualChildElementRel.getChildIdx());
        }
        if (storage == null) {
            storage = asset.struct().getStorageItem(actualChildElementRel.getChildStorageKey());
        }
        Check.notNull(storage, "storage item not found for actual childElementRel", asset, actualChildElementRel);
        return storage;
    }

    /**
     * Saves the document, reports its selection and shows how many pictures were replaced.
     */
    protected void assetExchangeOpiCommit(LayoutDocument document) throws LayoutException, UserCancelledException {
        logger.info("exchangeOpiCommit [" + document + "] - start");

        if (document == null) {
            // nothing to report
            return;
        }

        LayoutMessage message = createMessage();
        // The save and the selection report travel in one message. The key returned by the report
        // command later locates its result in the output XML.
        message.appendCmdSave(document, null, false);

        String key = message.appendCmdReportSelection(document.getUid()).getDocumentKey();

        executeMessage(message);
        setCurrentDocumentSelection(message.getOutputXml(), key);

        LayoutApplication layoutApplication = getLayoutApplication();
        // Zero shows a warning that depends on the mode, one shows the singular info text, and any
        // larger count, such as 4, is passed into the plural text.
        if (nReplacedPictures == 0) {
            if (useOPI) {
                LayoutUtil.showWarningDialog(layoutApplication, "layout-application-no-raw-pictures");
            } else {
                LayoutUtil.showWarningDialog(layoutApplication, "layout-application-no-opi-pictures");
            }
        } else if (nReplacedPictures == 1) {
            LayoutUtil.showInfoDialog(layoutApplication, "layout-application-picture-replaced");
        } else {
            LayoutUtil.showInfoDialog(layoutApplication, "layout-application-pictures-replaced", String.valueOf(nReplacedPictures));
        }

        logger.info("exchangeOpiCommit [" + document + "] - finished (" + nReplacedPictures + " replaced)");
    }

}
