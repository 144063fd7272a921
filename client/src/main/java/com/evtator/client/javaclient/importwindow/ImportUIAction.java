package com.evtator.client.javaclient.importwindow;

import com.evtator.client.javaclient.assetquery2.AssetQueryEvents;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.applet.misc.NotificationCenter;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.importexport.ImportPreferences;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.application.DefaultActionStateListener;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

/**
 * UIAction to perform the asset import.
 */
public class ImportUIAction extends UIAction implements SelectionListener {
    
    /**
     * Set only when the action lives in an ImportWindow; while null the action stays disabled and
     * clicks do nothing.
     */
    private ImportComponent importComponent;
    private FileTree fileTree;
    /**
     * Chosen in uiActionPerformed and read later by the async import thread, so it holds the type
     * of the most recent run.
     */
    private AssetTyping.AssetRelType relType;

    public ImportUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }
    
    @Override
    public void initPhase2() {
        super.initPhase2();
        // In any other window no listener is registered and fileTree never gets set.
        if (getAbstractWindow() instanceof ImportWindow) {
            importComponent = ((ImportWindow)getAbstractWindow()).getDockableComponentsController().getComponentByClass(ImportComponent.class);
            importComponent.addSelectionListener(this);
        }
        updateEnabledState();
    }
      
    @Override
    public void uiActionPerformed(final ActionEvent e) throws Exception {
        logger.finer("uiActionPerformed");

        if (importComponent != null) {
            importComponent.checkFileTreeBeforeImport();
            final ImportPreferences importParam = new ImportPreferences(appSession, true);
            final AssetImporter importer = AssetImporter.getInstance(appSession, importComponent.getController().getAppWindow(), importParam, importComponent.getFileTree());
            importer.setCanKeepOpen(false);
            // A forced event imports without showing the dialog.
            importer.setShowDialog(!isForce(e));
            importer.setParentAssetRef(importComponent.getParentAssetRef());
            // Collection imports attach as TARGET children with explicit sorting; everything else
            // uses USER relations without sorting.
            if (importComponent.getIsCollectionImport()) {
                relType = AssetTyping.AssetRelType.TARGET;
                int sortMax = 0;
                if (importComponent.getDropTargetAssetRef() != null) {
                    // we dropped an asset - that means the new assets have to be inserted there
                    int increaseAmount = importer.getAssetRefsForImport(AssetTyping.AssetRelType.TARGET).length;
                    // Example: drop target sorting 5 and three assets imported: siblings above 5
                    // are shifted by 3, and the new assets take the free slots 6, 7 and 8 after
                    // the target.
                    int dropAssetSorting = importComponent.getDropTargetAssetRef().getAsset().struct().getParentAssetRel(importComponent.getParentAssetRef().getAsset(), AssetTyping.AssetRelType.TARGET).getSorting();
                    // increase the sortings of all assets after the drop target
                    increaseAssetSorting(importComponent.getParentAssetRef(), dropAssetSorting, increaseAmount);
                    // now we can place the imported assets after the drop target
                    sortMax = dropAssetSorting;
                } else {
                    // iterate over all existing assets in the collection to find the largest sorting
                    for (ChildAssetRel assetRel : importComponent.getParentAssetRef().getAsset().struct().getChildAssetRelIter()) {
                        // Only TARGET relations whose parent is this collection count; with no
                        // such children the maximum stays 0.
                        if (assetRel.getParentAsset() == importComponent.getParentAssetRef().getId() && assetRel.getType() == AssetTyping.AssetRelType.TARGET) {
                            sortMax = Math.max(sortMax, assetRel.getSorting());
                        }
                    }
                }
                // The importer numbers the new assets from this value upward.
                importer.setCollectionSortingMax(sortMax);
             } else {
                 relType = AssetTyping.AssetRelType.USER;
             }
            // run the import asynchronously in an own thread
            AsyncUIAction action = new AsyncUIAction(importComponent.getController().getAppWindow(), appSession.getLocalizedString("action-checkinnew-description"))
            {               
                @Override
                protected void execute() throws Throwable {
                    // Runs off the event thread; the window is disabled until the action ends.
                    importer.importFileTree(this, true, ImportUIAction.this.relType);
                    
                    // Now that we know where the assets have been imported, the AssetQueryComponent can be (re)activated
                    DockableComponent importComponent = ImportUIAction.this.getComponent();
                    // Read from the component context; the event is published with whatever is
                    // stored there, even null.
                    DockableComponent parentComponent = (DockableComponent) importComponent.getContext().getProperty("parentComponent");
                    NotificationCenter.defaultInstance().publish(new AssetQueryEvents.ShowNewAssetsEvent(parentComponent, importer.getRootResultAssetRefs(), importer.getParentAssetRef()));
                }
                
                
                @Override
                protected void doInEventDispatchThread() {
                // Runs on the event thread after execute, so closing or refreshing the window is
                // allowed here.
                if (importParam.isCloseAtFinish()) {
                    ImportUIAction.this.getAbstractWindow().close();
                } else {
                    // make sure that changes in the collection directory are shown up
                     ImportUIAction.this.importComponent.refreshGUI();
                }
                }
            };
            action.setActionContext(new Action.ActionContext(getText(), getIcon()));
            // Disabling must happen before start so the user cannot trigger a second import while
            // this one runs.
            getAbstractWindow().disableWindowDuringAction(action);
            action.start();
        }
    }

    @Override
    public boolean calculateEnabledState() {
        if (importComponent == null) {
            return false;
        }
        // Enabled only once fileTreeChanged has supplied a tree that has nodes to import.
        return fileTree != null && fileTree.haveNodesForImport();
    }

    /**
     * Increases the <code>asset_rel.sorting</code> of the children asset rels
     *
     * @param parentAssetRef specifies the parent
     * @param dropAssetSorting sortings greater than this number are increased
     * @param increaseAmount the amount the sorting is increased
     * @throws Exception thrown if asset transaction fails
     */
    private void increaseAssetSorting(AssetRef parentAssetRef, int dropAssetSorting, int increaseAmount) throws Exception {
        // The child sortings are changed on temp copies and stored in one transaction, so the
        // cached assets stay as they were until it runs.
        List<AssetCacheKey> keyList = new LinkedList<AssetCacheKey>();
        // iterate over all children asset rel to get asset rels
        for (ChildAssetRel assetRel : parentAssetRef.getAsset().struct().getChildAssetRelIter(AssetTyping.AssetRelType.TARGET)) {
            // check for asset_rel.parent_asset matching the parent asset id
            if (assetRel.getParentAsset() != parentAssetRef.getAsset().getId()) {
                continue;
            }
            // Version fields are 0 in the key.
            keyList.add(new AssetCacheKey(assetRel.getChildAsset(), 0 ,0));
        }
        // load all assets for asset rels
        AssetRef[] childAssetRefs = loadAssetRefs(keyList.toArray(new AssetCacheKey[keyList.size()]));
        AssetTransaction assetTransaction = new AssetTransaction(window.getSession());
        assetTransaction.setOwner(window);
        AssetRef tempAssetRef = null;
        Set<AssetRef> tempAssetRefs = new HashSet<AssetRef>();
        // iterate over all loaded asset refs
        for (AssetRef assetRef : childAssetRefs) {
            if (assetRef != null) {
                // get the associated temp asset
                tempAssetRef = getTempAssetRef(tempAssetRefs, assetRef);
                // get the asset rel for parent asset id and related type
                ParentAssetRel assetRel = tempAssetRef.getAsset().struct().getParentAssetRel(parentAssetRef.getAsset(), AssetTyping.AssetRelType.TARGET);
                // check for sortings greater than the drop asset sorting
                if (assetRel.getSorting() > dropAssetSorting) {
                    // Siblings whose sorting equals dropAssetSorting, the drop target itself, keep
                    // their place.
                    assetRel.setSorting(assetRel.getSorting() + increaseAmount);
                    // Each asset is added to the transaction at most once, however many relations
                    // change.
                    addTempAssetRef(assetTransaction, tempAssetRefs, tempAssetRef);
                }
            }
        }
        try {
            Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(window, assetTransaction.getDescription(), assetTransaction, false);
            assetTransaction.addStateListener(new DefaultActionStateListener(window, logger));
            assetTransaction.setProgressListener(progressDialog);
            // Executes synchronously here, so the shifted sortings are stored before the import
            // begins.
            assetTransaction.startExecution();
        } catch (Exception x) {
            // Checked exceptions and errors pass through unchanged; any other Throwable is wrapped
            // to fit the throws clause.
            throw x;
        } catch (Error x) {
            throw x;
        } catch (Throwable ex) {
            throw new Exception(ex);
        }
    }
    
    /**
     * Loads the assets for the given asset cache keys.
     *
     * @param keyArray the asset cache keys
     * @return the loaded asset references
     */
    private AssetRef[] loadAssetRefs(AssetCacheKey[] keyArray) {
        LoadAssetsAction action = new LoadAssetsAction(window.getSession(), keyArray);
        AssetRef[] resultAssetRefs = null;
        try {
            action.startExecution();
            resultAssetRefs = action.getResultAssetRefs();
        } catch (Throwable t) {
            // Failure is logged and null is returned, so callers must accept a null array.
            logger.log(Level.SEVERE, "Could not load calendar asset", t);
        }
        return resultAssetRefs;
    }

    /**
     * Retrieves the temp asset reference from the given temp asset references or create a new one.
     *
     * @param tempAssetRefs the set of temp asset references
     * @param assetRef the asset reference to check
     * @return the temp asset reference
     */
    private AssetRef getTempAssetRef(Set<AssetRef> tempAssetRefs, AssetRef assetRef) {
        for (AssetRef tempAssetRef : tempAssetRefs) {
            // Matched with isEqual, not with equals or the set's hashing, so a temp copy is found
            // for the original ref.
            if (tempAssetRef.isEqual(assetRef)) {
                return tempAssetRef;
            }
        }
        return assetRef.createTempAssetRef();
    }

    /**
     * Adds given temp asset reference for given asset action to given asset transaction if not already added.
     *
     * @param assetTransaction the asset transaction to add the temp asset reference to
     * @param tempAssetRefs the set of temp asset references
     * @param tempAssetRef the temp asset reference to add
     */
    private void addTempAssetRef(AssetTransaction assetTransaction, Set<AssetRef> tempAssetRefs, AssetRef tempAssetRef) {
        if (!tempAssetRefs.contains(tempAssetRef)) {
            AssetApplication assetApplication = AssetApplicationManager.getInstance().getAssetApplication(tempAssetRef);
            // Creates the asset action the transaction runs to store the changed temp asset.
            AssetAction assetAction = assetApplication.createAssetAction(window.getSession(), tempAssetRef, 11);
            assetTransaction.add(assetAction);
            tempAssetRefs.add(tempAssetRef);
        }
    }
    
    /**
     * Only changes of the whole tree affect the enabled state.
     */
    @Override
    public void filesSelected(FileNode[] fileNodes) {
        // Nothing to do
    }
    
    @Override
    public void fileTreeChanged(FileTree fileTree) {
        this.fileTree = fileTree;
        updateEnabledState();
    }
}
