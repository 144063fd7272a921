/*
 * Abstract asset application for the layout editor that decides from asset permissions whether a
 * document may be opened or checked out, and prepares a document before check-in. The
 * document-based prepareCheckin can warn about overset text in placeholders and about images below
 * a minimal DPI. Each warning pauses the active action with a dialog and throws
 * UserCancelledException if the user cancels. It then syncs target placeholders, target page
 * formats and the content version. The model-based prepareCheckin commits editor changes and
 * save-time InDesign scripts through the transaction's active action, then copies the resulting
 * document XML into the asset ref while keeping its corpus: attributes.
 */
package com.evtator.client.support.layouteditor;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AbstractAssetApplication;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.asset.placement.AssetPlacementUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.layouteditor.actions.CommitChangesAction;
import com.evtator.client.support.layouteditor.actions.DiscardChangesAction;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.client.support.layouteditor.model.LayoutEditorPreferences;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.ResourceAsset;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.model.corpus.resourceassets.ScriptResourceAsset;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.Node;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractLayoutEditorAssetApplication
extends AbstractAssetApplication {

    private static final Logger logger = Logger.getLogger(AbstractLayoutEditorAssetApplication.class.getName());

    /**
     * Identifier returned by getID.
     */
    public static final String APPLICATION_ID = "layout-editor";

    /**
     * Returns true in two cases. The first is holding the readonly permission without the "all"
     * permission and without any of the five content or geometry change permissions. The second is
     * a document that grants no non-owner access but does grant read-only non-owner access. For
     * example, readonly plus frame_boxes_content_change fails the first test, so the result then
     * depends only on the non-owner access test.
     */
    public static boolean hasPermissionReadonlyOnly(AssetRef assetRef) {
        if (AssetPermissionManager.hasAssetPermission("app_layout_editor_readonly", assetRef)) {
            if (!(AssetPermissionManager.hasAssetPermission("app_layout_editor_all", assetRef) ||
                AssetPermissionManager.hasAssetPermission("app_layout_editor_frame_boxes_content_change", assetRef) ||
                AssetPermissionManager.hasAssetPermission("app_layout_editor_frame_boxes_geometry_change", assetRef) ||
                AssetPermissionManager.hasAssetPermission("app_layout_editor_group_boxes_content_change", assetRef) ||
                AssetPermissionManager.hasAssetPermission("app_layout_editor_group_boxes_geometry_change", assetRef) ||
                AssetPermissionManager.hasAssetPermission("app_layout_editor_pageareas_geometry_change", assetRef))) {
                return true;
            }
        }
        // but we might only have read access for this document
        if (!AssetPermissionManager.hasNonOwnerAccess(assetRef.getAsset()) &&
            AssetPermissionManager.hasNonOwnerAccessReadOnly(assetRef.getAsset())){
            return true;
        }
        return false;
    }

    @Override
    public String getID() {
        return AbstractLayoutEditorAssetApplication.APPLICATION_ID;
    }

    @Override
    public boolean isOfflineCheckoutPossible(Asset asset) {
        return false;
    }

    @Override
    public boolean hasPermission(AssetRef assetRef) {
        // one of the permissions has to exist
        return (AssetPermissionManager.hasAssetPermission("app_layout_editor_all", assetRef)
                || AssetPermissionManager.hasAssetPermission("app_layout_editor_readonly", assetRef)
                || AssetPermissionManager.hasAssetPermission("app_layout_editor_frame_boxes_content_change", assetRef)
                || AssetPermissionManager.hasAssetPermission("app_layout_editor_frame_boxes_geometry_change", assetRef)
                || AssetPermissionManager.hasAssetPermission("app_layout_editor_group_boxes_content_change", assetRef)
                || AssetPermissionManager.hasAssetPermission("app_layout_editor_group_boxes_geometry_change", assetRef)
                || AssetPermissionManager.hasAssetPermission("app_layout_editor_pageareas_geometry_change", assetRef));
    }

    @Override
    public boolean hasPermissionCheckout(AssetRef assetRef, boolean checkoutReadonly) {
        // A read-only checkout is always handed to the superclass. A writable checkout is refused
        // for users limited to read-only and handed to the superclass for everyone else.
        if (checkoutReadonly || !hasPermissionReadonlyOnly(assetRef)) {
            return super.hasPermissionCheckout(assetRef, checkoutReadonly);
        } else {
            return false;
        }
    }

    /**
     * Both warning checks run before any modification below, so a cancel in either dialog aborts
     * check-in while the placeholders, page formats and content version are still untouched.
     */
    public void prepareCheckin(AssetAction assetAction, AssetRef documentAssetRef, LayoutEditorPreferences prefs) throws Exception {
        if (prefs.isCheckOversetOnCheckin()) {
            checkOverset(assetAction, documentAssetRef);
        }

        if (prefs.isCheckMinimalDPIOnCheckin()) {
            new MinDPIChecker().check(assetAction, documentAssetRef);
        }

        // The preference selects the SYNC or DELETE option that is passed to
        // syncTargetPlaceholderElementsFromActualElements.
        LayoutSupport.TargetPlaceholderOption option;
        if (prefs.isCreateTargetPlaceholderElements(documentAssetRef)) {
            option = LayoutSupport.TargetPlaceholderOption.SYNC;
        } else {
            option = LayoutSupport.TargetPlaceholderOption.DELETE;
        }
        LayoutSupport.syncTargetPlaceholderElementsFromActualElements(documentAssetRef, option);

        List<AssetElement> targetPageElements = documentAssetRef.getAsset().struct().getTargetChildSequenceIter().toList();
        if (targetPageElements.size() > 0) {
            // synchronize target page format ref to actual page one
            List<AssetElement> actualPageElements = documentAssetRef.getAsset().struct().getActualChildSequenceIter().toList();
            // Pages are paired by index up to the shorter list. For example, with 3 actual and 5
            // target pages, only the first 3 target pages are updated and pages 4 and 5 keep their
            // format. An actual page with a null format leaves its target page unchanged.
            int n = Math.min(actualPageElements.size(), targetPageElements.size());
            for (int i = 0; i < n; i++) {
                AssetElement targetElement = targetPageElements.get(i);
                AssetElement actualElement = actualPageElements.get(i);
                String actualFormatId = actualElement.getAssetFormat();
                if (actualFormatId != null) {
                    String targetFormatId = targetElement.getAssetFormat();
                    if (!actualFormatId.equals(targetFormatId)) {
                        targetElement.setAssetFormat(actualFormatId);
                    }
                }
            }
        }

        // synchronize content version to current version
        Asset documentAsset = documentAssetRef.getAsset();
        documentAsset.setContentVersion(documentAsset.getVersion(1));
    }

    /**
     * Scans the actual child relations for any overset line, word or character count. The
     * confirmation dialog is shown only when the overset element is a placeholder, and overset on
     * other elements is ignored. After the first dialog the user confirms, the loop breaks, so the
     * user is asked at most once per check-in.
     */
    private void checkOverset(AssetAction assetAction, AssetRef documentAssetRef) throws UserCancelledException {
        for (ChildAssetElementRel elementRel : documentAssetRef.getAsset().struct().getChildAssetElementRelIter(AssetTyping.AssetRelType.ACTUAL)) {
            int l = elementRel.getOversetLinecount();
            int w = elementRel.getOversetWordcount();
            int c = elementRel.getOversetCharcount();
            if (l > 0 || w > 0 || c > 0) {
                AssetElement element = documentAssetRef.getAsset().struct().getAssetElementByIndex(AssetTyping.AssetRelType.ACTUAL, elementRel.getParentIdx());
                if (element.isPlaceholder()) {
                    Action action = assetAction.getAssetTransaction().getActiveAction();
                    ActionData actionData = new ActionData();
                    String title = action.getSession().getLocalizedString("confirm");
                    String caption = action.getSession().getLocalizedString("incopy-editor-warning-checkin-overset");
                    actionData.setConfirmDialog(title, caption);
                    // pauseAction returns the user's answer as new ActionData; a cancel aborts
                    // check-in with UserCancelledException.
                    actionData = action.pauseAction(actionData);
                    if (actionData.isCanceled()) {
                        throw new UserCancelledException();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Holds the key and result of the last minimal-DPI lookup plus the placements that fail. A new
     * instance is created for each check-in, so the cache and the failure list last for one check
     * only.
     */
    private final class MinDPIChecker {
        private String lastMimetype;
        private String lastColorspace;
        private DomainAccess lastDomains;
        private int lastMinDPI;
        private final List<AssetPlacement> failedPlacements = new LinkedList<AssetPlacement>();

        /**
         * Works in two passes. The first pass collects the cache keys of image children so they
         * can be loaded in one batch call. The second pass checks each loaded child against its
         * minimal DPI and shows a single dialog listing every failure.
         */
        void check(AssetAction assetAction, AssetRef documentAssetRef) throws UserCancelledException, Exception {
            // pass 1 - check which child asset must be loaded and add them to set
            Set<AssetCacheKey> childKeys = new HashSet<AssetCacheKey>();
            Asset documentAsset = documentAssetRef.getAsset();
            List<ChildAssetElementRel> childElementRels = new ArrayList<ChildAssetElementRel>(50);
            for (ChildAssetElementRel childElemRel : documentAsset.struct().getChildAssetElementRelIter(AssetTyping.AssetRelType.ACTUAL)) {
                boolean mustLoad = false;
                AssetElement parentElement = documentAsset.struct().getAssetElementByIndexEx(AssetTyping.AssetRelType.ACTUAL, childElemRel.getParentIdx());
                // A placeholder counts as an image when its category is "pict". Any other element
                // counts when its child storage mimetype starts with "image", such as
                // "image/jpeg".
                if (parentElement.isPlaceholder()) {
                    String contentType = parentElement.getCategory();
                    if ("pict".equals(contentType)) {
                        mustLoad = true;
                    }
                } else {
                    if (childElemRel.getChildStorageMimetype() != null && childElemRel.getChildStorageMimetype().startsWith("image")) {
                        mustLoad = true;
                    }
                }

                if (mustLoad) {
                    // load the current version only if the relation has updated content, otherwise the cached state
                    ChildAssetRel rel = childElemRel.getAssetRelEx();
                    if (rel.isHasUpdateContent() || rel.isForceUpdateContent()) {
                        // The keys go into a set, so duplicates collapse, while childElementRels
                        // keeps every relation. An image placed twice is therefore loaded once but
                        // checked twice, once per placement and scale.
                        childKeys.add(new AssetCacheKey(childElemRel.getChildAsset(), childElemRel.getChildVersion(), -1));
                    } else {
                        childKeys.add(new AssetCacheKey(childElemRel.getChildAsset(), 0, 0));    // load cached state
                    }
                    childElementRels.add(childElemRel);
                }
            }
            // A document with no image children returns here without loading anything or showing a
            // dialog.
            if (childKeys.isEmpty()) {
                return;
            }

            // pass 2 - load child assets and check them for minimal dpi violation
            Action action = assetAction.getAssetTransaction().getActiveAction();
            AssetRef[] childAssets = LoadAssetsAction.loadAssetsByKeys(action, childKeys);
            for (ChildAssetElementRel childRel : childElementRels) {
                AssetRef childAsset = AssetUtil.findById(childAssets, childRel.getChildAsset());
                // Children missing from the load result are logged and skipped; they are not
                // counted as failures.
                if (childAsset == null) {
                    AbstractLayoutEditorAssetApplication.logger.warning("Cannot check DPI of asset " + childRel.getChildAsset() + " (asset not visible for this user)");
                    continue;
                }
                StorageItem storage = LayoutSupport.getAssetStorage(childAsset, childRel, null, false);
                if (storage != null) {
                    AssetElement element = storage.getElement();
                    if (element != null) {
                        checkMinimalDPI(childRel, childAsset, element, storage);
                    }
                }
            }

            if (failedPlacements.isEmpty()) {
                return;
            }

            ActionData actionData = new ActionData();
            String title = action.getSession().getLocalizedString("picture-resolution-warning-dialog-title");
            String caption = action.getSession().getLocalizedString("picture-resolution-warning-dialog-message");
            AssetPlacement[] placementsArr = failedPlacements.toArray(new AssetPlacement[failedPlacements.size()]);
            actionData.setPlacementInfoDialog("picture-resolution-warning-dialog", "table-picture-resolution-warning-dialog", title, caption, placementsArr);
            actionData = action.pauseAction(actionData);
            if (actionData.isCanceled()) {
                throw new UserCancelledException();
            }
        }

        /**
         * The stored DPI is read with -1 as the default. A negative value means the DPI is unknown
         * and the check is skipped. A value of 0 or 1 is treated as 72.
         */
        private void checkMinimalDPI(ChildAssetElementRel childRel, AssetRef childAssetRef, AssetElement element, StorageItem storage) {
            Asset childAsset = childAssetRef.getAsset();
            double scaleX = childRel.getScaleX();
            double scaleY = childRel.getScaleY();

            // the DPI after placement is computed with the larger scale, i.e. the smallest resulting DPI is used
            int dpi = storage.getDpi(-1);
            if (dpi < 0) {
                return;
            }
            if (dpi <= 1) {
                dpi = 72;
            }

            // The minimal-DPI lookup needs a color space, so storage without one is logged and
            // skipped. This check also guarantees getMinimalDPI always receives a non-null
            // colorspace.
            if (storage.getColor() == null) {
                AbstractLayoutEditorAssetApplication.logger.warning("No color space defined for master storage of asset " + childAssetRef.getDisplayName() + " ==> cannot check minimal DPI");
                return;
            }

            int minimalDPI = getMinimalDPI(storage.getMimetype(), storage.getColor(), childAsset.getDomainAccess());
            if (minimalDPI <= 0) {
                return;    // no minimal DPI defined ==> accepted
            }

            // Worked example: a 300 dpi image with scale 2.0 horizontally and 1.5 vertically gives
            // 300 / 2.0 = 150. Against a minimum of 200, the rounded 150 fails. Scales below 1
            // raise the value, so 72 / 0.5 = 144.
            double actualDPI = dpi / Math.max(scaleX, scaleY);
            boolean accepted = Math.round(actualDPI) >= minimalDPI;
            if (!accepted) {
                AXml assetXml = childAsset.xml();
                // Writes the required DPI and the rounded actual DPI as attributes on the child
                // asset's XML, then queues the asset's placement for the warning dialog.
                assetXml.setAttr("__min_dpi", minimalDPI);
                assetXml.setAttr("__actual_dpi", Math.round(actualDPI));
                failedPlacements.add(AssetPlacementUtil.createAssetPlacement(childAssetRef, element, storage));
            }

            if (AbstractLayoutEditorAssetApplication.logger.isLoggable(Level.FINE)) {
                AbstractLayoutEditorAssetApplication.logger.fine(childRel.getIdExtern() + " - " + childAsset + ": minimal-dpi=" + minimalDPI + ", image-dpi=" + dpi + ", scaled-dpi=" + actualDPI + " --> " + (accepted ? "accepted" : "not accepted"));
            }
        }

        /**
         * Remembers only the most recent lookup. Consecutive calls with an equal mimetype,
         * colorspace and domains reuse lastMinDPI instead of querying the image resolution tables
         * again. Alternating keys recompute every time.
         */
        private int getMinimalDPI(String mimetype, String colorspace, DomainAccess domains) {
            if (lastMimetype != null && lastMimetype.equals(mimetype) && lastColorspace.equals(colorspace) && lastDomains.equals(domains)) {
                return lastMinDPI;
            }
            lastMimetype = mimetype;
            lastColorspace = colorspace;
            lastDomains = domains;
            ApplicationSession appSession = AbstractApplication.getInstance().getSession();
            lastMinDPI = appSession.getCachedTables().getImageResolutionUtil().getMinimalDPI(mimetype, colorspace, domains);
            return lastMinDPI;
        }
    }

    /**
     * Selects InDesign script resource assets that run on save and apply to this asset, with the
     * domain also checked on the target asset, from the session's cached resource table. The
     * commit runs only when the model has uncommitted changes or at least one such script is
     * found.
     */
    public void prepareCheckin(AssetAction assetAction, LayoutEditorModel model) throws Exception {
        try {
            ScriptResourceAsset.ScriptResourceAssetFilter filter = ScriptResourceAsset.createFilter();
            filter.setType(ResourceAsset.ResourceType.SCRIPT_INDESIGN);
            filter.setTargetAsset(assetAction.getAssetRef().getAsset());
            filter.setCheckDomainOnTargetAsset(true);
            filter.setOnEvent(ScriptResourceAsset.Event.SAVE);

            // search for script resource assets
            ApplicationSession session = assetAction.getAssetTransaction().getSession();
            Iterable<ResourceAsset> records = session.getCachedTables().getTable(ResourceAsset.class).getRecords();
            List<ScriptResourceAsset> resourceAssets = IterableFj.toList(filter.filter(records));

            if (model.hasUncommittedChanges() || !resourceAssets.isEmpty()) {
                // commit the changes inside the active action of the asset transaction
                // this will also run the found script resource assets
                CommitChangesAction action = new CommitChangesAction(AbstractApplication.getInstance().getSession(), model);
                action.setRunScripts(resourceAssets);
                // With the default errorCallingRenderer, a commit failure propagates and nothing
                // is discarded. Only an override that returns normally leads to the discard action
                // below and lets check-in continue.
                boolean isError = false;
                try {
                    assetAction.getAssetTransaction().getActiveAction().executeNextEx(action);                    
                } catch (Exception e){
                    isError=true;
                    // when error in renderer occurs, handle exception 
                    errorCallingRenderer(assetAction, model, e);
                }
                if (isError){
                    // when an exception occurred and was handled, discard changes 
                    DiscardChangesAction da = new DiscardChangesAction(AbstractApplication.getInstance().getSession(), model, false);
                    assetAction.getAssetTransaction().getActiveAction().executeNextEx(da);
                }

                // updating the current AssetRef by contents of the new document asset  
                AssetRef assetRef = assetAction.getAssetRef();
                AssetRef newDocumentAssetRef = action.getDocumentAssetRef();

                // keep the corpus: attributes of the previous asset XML
                AXml oldXml = assetRef.getAsset().xml();
                // The asset ref receives a deep mutable clone of the committed document's XML.
                // Every attribute whose name starts with "corpus:" is then written back from the
                // old XML through a non-transactional setter, overriding any value that came with
                // the new XML.
                assetRef.updateFromXml(newDocumentAssetRef.getAsset().xml().cloneMutableDeep());
                for (Node attr : oldXml.getAttributes()) {
                    if (attr.getNodeName().startsWith("corpus:")) {
                        assetRef.getAsset().setAttributeNonTransactional(attr.getNodeName(), attr.getNodeValueObject());
                    }
                }
            }
        } catch (Error e){
            throw e;
        } catch (RuntimeException e){
            throw e;
        } catch (Exception e){
            throw e;
        } catch (Throwable e){
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Hook called when committing changes fails. The default rethrows the exception, and an
     * override that returns normally makes prepareCheckin discard the changes and carry on.
     */
    protected void errorCallingRenderer(AssetAction assetAction, LayoutEditorModel model, Exception ex) throws Exception{
        // as default, when an error occurs, it is thrown by default
        // this method is provided to overwrite that behavior
        throw ex;
    }
}
