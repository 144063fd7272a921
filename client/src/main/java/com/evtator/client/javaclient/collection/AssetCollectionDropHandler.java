/*
 * Handles drops onto a collection view, where the collection's members are the children of its
 * TARGET relation and each member's place comes from the sorting value on that relation.
 * handleDrop tries the cases in a fixed order. A template drop creates a new asset and inserts it.
 * A drop from this same component reorders members. One plain file is imported or replaces the
 * stored file of an asset. Several files or a folder open an import window. Assets dragged from
 * another asset query view are added as new members. Inserting at a dropped-on asset first raises
 * the sorting of every later member to open a gap, using temporary copies that are checked in
 * through one AssetTransaction.
 */
package com.evtator.client.javaclient.collection;

import com.evtator.client.javaclient.assettable.AssetTransferable;
import com.evtator.client.javaclient.assettable.AssetViewerDropHandler;
import com.evtator.client.javaclient.importwindow.AssetImporter;
import com.evtator.client.javaclient.importwindow.ImportWindow;
import com.evtator.client.javaclient.uiactions.AssetReplaceStorageUIAction;
import com.evtator.client.javaclient.util.DefaultAssetViewerDropHandler;
import com.evtator.client.javaclient.util.JavaClientFlavorUtil;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.CheckinNewAction;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.DirectedAssetRelType;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.importexport.ImportPreferences;
import com.evtator.client.support.template.ApplyTemplateActionNew;
import com.evtator.client.support.template.TemplateUtil;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.application.DefaultActionStateListener;
import com.evtator.client.uisupport.dnd.FlavorUtil;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetTyping.AssetRelType;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.support.io.FileBase;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;

import de.wim.outldd.OutlookDD;

import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collection specific asset drag and drop handling.
 */
public class AssetCollectionDropHandler extends DefaultAssetViewerDropHandler {

    /**
     * DockableComponent associated with this Drop Handler.
     */
    private final DockableComponent dropComponent;

    /**
     * The component's controller window goes to the base class, and the component is kept so that
     * handleDrop can tell when a drag started in this same view.
     */
    public AssetCollectionDropHandler(DockableComponent dropComponent) {
        super(dropComponent.getContext().getController().getAppWindow(), null);
        this.dropComponent = dropComponent;
    }

    // logger
    private static Logger logger = Logger.getLogger(AssetViewerDropHandler.class.getName());

    /**
     * Returns false when a permission is missing or the transfer cannot be read, so handleDrop
     * goes on to its other cases; true only means the async action was started, not that it
     * succeeded.
     */
    private boolean handleTemplateDrop(Transferable transferable, AssetRef targetAssetRef, int dropModifiers) {
        try {
            // The permission for the TARGET relation is checked on the collection this window
            // shows, because the new asset becomes its child.
            AssetRef collectionAssetRef = dropWindow.getService(CollectionQueryService.class).getTargetAssetRef();

            final AssetRef templateAssetRef = TemplateUtil.getTransferredAsset(transferable);

            if (!AssetPermissionManager.getPermissionCheckinNew()) {
                logger.info("no permission to checkin new assets");
                return false;
            }

            if (!AssetPermissionManager.getPermissionAssetRel(collectionAssetRef, AssetRelType.TARGET)) {
                logger.info("no permission to create target rel");
                return false;
            }

            // Loading the template, showing its dialog and checking in all happen inside the
            // action's execute, so the drop itself does not do that work.
            new AsyncUIAction(dropWindow, "Apply template") {
                @Override
                protected void execute() throws UserCancelledException, Throwable {
                    handleTemplateDropAsync(this, templateAssetRef, targetAssetRef, dropModifiers);
                }
            }.start();

            return true;
        }
        catch (IOException e) {
            logger.log(Level.WARNING, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Works on a temporary copy of the collection, so the new member and any renumbered siblings
     * are changed only in memory until the check-in at the end saves them together with the new
     * asset.
     */
    private void handleTemplateDropAsync(Action action, AssetRef templateAssetRef, final AssetRef targetAssetRef, int modifiers) throws UserCancelledException,
            Exception {
        final AssetRef tempCollectionAssetRef = dropWindow.getService(CollectionQueryService.class).getTargetAssetRef().createTempAssetRef();

        // Both the extended ALT_DOWN_MASK and the older ALT_MASK bit are tested, so Alt is seen in
        // whichever form the modifiers arrive; holding Alt applies the template without its
        // dialog.
        boolean isAltModifier = (modifiers & InputEvent.ALT_DOWN_MASK) != 0 || (modifiers & InputEvent.ALT_MASK) != 0;

        // load asset before using
        templateAssetRef = LoadAssetsAction.loadAsset(action, templateAssetRef.getAsset().getCacheKey());
        Check.notNull(templateAssetRef, "template asset not found in database: {0}", templateAssetRef);

        // the template applying
        ApplyTemplateActionNew templateAction = new ApplyTemplateActionNew(templateAssetRef);
        templateAction.setShowDialog(!isAltModifier, null);
        action.executeNextEx(templateAction);

        // Only the first result asset is linked into the collection, although the check-in below
        // takes every result asset.
        AssetRef newAssetRef = templateAction.getResultAssetRefs()[0];

        // The relation is created on the new asset with the temporary collection as parent, so the
        // collection copy now carries the change.
        final ParentAssetRel parentRel = newAssetRef.struct().createOrGetParentAssetRel(tempCollectionAssetRef.getAsset(), AssetRelType.TARGET);

        // With a target, the new asset goes right after it. Following siblings are then renumbered
        // one by one until a gap is reached. For example, target 4 with following siblings at 5, 6
        // and 9: the new asset gets 5, the siblings at 5 and 6 become 6 and 7, and the loop stops
        // at 9 because 9 ≥ 8.
        if (targetAssetRef != null) {
            ChildAssetRel insertAtAssetRel = tempCollectionAssetRef.struct().getChildAssetRel(targetAssetRef.getAsset(), AssetRelType.TARGET);
            // The target must already be a TARGET child of the collection; otherwise getSorting
            // below fails on null when assertions are off.
            assert insertAtAssetRel != null;
            int nextSorting = insertAtAssetRel.getSorting() + 1;
            parentRel.setSorting(nextSorting ++);

            // Sorting ascending lets the loop find the target and then walk the members placed
            // after it in order.
            List<ChildAssetRel> childRels = tempCollectionAssetRef.struct().getChildAssetRelIter(AssetRelType.TARGET).toListOrderBy(new Comparator<ChildAssetRel>() {
                public int compare(ChildAssetRel r1, ChildAssetRel r2) {
                    return r1.getSorting() - r2.getSorting();
                }
            });

            // Members up to and including the target are skipped; renumbering starts with the next
            // one.
            boolean foundInsertPoint = false;
            for (ChildAssetRel childRel : childRels) {
                if (!foundInsertPoint) {
                    if (childRel == insertAtAssetRel) {
                        foundInsertPoint = true;
                    }
                    continue;
                }
                // Once a member already sorts at or past the next free value there is room, and
                // the members after it keep their values.
                if (childRel.getSorting() >= nextSorting) {
                    break;
                }
                childRel.setSorting(nextSorting ++);
            }
        }
        else {
            // Without a target the new asset is appended after the highest TARGET sorting; an
            // empty collection gives it 1.
            int maxSorting = 0;
            for (ChildAssetRel assetRel : tempCollectionAssetRef.struct().getChildAssetRelIter(AssetRelType.TARGET)) {
                maxSorting = Math.max(maxSorting, assetRel.getSorting());
            }
            parentRel.setSorting(maxSorting + 1);
        }

        // check in the new asset together with the modified collection
        CheckinNewAction checkinNewAction = new CheckinNewAction(templateAction.getResultAssetRefs()) {
            protected void executeAssetTransaction(AssetTransaction assetTransaction) throws Exception {
                AssetApplication assetApp = AssetApplicationManager.getInstance().getAssetApplication(tempCollectionAssetRef);
                // Action code 11 is used when the collection copy or anything under it is new,
                // deleted or modified, and code 8 otherwise.
                int actionId = tempCollectionAssetRef.getAsset().isNewDeletedOrModifiedRecursive() ? 11 : 8;
                assetTransaction.add(assetApp.createAssetAction(appSession, tempCollectionAssetRef, actionId));
                executeNextEx(assetTransaction);
            }
        };
        // The check-in runs without a dialog, and option 21 is set to false before it is executed
        // as the next step of the template action.
        checkinNewAction.setShowDialog(CheckinNewAction.ShowDialogFor.NONE);
        checkinNewAction.setOption(21, Boolean.FALSE);
        action.executeNextEx(checkinNewAction);
    }

    /**
     * Drop cases are tried in this order: template, move within this view, files, then assets from
     * another view. Each handled case returns, so at most one of them acts.
     */
    @Override
    public void handleDrop(Transferable transferable, AssetRef dropAssetRef, DirectedAssetRelType assetRelConstrOpt, int dropModifiers,
            boolean forceSupressConfirmationDialogs, AssetViewerDropHandler.InsertPosition insertPosition) throws UserCancelledException {
        // there is no dropping without a window !!!
        if (dropWindow == null) {
            logger.warning("Drop not possible: not on AppWindow");
            return;
        }

        if (transferable == null) {
            logger.finer("- transferable is null");
            return;
        }

        AppWindowBase originatingWindow = null;
        DockableComponent originatingComponent = null;
        // Non-null only when the drag came from an asset query view; its origin component and
        // window decide the cases below.
        AssetTransferable assetQueryTransferable = JavaClientFlavorUtil.getAssetQueryTransferable(transferable);
        if (assetQueryTransferable != null) {
            originatingComponent = assetQueryTransferable.getDockableComponentOpt();
            originatingWindow = assetQueryTransferable.getWindow();
        }

        // When handleTemplateDrop refuses the drop (no permission or unreadable data), the later
        // cases still get the transferable.
        if (transferable.isDataFlavorSupported(TemplateUtil.TEMPLATE_TREE_NODE_FLAVOR)
                && handleTemplateDrop(transferable, dropAssetRef, dropModifiers)) {
            return;
        }

        // drop from the same component: resort within the collection
        if (originatingComponent == dropComponent) {
            try {
                // The data of the first offered flavor is cast to AssetTransferable; if that
                // fails, the exception is logged and the drop is ignored without resorting.
                AssetTransferable aqTransferable = (AssetTransferable)transferable.getTransferData(transferable.getTransferDataFlavors()[0]);
                AssetRef[] assetRefs = aqTransferable.getTransferAssets();
                resortInCollection(assetRefs, dropAssetRef, insertPosition);
            }
            catch (Exception e) {
                logger.log(Level.WARNING, e.getMessage(), e);
            }
            return;
        }

        // collect dropped files
        FileBase[] dropFiles = null;
        // check if drag came from asset query component
        if (assetQueryTransferable == null) {
            // Files are read only for drags that are not asset transfers; on Windows, Outlook drag
            // data is also accepted when OutlookDD reports some.
            dropFiles = FlavorUtil.getTransferFiles(transferable, AppEnvironment.isWindows() && OutlookDD.isDataAvail());
        }

        // check if file or folder has been dropped
        if (dropFiles != null && dropFiles.length > 0) {
            boolean canCheckinNew = AssetPermissionManager.getPermissionCheckinNew();
            // A single non-directory file may replace the stored file of the asset it was dropped
            // on, or be imported as a new collection member.
            if (dropFiles.length == 1 && !dropFiles[0].isDirectory()) {
                // ------------------
                // First replace option
                if (dropAssetRef != null) {
                    // The replace-storage UI action is looked up by its id, enabled and given the
                    // asset and file; isEnabled afterwards tells whether replacing is possible for
                    // that pair.
                    AssetReplaceStorageUIAction replaceStorageUIAction = (AssetReplaceStorageUIAction)dropWindow.getUIAction("asset-replacestorage");
                    boolean canReplaceStorages = false;
                    if (replaceStorageUIAction != null) {
                        replaceStorageUIAction.enableAction(true);
                        replaceStorageUIAction.setParameter(dropAssetRef, dropFiles[0]);
                        canReplaceStorages = replaceStorageUIAction.isEnabled();
                    }

                    // When both replacing and importing are possible, the dialog lets the user
                    // choose; choosing replace runs the UI action and ends the drop, otherwise the
                    // file is imported below.
                    if (canReplaceStorages && canCheckinNew) {
                        boolean isReplaceAction = showReplaceOrNewOptionDialog(dropWindow.getSession(), dropAssetRef, dropFiles[0]);
                        if (isReplaceAction) {
                            if (replaceStorageUIAction != null) {
                                replaceStorageUIAction.actionPerformed();
                                return;
                            }
                        }
                    }
                    else if (canReplaceStorages) {
                        // With only replacing allowed, the confirm dialog is shown; the check
                        // after this block then returns, because importing is not permitted.
                        showReplaceConfirmDialog(dropWindow.getSession(), dropAssetRef, dropFiles[0]);
                    }
                    else if (!canCheckinNew) {
                        return;
                    }
                }
                // ----------------
                if (!canCheckinNew) {
                    return;
                }
                // Without a target asset, the file is appended to the end of the collection.
                importFile(dropFiles[0], dropAssetRef);
            }
            else // multiple drop files or folder
            {
                // Several files or a folder are passed to the import window with the collection as
                // parent, marked as a collection import, together with the asset dropped on.
                if (canCheckinNew && dropWindow != originatingWindow) {
                    AssetRef parentAssetRef = dropWindow.getService(CollectionQueryService.class).getTargetAssetRef();
                    Map<String, Object> properties = new HashMap<>();
                    properties.put("parentAssetRef", parentAssetRef);
                    properties.put("dropFiles", dropFiles);
                    properties.put("isCollectionImport", new Boolean(true));
                    properties.put("dropAssetRef", dropAssetRef);
                    ImportWindow importWindow = new ImportWindow();
                    importWindow.initWindow(properties);
                    importWindow.showWindow();
                }
            }
            // A file drop ends here whether or not anything was imported, so it never reaches the
            // asset case.
            return;
        }

        // Neither files nor an asset transfer: the drop is ignored.
        if (assetQueryTransferable == null) { // unknown drop
            return;
        }
        // assets have been dropped (needs additional information)
        {
            // Adding dragged assets: members are identified by the child ids of TARGET relations
            // whose parent is this collection.
            AssetRef targetAssetRef = dropWindow.getService(CollectionQueryService.class).getTargetAssetRef();
            long targetAssetID = targetAssetRef.getId();
            int sortMax = 0;

            // ids of assets already in the collection
            List<Long> childIdMap = new LinkedList<>();
            for (ChildAssetRel assetRel : targetAssetRef.getAsset().struct().getChildAssetRelIter()) {
                if (assetRel.getType() == AssetRelType.TARGET) {
                    if (assetRel.getParentAsset() == targetAssetID) {
                        // Repeated ids are skipped, so the list holds each member once.
                        if (!childIdMap.contains(assetRel.getChildAsset())) {
                            childIdMap.add(assetRel.getChildAsset());
                        }
                    }
                }
            }
            // Find sort-maxmimum
            for (ChildAssetRel assetRel : targetAssetRef.getAsset().struct().getChildAssetRelIter()) {
                // sortMax stays 0 for an empty collection, so appended assets then start at 1.
                if (assetRel.getParentAsset() == targetAssetRef.getId()) {
                    if (assetRel.getType() == AssetRelType.TARGET) {
                        sortMax = Math.max(sortMax, assetRel.getSorting());
                    }
                }
            }

            AXml transferXml = assetQueryTransferable.getXml();

            List<AssetRef> dragAssetRefList = new ArrayList<AssetRef>();
            // Each asset element in the transfer XML is resolved through the session's asset
            // registry. Unregistered assets are logged and skipped, and assets already in the
            // collection are left out, so dropping existing members adds nothing.
            for (AXml assetXml = transferXml.find("asset"); assetXml != null; assetXml = assetXml.findNext("asset")) {
                AssetCacheKey assetPrimKey = AssetCacheKey.createFromXml(assetXml);
                AssetRef childAssetRef = dropWindow.getSession().getAssetRegistry().getRegAsset(assetPrimKey);
                if (childAssetRef == null) {
                    logger.warning("Can't find registered asset (" + assetPrimKey + ")");
                }
                else if (!childIdMap.contains(childAssetRef.getAsset().getId())) {
                    // Not already inside folder
                    dragAssetRefList.add(childAssetRef);

                }
            }
            // With nothing new to add, no transaction is built.
            if (dragAssetRefList.size() == 0) {
                return;
            }

            AssetTransaction assetTransaction = new AssetTransaction(dropWindow.getSession());
            // The transaction retries when asset data is outdated and is owned by the drop window.
            assetTransaction.setRetryOnOutDatedAssetData(true); // always
            assetTransaction.setOwner(dropWindow);

            AssetRef tempAssetRef = null;
            Set<AssetRef> tempAssetRefs = new HashSet<AssetRef>();
            // Dropping on a member inserts after it. Later members are moved up by the number of
            // new assets to make room. For example, drop asset at 3 with two new assets: members
            // at 4 and 5 become 6 and 7, and the new assets take 4 and 5.
            if (dropAssetRef != null) {
                // Increase sorting of all sort entries > thisSorting
                ParentAssetRel dropAssetRel = dropAssetRef.getAsset().struct().getParentAssetRelEx(targetAssetRef.getAsset(), AssetRelType.TARGET);
                // From here sortMax is the drop asset's own sorting, so the increments below count
                // up from it instead of from the end.
                sortMax = dropAssetRel.getSorting();
                int dropAssetSorting = dropAssetRel.getSorting();
                List<AssetCacheKey> keyList = new LinkedList<AssetCacheKey>();
                for (ChildAssetRel assetRel : targetAssetRef.getAsset().struct().getChildAssetRelIter()) {
                    if (assetRel.getType() == AssetRelType.TARGET) {
                        if (assetRel.getParentAsset() == targetAssetID) {
                            keyList.add(new AssetCacheKey(assetRel.getChildAsset(), 0, 0));
                        }
                    }
                }
                // The members are loaded so their relations can be edited; if loading fails the
                // whole drop stops and nothing is checked in.
                AssetRef[] childAssetRefs = loadAssetRefs(keyList.toArray(new AssetCacheKey[keyList.size()]));
                if (childAssetRefs == null) {
                    return;
                }
                for (AssetRef assetRef : childAssetRefs) {
                    if (assetRef != null) {
                        // getTempAssetRef reuses an existing temporary copy from the set, so each
                        // asset is edited and checked in only once in this transaction.
                        tempAssetRef = getTempAssetRef(tempAssetRefs, assetRef);
                        ParentAssetRel aRel = tempAssetRef.getAsset().struct().getParentAssetRelEx(targetAssetRef.getAsset(), AssetRelType.TARGET);
                        if (aRel.getSorting() > dropAssetSorting) {
                            aRel.setSorting(aRel.getSorting() + dragAssetRefList.size());
                            addTempAssetRef(assetTransaction, tempAssetRefs, tempAssetRef);
                        }
                    }
                }
            }
            // Dragged assets are numbered in the order their elements appear in the transfer XML.
            for (int i = 0; i < dragAssetRefList.size(); i++) {
                AssetRef dragAssetRef = dragAssetRefList.get(i);
                tempAssetRef = getTempAssetRef(tempAssetRefs, dragAssetRef);

                // Add TARGET asset Rel
                tempAssetRef.getAsset().struct().createOrGetParentAssetRel(
                        dropWindow.getService(CollectionQueryService.class).getTargetAssetRef().getAsset(), AssetRelType.TARGET);
                // Every TARGET relation from this copy to the collection gets the next sorting
                // value.
                for (ParentAssetRel assetRel : tempAssetRef.getAsset().struct().getParentAssetRelIter()) {
                    if (assetRel.getParentAsset() == targetAssetRef.getId()) {
                        if (assetRel.getType() == AssetRelType.TARGET) {
                            sortMax++;
                            assetRel.setSorting(sortMax);
                        }
                    }
                }
                addTempAssetRef(assetTransaction, tempAssetRefs, tempAssetRef);
            }

            // adding progress dialog
            Progress progressDialog = (AbstractUIApplication.getUIInstance().getProgressDialog(dropWindow, assetTransaction.getDescription(), assetTransaction, false));
            ActionManager.execute(assetTransaction, progressDialog, new DefaultActionStateListener(dropWindow, logger));
        }
    }

    /**
     * A drop on empty space (no asset under the pointer) does not move anything. Otherwise
     * CollectionAssetData places the dragged members before or after the drop asset according to
     * insertPosition.
     */
    private void resortInCollection(AssetRef[] assetRefs, AssetRef dropAssetRef, AssetViewerDropHandler.InsertPosition insertPosition) {
        if (dropAssetRef == null) {
            return;
        }
        final AssetRef mainAssetRef = dropWindow.getService(CollectionQueryService.class).getTargetAssetRef();
        CollectionAssetData data = new CollectionAssetData(dropWindow, mainAssetRef, assetRefs);
        data.insertSelection(dropAssetRef, insertPosition);
    }

    /**
     * The file becomes a new TARGET child of the collection. With a drop asset, later members are
     * first shifted by one in their own transaction, and the importer is given the drop asset's
     * sorting as the maximum; without one it gets the highest sorting in the collection.
     */
    protected void importFile(FileBase file, AssetRef dropAssetRef) {
        // imports the file as a new asset into the collection
        ApplicationSession appSession = dropWindow.getSession();
        ImportPreferences importParam = new ImportPreferences(appSession, true);
        AssetImporter importer = AssetImporter.getInstance(appSession, dropWindow, importParam);
        // The importer is told not to use an import group.
        importer.setDontUseImportGroup(true);
        AssetRef parentAssetRef = dropWindow.getService(CollectionQueryService.class).getTargetAssetRef();

        int sortMax = 0;
        if (dropAssetRef != null) {
            int dropAssetSorting = dropAssetRef.getAsset().struct().getParentAssetRelEx(parentAssetRef.getAsset(), AssetRelType.TARGET).getSorting();
            // If the members cannot be loaded, nothing is imported, so no asset is added at a
            // sorting that would clash with a member.
            if (!increaseAssetSorting(parentAssetRef, dropAssetSorting)) {
                return;
            }
            sortMax = dropAssetSorting;
        }
        else {
            for (ChildAssetRel assetRel : parentAssetRef.getAsset().struct().getChildAssetRelIter()) {
                if (assetRel.getParentAsset() == parentAssetRef.getId()) {
                    if (assetRel.getType() == AssetRelType.TARGET) {
                        sortMax = Math.max(sortMax, assetRel.getSorting());
                    }
                }
            }
        }
        importer.setCollectionSortingMax(sortMax);

        importer.setParentAssetRef(parentAssetRef);
        importer.setShowDialog(true);
        final Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(dropWindow,
                appSession.getLocalizedString("action-checkinnew-description"), false);
        importer.setProgressListener(progressDialog);
        importer.setCanKeepOpen(true);
        // The import runs in an async UI action using the progress dialog set above; the importer
        // is set to show its dialog and may be kept open.
        new AsyncUIAction(dropWindow, appSession.getLocalizedString("action-checkinnew-description")) {
            @Override
            protected void execute() throws Throwable {
                importer.importFileSpecRel(this, file, false, AssetRelType.TARGET);
            }
        }.start();
    }

    /**
     * Every TARGET child of the parent sorting after dropAssetSorting is moved back by one, and
     * only changed children are checked in. Returns false when the children cannot be loaded.
     */
    private boolean increaseAssetSorting(com.evtator.client.support.asset.data.AssetRef parentAssetRef, int dropAssetSorting) {

        // Only TARGET relations whose parent id is this parent's id are collected as keys.
        List<AssetCacheKey> keyList = new LinkedList<AssetCacheKey>();
        for (ChildAssetRel assetRel : parentAssetRef.getAsset().struct().getChildAssetRelIter(AssetRelType.TARGET)) {
            if (!(assetRel.getParentAsset() == parentAssetRef.getAsset().getId())) {
                continue;
            }
            keyList.add(new AssetCacheKey(assetRel.getChildAsset(), 0, 0));
        }
        // Null entries in the loaded array are skipped below.
        AssetRef[] childAssetRefs = loadAssetRefs(keyList.toArray(new AssetCacheKey[keyList.size()]));
        if (childAssetRefs == null) {
            return false;
        }
        AssetTransaction assetTransaction = new AssetTransaction(dropWindow.getSession());
        assetTransaction.setRetryOnOutDatedAssetData(true); // always
        assetTransaction.setOwner(dropWindow);
        // Increase sorting of all sort entries > thisSorting
        AssetRef tempAssetRef = null;
        Set<AssetRef> tempAssetRefs = new HashSet<AssetRef>();

        for (AssetRef assetRef : childAssetRefs) {
            if (assetRef != null) {
                tempAssetRef = getTempAssetRef(tempAssetRefs, assetRef);
                // Each relation that is moved goes onto a temporary copy, and that copy is added
                // to the transaction only once.
                ParentAssetRel assetRel = tempAssetRef.getAsset().struct().getParentAssetRel(parentAssetRef.getAsset(), AssetRelType.TARGET);
                if (assetRel.getSorting() > dropAssetSorting) {
                    assetRel.setSorting(assetRel.getSorting() + 1);
                    addTempAssetRef(assetTransaction, tempAssetRefs, tempAssetRef);
                }
            }
        }

        // adding progress dialog
        Progress progressDialog = (AbstractUIApplication.getUIInstance().getProgressDialog(dropWindow, assetTransaction.getDescription(), assetTransaction, false));
        // The return value only reports that the members were loaded; how the transaction ends is
        // reported through the listener.
        ActionManager.execute(assetTransaction, progressDialog, new DefaultActionStateListener(dropWindow, logger));
        return true;
    }

    /**
     * Returns null when loading fails; callers then stop, as resorting without the siblings would
     * give two assets the same sorting.
     */
    private AssetRef[] loadAssetRefs(AssetCacheKey[] keyArray) {
        // Any Throwable while running the load is logged at SEVERE and turns into a null result,
        // not an exception for the caller.
        LoadAssetsAction action = new LoadAssetsAction(dropWindow.getSession(), keyArray);
        AssetRef[] resultAssetRefs = null;
        try {
            action.startExecution();
            resultAssetRefs = action.getResultAssetRefs();
        }
        catch (Throwable t) {
            logger.log(Level.SEVERE, "Could not load calendar asset", t);
        }
        return resultAssetRefs;
    }

    /**
     * Matches by isEqual instead of a set lookup, since a temporary copy is a different object
     * from the asset it was made from. A new copy is not put into the set here; addTempAssetRef
     * does that once it has changed.
     */
    private AssetRef getTempAssetRef(Set<AssetRef> tempAssetRefs, AssetRef assetRef) {
        for (AssetRef tempAssetRef : tempAssetRefs) {
            if (tempAssetRef.isEqual(assetRef)) {
                return tempAssetRef;
            }
        }
        return assetRef.createTempAssetRef();
    }

    /**
     * The set makes sure each copy gets exactly one action (code 11) in the transaction, even when
     * it is passed in more than once.
     */
    private void addTempAssetRef(AssetTransaction assetTransaction, Set<AssetRef> tempAssetRefs, AssetRef tempAssetRef) {
        if (!tempAssetRefs.contains(tempAssetRef)) {
            AssetApplication assetApplication = AssetApplicationManager.getInstance().getAssetApplication(tempAssetRef);
            AssetAction assetAction = assetApplication.createAssetAction(dropWindow.getSession(), tempAssetRef,
                11);
            assetTransaction.add(assetAction);
            tempAssetRefs.add(tempAssetRef);
        }
    }
}
