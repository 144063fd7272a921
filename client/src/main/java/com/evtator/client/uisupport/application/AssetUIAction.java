/*
 * Keeps an action's enabled state in step with the current asset selections, asset locks and three
 * permission-related cached tables. Construction disables the action and registers it with the
 * cached-table manager, the controller's and window's selection sets and the locked-object
 * observable. initPhase2 adds the component's own selections, and dispose removes each of these
 * registrations. Every notification ends in doUpdate, which asks an external handler or the
 * subclass's calculateEnabledState and applies the result. Lock notifications that arrive off the
 * Swing event thread are reposted and reach doUpdate through run.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.CachedTablesListener;
import com.evtator.client.support.application.LockedObjects;
import com.evtator.client.support.application.Selection;
import com.evtator.client.support.application.SelectionListener;
import com.evtator.client.support.application.SelectionSet;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.DefaultAssetManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.data.CachedTables;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.xml.AXml;

import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

/**
 * Base class for all actions which manipulates the selection(s). Provides basic enabledState logic.
 * Implementations have to override {@link #calculateEnabledState()}.
 */
public abstract class AssetUIAction extends UIAction implements Observer, SelectionListener, CachedTablesListener, Runnable{

    protected DefaultAssetManager assetManager;
    protected LockedObjects lockedObjects;
    protected AssetApplication windowAssetApplication;

    /**
     * Selections of the component captured in initPhase2, kept so dispose unregisters from exactly
     * those; stays null when initPhase2 registered nothing.
     */
    private List<Selection> componentSelections;
    /**
     * True only while the external handler decides, so a nested doUpdate on this action during
     * that call uses calculateEnabledState instead of asking the handler again.
     */
    private boolean externalActionHandlerCalled;

    public AssetUIAction(final ApplicationSession appSession, final AppWindow window, final AXml actionXml) {
        super(appSession, window, actionXml);
        init();
    }

    public AssetUIAction(final UIActionController uiActionController, final AXml actionXml, final AXml menuItemXml) {
        super(uiActionController, actionXml, menuItemXml);
        init();
    }

    private void init() {
        // The action stays disabled until a doUpdate computes true.
        setEnabled(false);
        lockedObjects = getApplication().getLockedObjects();
        getApplication().getCachedTablesManager().addCachedTablesListener(this);
        // Subclasses returning false skip both selection sets, so only table and lock changes then
        // trigger updates.
        if (addSelectionListeners()) {
            if (uiActionController != null) {
                SelectionSet selectionSet = uiActionController.getSelections();
                if (selectionSet != null) {
                    selectionSet.addSelectionListener(this);
                }
            }
            window.getSelections().addSelectionListener(this);
        }
        if (lockedObjects != null) {
            lockedObjects.addObserver(this);
        }

        assetManager = AbstractApplication.getInstance().getAssetManager();
        windowAssetApplication = window.getAssetApplication();
    }

    @Override
    public void setUiActionController(UIActionController uiActionController) {
        // The listener moves from the old controller's selection set to the new one before super
        // stores the new controller; passing the same controller again changes nothing, which
        // avoids a second registration.
        if (addSelectionListeners() && this.uiActionController != uiActionController) {
            if (this.uiActionController != null) {
                SelectionSet selectionSet = this.uiActionController.getSelections();
                if (selectionSet != null) {
                    selectionSet.removeSelectionListener(this);
                }
            }
            if (uiActionController != null) {
                SelectionSet selectionSet = uiActionController.getSelections();
                if (selectionSet != null) {
                    selectionSet.addSelectionListener(this);
                }
            }
        }
        super.setUiActionController(uiActionController);
    }

    @Override
    public void initPhase2() {
        super.initPhase2();
        if (component != null && addSelectionListeners()) {
            componentSelections = MiscUtil.newArrayList();
            for (Selection s : component.getContext().getSelections()) {
                componentSelections.add(s);
                s.addSelectionListener(this);
            }
        }
    }

    /**
     * Override and return false if you don't want to listen to selection changes.
     * @return true if the instance uses selections.
     */
    protected boolean addSelectionListeners(){
        return true;
    }

    @Override
    public void dispose() {
        // Undoes every registration made in init and initPhase2 before the superclass disposes;
        // the null checks allow disposing when a controller, window or selection set is absent.
        getApplication().getCachedTablesManager().removeCachedTablesListener(this);
        if (componentSelections != null) {
            for (Selection s : componentSelections) {
                s.removeSelectionListener(this);
            }
        }
        if (uiActionController != null) {
            SelectionSet selectionSet = uiActionController.getSelections();
            if (selectionSet != null) {
                selectionSet.removeSelectionListener(this);
            }
        }
        if (window != null){
            SelectionSet selections = window.getSelections();
            if (selections != null) {
                selections.removeSelectionListener(this);
            }
        }
        if (lockedObjects != null) {
            lockedObjects.deleteObserver(this);
        }
        super.dispose();
    }

    @Override
    public void disposeForce() {
        // Only drops references; listener removal is left to dispose.
        assetManager = null;
        lockedObjects = null;
        windowAssetApplication = null;
        super.disposeForce();
    }

   /**
    * Returns true at the first selected asset that lockedObjects reports as locked; a null
    * selection or one with no assets yields false, and each checked selection logs its outcome.
    */
   public boolean isLocked() {
       AssetSelection selection = getAssetSelection();
       if (selection != null) {
           AssetRef[] selectedAssets = selection.getAssets();
           for (int i = 0; i < selectedAssets.length; i++) {
               if (lockedObjects.isLocked(selectedAssets[i])) {
                   enabledStateLogger.info("Asset " + selectedAssets[i] + " locked");
                   return true;
               }
           }
           enabledStateLogger.info("No asset locked");
       }
       return false;
   }

   /**
    * @return true if all selected assets belong to the session's database
    */
   public boolean isOnlineDatabase() {
       AssetSelection selection = getAssetSelection();
       if (selection != null) {
           AssetRef[] selectedAssets = selection.getAssets();
           String sessionDbName = appSession.getDatabaseName();
           // Any asset whose database name differs from the session's makes the result false: with
           // session database A and assets in A and B, the second asset ends the loop. A null or
           // empty selection yields true.
           for (int i = 0; i < selectedAssets.length; i++) {
               if (!selectedAssets[i].getAsset().getDBName().equals(sessionDbName)) {
                   enabledStateLogger.info("Asset not online: " + selectedAssets[i]);
                   return false;
               }
           }
           enabledStateLogger.info("All assets online");
       }
       return true;
   }

    @Override
    public void update(Observable o, Object arg) {
        // Lock notifications can come from any thread; off the event thread the update is queued
        // with invokeLater(this) and reaches doUpdate through run.
        if (SwingUtilities.isEventDispatchThread()) {
            doUpdate();
        } else {
            SwingUtilities.invokeLater(this);
        }
    }

    @Override
    public final void run() {
        doUpdate();
    }

    @Override
    public void selectionChanged(Selection selection) {
        doUpdate();
    }

    @Override
    public void tableChanged(final String tableName, final Collection<CachedTables.RecordEvent> changedRecords) {
        // Only these three tables recompute the state; changes to any other table are ignored.
        if ("party_role".equals(tableName) || "role_permission".equals(tableName) || "permission_key".equals(tableName)) {
            doUpdate();
        }
    }

    @Override
    public void tablesChanged() {
    }

    protected void doUpdate() {
        // A disposed action, or one whose window is closing, keeps its current enabled state.
        if (isDisposed()) {
            return;
        }
        if (!SwingUtilities.isEventDispatchThread()) {
            // A call from another thread is only logged with a stack trace and then carries on.
            logger.log(Level.WARNING, "AssetUIAction.doUpdate must be called in EDT", new Exception());
        }
        if (window != null && window.isClosing()){
        	return;
        }
        UIActionHandler handler;
        boolean newEnabledState;
        if (!externalActionHandlerCalled && (handler = getExternalActionHandler()) != null) {
            try {
                externalActionHandlerCalled = true;
                newEnabledState = handler.isUIActionEnabled(this);
            } finally {
                externalActionHandlerCalled = false;
            }
        } else {
            try {
                newEnabledState = calculateEnabledState(); // must be implemented in subclasses
            }catch(Exception e) {
                // A failing calculateEnabledState is logged and disables the action instead of
                // propagating the exception.
                logger.log(Level.SEVERE, "Exception in calculateEnabledState", e);
                newEnabledState = false;
            }
        }
        setEnabled(newEnabledState);
    }

    @Override
    public AXml getServerEventInfo(final String eventKey) {
        // Without a selection, or with an empty one, the superclass's event info is used.
        // Otherwise an events element gets one event per selected asset, targeting
        // CustomAssetEvent with the event key as method, asset id and version as param0 and
        // param1, and 0 as param2; two selected assets give two event children.
        AssetSelection selection = getAssetSelection();
        if (selection == null) {
            return super.getServerEventInfo(eventKey);
        }
        AssetRef[] assets = selection.getAssets();
        if (assets.length == 0) {
            return super.getServerEventInfo(eventKey);
        }
        AXml eventsXml = AXml.createElement("events");
        for (AssetRef assetRef : assets) {
            AXml eventXml = AXml.createElement("event");
            eventXml.setAttr("target", "CustomAssetEvent");
            eventXml.setAttr("method", eventKey);
            eventXml.setAttr("param0", assetRef.getId());
            eventXml.setAttr("param1", assetRef.getVersion());
            eventXml.setAttr("param2", 0);
            StorageItem storage = assetRef.getAsset().struct().getStorageItem("master");
            // param3 carries the file system name of the asset's master storage item and is left
            // out when the asset has none.
            if (storage != null) {
                eventXml.setAttr("param3", storage.getFilesysName());
            }
            eventsXml.appendChild(eventXml);
        }
        return eventsXml;
    }

    /**
     * Gets the asset selection of UIActionController selection. This method should be called in enabled state calculation
     * only.
     */
    protected AssetSelection getAssetSelection() {
        // Resolves the selection of type AssetSelection through getSelection; callers in this
        // class treat a null result as no selection.
        return getSelection(AssetSelection.class);
    }
}
