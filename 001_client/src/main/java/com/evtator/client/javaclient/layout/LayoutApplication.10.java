package com.evtator.client.javaclient.layout;
import com.evtator.client.javaclient.layout.docmodel.DataLink;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElement;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementText;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.javaclient.layout.docmodel.PlaceTarget;
import com.evtator.client.javaclient.layout.indesign.PluginInstallInfo;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferencesListener;
import com.evtator.client.support.asset.control.AssetMetadataMappingAction;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.ParallelFileUpload;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.asset.placement.AssetPlacementFile;
import com.evtator.client.support.asset.placement.AssetPlacementUtil;
import com.evtator.client.support.exception.MessageException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.importexport.ImportPreferences;
import com.evtator.client.support.layout.LayoutPreferences;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.layout.PlacementRule;
import com.evtator.client.support.misc.ListSet;
import com.evtator.client.support.util.VersionNumber;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.dialogs.SelectAssetPlacementDialog;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class LayoutApplication implements UserPreferencesListener, LayoutPreferences {

    private static final Logger logger = Logger.getLogger(LayoutApplication.class.getName());

    protected final ApplicationSession appSession;

    /**
     * The client preference settings.
     * Starts as an empty dummy element.
     */
    protected AXml prefXml = AXml.createElement("dummy");

    /**
     * Places all assets (pictures and document links) linked to/in the specified asset.
     *
     * @param assetRef The asset for which the contents should be placed in this document.
     * @param placeTargets A map of target boxes/links to asset contents.
     * @param showDialog Specifies whether a dialog is shown to select the pictures to be placed.
     * @return <code>true</code> if some pictures/documents could be placed successfully;
     * <code>false</code> if the placement was completely aborted (no selection, no pictures/documents available for placement).
     * @throws LayoutException Something goes wrong
     */
    public boolean placeAdditionalPictures(AssetTransaction assetTransaction, AssetRef assetRef, PageBasedDocument document, Map<PlaceTarget, AssetPlacement> placeTargets, ImportPreferences importPrefs, boolean showDialog) throws UserCancelledException, LayoutException {
        try {
            if (placeTargets.isEmpty()) {
                return false;
            }

            if (showDialog) {
                Window parent = getOwnerWindowComponent();
                String title = appSession.getLocalizedString("import-select-picture-dialog-title");

                List<AssetPlacement> assetPlacements = new ListSet<AssetPlacement>(placeTargets.size());
                assetPlacements.addAll(placeTargets.values());
                if (assetPlacements.size() > 1) {
                    Collections.sort(assetPlacements, AssetPlacementUtil.createComparatorByAssetName());
                }

                String message;
                if (assetPlacements.size() == 1) {
                    message = appSession.getLocalizedString("import-select-picture-dialog-message-single", assetRef.getAsset().getName());
                } else {
                    message = appSession.getLocalizedString("import-select-picture-dialog-message-multiple", assetRef.getAsset().getName(), assetPlacements.size());
                }

                // The progress display is hidden while the modal dialog is open and shown again
                // afterwards. On cancel it stays hidden, because the exception leaves the method
                // at once.
                getProgress().hide();
                List<AssetPlacement> result = SelectAssetPlacementDialog.showDialog(appSession, parent, title, message, assetPlacements);
                // A null result means the dialog was cancelled. An empty list means nothing was
                // chosen, so the method returns false and places nothing.
                if (result == null) {
                    throw new UserCancelledException();
                }
                getProgress().show(0);
                if (result.isEmpty()) {
                    return false;
                }

                Map<PlaceTarget, AssetPlacement> orgPlaceTargets = placeTargets;

                // Keep only the targets whose placements were selected in the dialog.
                placeTargets = new HashMap<PlaceTarget, AssetPlacement>(placeTargets.size());
                for (Map.Entry<PlaceTarget, AssetPlacement> entry : orgPlaceTargets.entrySet()) {
                    for (AssetPlacement placement : result) {
                        // Placements are matched by identity, not equals, so only the very objects
                        // handed to the dialog are kept. If one placement is shared by several
                        // targets, all of those targets survive the filter.
                        if (entry.getValue() == placement) {
                            placeTargets.put(entry.getKey(), entry.getValue());
                            break;
                        }
                    }
                }
            }

            if (logger.isLoggable(Level.INFO)) {
                logger.info("place additional pictures in asset " + assetRef + ": " + placeTargets.values());
            }

            List<AssetRef> newAssetRefs = new LinkedList<AssetRef>();
            for (AssetPlacement placement : placeTargets.values()) {
                AssetRef imageAssetRef = placement.getAssetRef();
                // An id of zero or less marks an asset not yet stored on the server. Each such
                // asset is uploaded once, even when several targets place it.
                if (imageAssetRef.getAsset().getId() <= 0) {
                    if (!AssetUtil.containsSameAssetRef(newAssetRefs, imageAssetRef))
                        newAssetRefs.add(imageAssetRef);
                }
            }

            if (!newAssetRefs.isEmpty()) {
                logger.info("checkin new picture assets: " + newAssetRefs);
                // Files are uploaded before the metadata mapping and the server step, so that both
                // of these work on assets whose content is already on the server.
                ParallelFileUpload.copyFilesToServer(assetTransaction, newAssetRefs, getCurrentActionEx().getProgressListener());
                AssetRef[] newAssets = newAssetRefs.toArray(new AssetRef[newAssetRefs.size()]);

                // run assetmetadata mapping
                try {
                    // A failed metadata mapping is not fatal. It is logged, and the action's
                    // exception state is cleared so that the check-in below still runs.
                    AssetMetadataMappingAction.doAssetMetadataMapping(newAssets, "check-in-new");
                } catch (Throwable e) {
                    logger.log(Level.WARNING, "Cannot extract and map metadata of asset " + assetRef, e);
                    // ignore exception (if any) and clear error state
                    getCurrentActionEx().clearExceptionState();
                }

                for (AssetRef newAssetRef : newAssetRefs) {
                    // This command must be set on every new asset before the server step, which
                    // then checks them in.
                    newAssetRef.getAsset().setAssetManagerCmd("checkin-new");
                }

                if (showDialog) {
                    // This dialog may cancel with UserCancelledException before anything is sent
                    // to the server. It can also rewrite the new assets from the edited XML.
                    showCheckinNewDialog(newAssets);
                }
                assetTransaction.executeServerStep(newAssetRefs);
            }

            boolean placedSomething;
            if (isVFSMode()) {
                placedSomething = placeAdditionalPicturesVFS(assetTransaction, assetRef, document, placeTargets, importPrefs, showDialog);
            } else {
                placedSomething = placeAdditionalPicturesNoVFS(assetTransaction, assetRef, document, placeTargets, importPrefs, showDialog);
            }

            // Mark child assetrels as manual placements, when manual/auto variant.
            if (placedSomething) {
                // The variable is named for manual placement but holds the auto variant test.
                // Relations are marked only for auto variants, and then only relations that are
                // new in this transaction and point to an asset checked in just above.
                boolean isManualPlacement = AssetUtil.isAutoVariant(assetRef.getAsset());
                if (isManualPlacement) {
                    for (ChildAssetElementRel childElemRel : assetRef.struct().getChildAssetElementRelIter(AssetTyping.AssetRelType.ACTUAL)) {
                        if (childElemRel.isNew() && AssetUtil.findById(newAssetRefs, childElemRel.getChildAsset()) != null) {
                            childElemRel.setIsManualPlacement(isManualPlacement);
                        }
                    }
                }
            }

            return placedSomething;

        } catch (UserCancelledException e) {
            throw e;
        }  catch (LayoutException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new LayoutException(e);
        }

    }


    private boolean placeAdditionalPicturesVFS(AssetTransaction assetTransaction, AssetRef assetRef, PageBasedDocument document, Map<PlaceTarget, AssetPlacement> placeTargets, ImportPreferences importPrefs, boolean showDialog) throws UserCancelledException, Throwable {
        Check.notNull(importPrefs, "ImportPreferences are null");

        for (PlaceTarget pt : placeTargets.keySet()) {
            // The VFS path only handles data links; a box target fails this check before any work
            // is done.
            Check.isTrue(pt instanceof DataLink, "placeAdditionalPicturesVFS must only be called with DataLinks, not with boxes");
        }

        List<PlacementInfo> placementInfos = new ArrayList<PlacementInfo>(10);
        int count = 0;
        final int total = placeTargets.size();
        boolean haveRealImport = false;

        Progress progress = Action.getCurrentThreadAction().getProgressListener();
        progress = progress.createChildProgress("layout-application-progress-place-files", 0, total);

        try {
            Iterator<Map.Entry<PlaceTarget, AssetPlacement>> iter = placeTargets.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<PlaceTarget, AssetPlacement> entry = iter.next();
                PlaceTarget target = entry.getKey();
                AssetPlacement placement = entry.getValue();
                AssetRef placedAssetRef = placement.getAssetRef();

                StorageItem storage = placement.getStorage();

                // placed assetrefs are always needed to generate an element relation
                assetRef.struct().createOrGetChildAssetRel(placedAssetRef.getAsset(), AssetTyping.AssetRelType.ACTUAL);
                boolean isNewAsset = true;
                if (placement instanceof AssetPlacementFile && ((AssetPlacementFile)placement).getIdentifiedBy() > 0) {
                    isNewAsset = false;
                }

                switch (importPrefs.getOPIReplaceMode()) {
                case LOW_RES:
                    // In low-res mode the placement itself is rebuilt on the "opi" storage of the
                    // same element index. In high-res mode only the local storage variable is
                    // switched to "master" and the placement is left unchanged. When no matching
                    // storage exists, the original is kept.
                    if (!"opi".equals(storage.getKey())) {
                        StorageItem newStorage = placedAssetRef.getAsset().struct().getStorageItem("opi", storage.getElementIdx());
                        if (newStorage != null) {
                            placement = AssetPlacementUtil.createAssetPlacement(placedAssetRef, newStorage.getElementEx(), newStorage);
                        }
                    }
                    break;
                case HIGH_RES:
                    if ("opi".equals(storage.getKey())) {
                        StorageItem newStorage = placedAssetRef.getAsset().struct().getStorageItem("master", storage.getElementIdx());
                        if (newStorage != null) {
                            storage = newStorage;
                        }
                    }
                    break;
                }

                // A storage that is deleted or has lost its element cannot be placed, so the
                // placement is rebound to the asset ref and its storage is read again.
                if (storage.isDeleted() || storage.getElement() == null) {
                    placement.replaceAssetRef(placedAssetRef);
                    storage = placement.getStorage();
                }

                PlacementInfo pi = createPlacementInfoVFS(placement, target, isNewAsset); 
                placementInfos.add(pi);

                count++;
                // Once any placement in the batch needs a real import, the whole batch counts as a
                // real import.
                haveRealImport |= !pi.updateDataLinkWithoutReload;

                // Batches with a real import are sent every 10 placements,
                // batches of pure data link updates every 100.
                int limit = haveRealImport ? 10 : 100;

                // A batch is flushed when its size reaches the limit or when the last entry is
                // processed, so the tail batch is always sent. Because the limit switches from 100
                // to 10 once a real import joins, a batch that already holds more than 10 entries
                // is flushed at the next multiple of 10 instead; for example, 37 pure updates
                // followed by a real import are sent when the batch reaches 40.
                if ((placementInfos.size() % limit != 0) && iter.hasNext()) {
                    continue;
                }

                progress.progressLog("layout-application-progress-place-files", count, total);
                progress.progress((float)count/total);
                // Integer.MAX_VALUE is passed as the limit, which leaves batch size control to the
                // loop above.
                placeAssetContents(document, assetRef, placementInfos, Integer.MAX_VALUE, false);
                placementInfos.clear();
                // The flag is reset with the batch, so each batch picks its limit only from its
                // own placements.
                haveRealImport = false;

                checkCancelled();
            }

            reportDocument(document, new LayoutMessage.ReportOptions());

        } finally {
            progress.progressEnd();
        }

        reportDocument(document, new LayoutMessage.ReportOptions());

        Set<AssetRef> placedAssets = new HashSet<AssetRef>();
        for (AssetPlacement pl : placeTargets.values()) {
            placedAssets.add(pl.getAssetRef());
        }
        getDocumentValidator().createElementRelsOfNewPlacements(document, assetRef, placedAssets);

        return true;
    }

    private PlacementInfo createPlacementInfoVFS(AssetPlacement placement, PlaceTarget target, boolean isNewAsset) {
        PlacementInfo pi = new PlacementInfo(placement, target);
        pi.deleteContent = false;
        pi.adjustPicturePlacement = false;
        pi.placementRule = PlacementRule.TOP_LEFT;
        pi.setLocking(getDefaultLockingForBoxWithPlacement());
        pi.isNewAsset = isNewAsset;
        pi.executeScripts = true;
        // Element relations are not created per placement here; they are created once after the
        // loop through createElementRelsOfNewPlacements.
        pi.createElementRelation = false;

        // From server version 2018.1 on, data links of new master assets can be updated
        // without reloading the opened document into the layout application.
        DataLink dataLink = target.saveCast(DataLink.class);
        // Reloading can be skipped only for a new asset placed from "master" into a data link
        // without a text resource link, and only when the server reports 2018.1 or later. If the
        // server version cannot be parsed, the result is null and a reload is kept.
        if (isNewAsset && dataLink != null && !dataLink.hasTextResourceLink() && "master".equals(placement.getStorageKey())) {
            VersionNumber serverVersion = VersionNumber.fromStringNoEx(appSession.getRMIConnection().getServerVersion());

            if (serverVersion != null && serverVersion.isGreaterOrEqual(2018, 1, 0)) {
                pi.updateDataLinkWithoutReload = true;
            }
        }

        return pi;
    }


    private boolean placeAdditionalPicturesNoVFS(AssetTransaction assetTransaction, AssetRef assetRef, PageBasedDocument document, Map<PlaceTarget, AssetPlacement> placeTargets, ImportPreferences importPrefs, boolean showDialog) throws UserCancelledException, Throwable {
        Check.notNull(importPrefs, "ImportPreferences are null");

        // Data link targets are replaced by the boxes of this asset before the loop, so total
        // counts the resolved targets.
        placeTargets = resolvePlaceTargets(assetRef, placeTargets);

        List<PlacementInfo> placementInfos = new ArrayList<PlacementInfo>(10);
        int count = 0;
        final int total = placeTargets.size();

        Progress progress = Action.getCurrentThreadAction().getProgressListener();
        progress = progress.createChildProgress("layout-application-progress-place-files", 0, total);

        try {
            Iterator<Map.Entry<PlaceTarget, AssetPlacement>> iter = placeTargets.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<PlaceTarget, AssetPlacement> entry = iter.next();
                PlaceTarget target = entry.getKey();
                AssetPlacement placement = entry.getValue();
                AssetRef imageAssetRef = placement.getAssetRef();
                StorageItem storage = placement.getStorage();

                boolean isNewAsset = true;
                if (placement instanceof AssetPlacementFile && ((AssetPlacementFile)placement).getIdentifiedBy() > 0) {
                    isNewAsset = false;
                }

                // Choose the storage according to the OPI replace preference.
                switch (importPrefs.getOPIReplaceMode()) {
                case LOW_RES:
                    if (!"opi".equals(storage.getKey())) {
                        StorageItem newStorage = imageAssetRef.getAsset().struct().getStorageItem("opi", storage.getElementIdx());
                        if (newStorage != null) {
                            placement = AssetPlacementUtil.createAssetPlacement(imageAssetRef, newStorage.getElementEx(), newStorage);
                        }
                    }
                    break;
                case HIGH_RES:
                    if ("opi".equals(storage.getKey())) {
                        StorageItem newStorage = imageAssetRef.getAsset().struct().getStorageItem("master", storage.getElementIdx());
                        if (newStorage != null) {
                            storage = newStorage;
                        }
                    }
                    break;
                }


                StorageItem sourceAssetStorage = placement.getStorage();
                // Video and audio need a reachable server file. If it cannot be fetched, the
                // target is skipped after an error dialog, and count is not increased, so the
                // progress stays below total.
                if (Asset.AssetType.VIDEO.hasMainType(imageAssetRef.getType()) || Asset.AssetType.AUDIO.hasMainType(imageAssetRef.getType())) {
                    try {
                        // try to get a local link if possible
                        getAssetManager().getServerFileEx(sourceAssetStorage);
                        placementInfos.add(createPlacementInfoNoVFS(placement, target, isNewAsset));
                        count++;
                    } catch (Exception e) {
                        Action action = getCurrentAction();
                        if (action == null) {
                            action = Action.getCurrentThreadAction();
                        }
                        if (action != null) {
                            ExceptionDialog.showDialog((AppWindow)action.getOwner(),
                                    new MessageException("error-volume-not-mounted-for-video"), null, logger);
                        }
                    }
                } else {
                    placementInfos.add(createPlacementInfoNoVFS(placement, target, isNewAsset));
                    count++;
                }

                // Unlike the data link path, the batch size here is fixed at 10. A video or audio
                // placement whose file cannot be fetched adds nothing to the batch, so the size
                // may skip past a check. In that case the loop keeps collecting until the batch
                // reaches 10 again or the iterator ends.
                if ((placementInfos.size() != 10) && iter.hasNext()) {
                    continue;
                }
                progress.progressLog("layout-application-progress-place-files", count, total);
                progress.progress((float)count/total);
                placeAssetContents(document, assetRef, placementInfos, false);
                placementInfos.clear();

                checkCancelled();
            }
        } finally {
            progress.progressEnd();
        }

        reportDocument(document, new LayoutMessage.ReportOptions());

        return true;
    }

    /**
     * Returns a new map of place targets and assets based on the given placeTargetsOld.
     * <p>
     * For a link target (data link) the map actually contains all boxes (layout element boxes)
     * that belong to the specified asset,
     * or the original data link in the case
     * that no such boxes are found or one of them is a multi-state object.
     *
     * @return The new map of place targets and assets.
     */
    private Map<PlaceTarget, AssetPlacement> resolvePlaceTargets(AssetRef assetRef, Map<PlaceTarget, AssetPlacement> placeTargetsOld) {

        Map<PlaceTarget, AssetPlacement> placeTargets = new HashMap<PlaceTarget, AssetPlacement>(placeTargetsOld.size());
        for (Iterator<Map.Entry<PlaceTarget, AssetPlacement>> iter = placeTargetsOld.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<PlaceTarget, AssetPlacement> entry = iter.next();
            PlaceTarget target = entry.getKey();
            AssetPlacement placement = entry.getValue();
            if (!(target instanceof DataLink)) {
                placeTargets.put(target, placement);

            } else {
                // Substitute datalink target by all boxes of this link
                // that belong to this asset.
                DataLink dataLink = (DataLink)target;
                boolean foundBox = false;
                boolean foundMSO = false;
                for (LayoutElementBox box : dataLink.getBoxes()) {
                    if (box.belongsTo(assetRef.getAsset())) {
                        if (box.isMultiStateObject()) {
                            // multi-state objects are not used as direct targets
                            foundMSO = true;
                        } else {
                            foundBox = true;
                            placeTargets.put(box, placement);
                        }
                    }
                }

                // The data link itself stays a target when no box of this asset is found, or when
                // any of its boxes is a multi-state object. In that second case the plain boxes
                // found are kept as targets as well.
                if (foundMSO || !foundBox) {
                    placeTargets.put(dataLink, placement);
                }
            }
        }
        return placeTargets;
    }

    private PlacementInfo createPlacementInfoNoVFS(AssetPlacement placement, PlaceTarget target, boolean isNewAsset) {
        PlacementInfo pi = new PlacementInfo(placement, target);
        pi.deleteContent = false;
        pi.adjustPicturePlacement = false;
        pi.placementRule = PlacementRule.TOP_LEFT;
        pi.setLocking(getDefaultLockingForBoxWithPlacement());
        pi.isNewAsset = isNewAsset;
        pi.executeScripts = true;
        pi.createElementRelation = true;
        return pi;
    }


    private void showCheckinNewDialog(AssetRef[] assetRefs) throws UserCancelledException {
        ActionData data = new ActionData();
        data.setAssetRefs(assetRefs);
        data.setXmlEditorDialog("dialog-asset-check-in-new");
        data.setXmlEditorValidating(true);
        boolean modal = ApplicationSession.getSession().getUserPreferencesXml().getBoolean("application@check-in-new-dialog-modal",
                false);
        data.setModalDialog(modal);
        data.setPermissionKey("asset_checkin_new");
        data = getCurrentActionEx().pauseAction(data);
        if (data.isCanceled()) {
            throw new UserCancelledException();
        }

        for (int i = 0; i < data.getAssetRefs().length; i++) {
            AXml newAssetXml = data.getAssetRefs()[i].getAsset().xml();
            // The dialog may return different AssetRef objects. Their XML is deep-copied before
            // the original refs are updated, and the update is done by index, so the returned
            // array must keep the same order and length.
            if (assetRefs[i] != data.getAssetRefs()[i]) {
                newAssetXml = newAssetXml.cloneMutableDeep();
            }
            assetRefs[i].updateFromXml(newAssetXml);
        }
    }

    /**
     * Updates all boxes in the document that are linked to the specified asset
     * by putting the appropriate xml tags into the labels of the boxes.
     *
     * @param document The document in which the boxes should be changed.
     * @param assetRef The asset for which the boxes are linked to.
     * @param updateAssetFromTags If set asset (and asset element) properties will be changed according to the XML tags/properties.
     */
    public void updateXmlStructure(PageBasedDocument document, AssetRef assetRef, boolean updateAssetFromTags) {

        List<LayoutElementBox> boxes = new LinkedList<LayoutElementBox>();
        if (!LayoutSupport.isFrameAsset(assetRef)) {
            document.getAllBoxes(boxes);
            for (Iterator<LayoutElementBox> iter = boxes.iterator(); iter.hasNext();) {
                LayoutElementBox box = iter.next();
                long assetId = box.getSlug().getAssetID();
                // For a non-frame asset, only top-level boxes are kept: those with no parent whose
                // slug has no asset id or this asset's id.
                if (box.getParentUid() == null && (assetId <= 0 || assetId == assetRef.getAsset().getId())) {
                    continue;
                }
                iter.remove();
            }

        } else {
            List<LayoutElement> rootElements = new LinkedList<LayoutElement>();
            document.getRootElementsOfDocument(rootElements, assetRef);
            LayoutUtil.getChildBoxesRecursiveWithoutFrames(rootElements, boxes);
        }

        LayoutUtil.updateXmlPlaceholderTags(boxes, document, assetRef, updateAssetFromTags);
    }


    /**
     * @param assetRef A document asset
     * @return Returns the storage of the document (the current working storage) to be stored on the server again.
     */
    public StorageItem getDocumentStorage(AssetRef assetRef) {
        AssetElement assetElement = assetRef.getAsset().struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
        if (assetElement == null) {
            // A document asset with no actual root element has no storage, so null is returned.
            return null;
        }
        return LayoutUtil.getAssetStorage(assetElement, "master", getMimetypeIDs());
    }


    /**
     * Collects the ids of assets that are put into the plugin request when querying the layout document
     * currently edited.
     *
     * @param document The layout document.
     * @param resultAssetIds Receives the id of the current document, if it has one.
     */
    public void getRootAssetIdsOfLayoutQuery(LayoutDocument document, List<Long> resultAssetIds) {
        if (document != null) {
            long assetId = document.getAssetID();
            if (assetId > 0) {
                resultAssetIds.add(assetId);
            }
        }
    }

    /**
     * Returns information about the installed plugin for the specified process.
     *
   * @param processId An object containing the information about the attached application process
   * @return The plugin install info; <code>null</code> by default.
   */
  public PluginInstallInfo getPluginInstallInfo(LayoutProcessId processId) {
      return null;
  }



  public boolean isCheckPluginsSupported() {
      return prefXml.getBoolean("@check-plugins", true);
  }


  /**
   * Returns a text element for the specified box, that contains the text to which the content of the specified box
   * should be changed (as a text preview). Return <code>null</code> if no such element is available.
   *
   * @return The new content of the box, if defined.
   */
  public LayoutElement getLayoutElementForTextPreview(LayoutElementBox box) {
      LayoutElement contentElement = box.getContentElement();
      if (contentElement != null && contentElement.getType() == LayoutElementText.TYPE) {
          return contentElement;
      }
      return null;
  }


  public boolean isReverseSelectionReport() {
      return false;
  }


  public boolean mustShowContentUpdateWarningOnCheckin(AssetRef assetRef) {
      return LayoutSupport.isLayoutDocumentAsset(assetRef) && prefXml.getAttrBoolean("warning-content-update-on-check-in", false);
  }

  public boolean mustShowGeometryUpdateWarningOnCheckin(AssetRef assetRef) {
      return LayoutSupport.isLayoutDocumentAsset(assetRef) && prefXml.getAttrBoolean("warning-geometry-update-on-check-in", false);
  }


  /**
   * @param processId Information about the application attached to the client
   * @return Returns a required interface version for this command.
   * A null value signals that this command is not supported by this client interface, so it would have been rejected.
   */
  public VersionNumber getRequiredInterfaceVersionForCommand(String commandName, LayoutProcessId processId) {
      return VersionNumber.VER1_0;
  }

  /**
   * Checks if the specified command is supported by the specified client interface.
   *
   * @throws LayoutRTException if the command is not supported
   */
  public void checkInterfaceCommandSupported(String commandName, LayoutProcessId processId) throws LayoutRTException {
      // A negative major interface version lets every command through, with no check of the
      // required version.
      if (processId.getInterfaceVersion().major < 0) {
          // negative interface version number signals "allow all commands"
          return;
      }
      VersionNumber requiredVersion = getRequiredInterfaceVersionForCommand(commandName, processId);
      // A null required version means the command is unsupported for this process, whatever
      // interface version is installed.
      if (requiredVersion == null) {
          throw new LayoutRTException("LayoutAssetApplication.interface-command-not-supported-by-application",
                  "The interface command \"{0}\" is not supported for {1}", commandName, processId.getName());
      }
      if (!processId.getInterfaceVersion().isGreaterOrEqual(requiredVersion)) {
          throw new LayoutRTException("LayoutAssetApplication.interface-command-not-supported",
                  "The command \"{0}\" is not supported by this interface version of {1}: installed {2}, required >= {3}", commandName, processId.getName(), processId.getInterfaceVersion(), requiredVersion);
      }
  }


  public boolean isCheckMissingFontsOnCheckout() {
      return prefXml.getAttrBoolean("warning-missing-fonts-on-check-out", false);
  }

  public boolean canCheckMissingFonts(LayoutProcessId processId) {
      return false;
  }


}
