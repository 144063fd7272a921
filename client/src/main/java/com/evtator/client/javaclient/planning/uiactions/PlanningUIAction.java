/*
 * Abstract base for planning actions. It registers a connection listener at construction and, once
 * the window offers a PlanningModel service, observes the planning component's tile selection and
 * the window's asset selection. Each of these events ends in doUpdate, which recomputes the
 * enabled state. uiActionPerformed hands the work to planningUIActionPerformed with a listener
 * that reloads the planning model when the action completes, and restores the asset tree if the
 * subclass call throws. Helpers forward asset updates to the model and run work through
 * AsyncUIAction. dispose removes the connection and tile listeners.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.PlanningComponent;
import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.javaclient.planning.TileSelection;
import com.evtator.client.support.action.AbstractActionStateListener;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.application.AppServiceRef;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.ConnectionListener;
import com.evtator.client.support.application.Selection;
import com.evtator.client.support.application.SelectionListener;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Observable;
import java.util.Observer;

import javax.swing.SwingUtilities;

//Abstract UIAction for planning, provides connection, tile selection and asset selection observation.

public abstract class PlanningUIAction extends UIAction {

    protected ConnectionObserver connectionObserver;
    protected TileSelection tileSelection;
    protected TileSelectionObserver tileSelectionObserver;
    /**
     * Starts as an empty reference, so the update helpers can call getService before localInit
     * replaces it.
     */
    protected AppServiceRef<PlanningModel> planningModelRef = new AppServiceRef<PlanningModel> ();

    public PlanningUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        // The connection observer is registered for the lifetime of the action and is removed
        // again in dispose.
        this.connectionObserver = new ConnectionObserver();
        getApplication().getConnectionObservable().addConnectionListener(connectionObserver);
        // Called here and again from initPhase2. If the PlanningModel service is not yet available
        // at construction, the second call still makes the registration.
        localInit();
    }

    /**
     * Initialization of inheriting actions.
     */
    public void initPhase2() {
        super.initPhase2();
        localInit();
    }

    private void localInit() {
        // A non-null tileSelectionObserver marks registration as done. This keeps repeated calls
        // from adding a second tile observer or a second asset selection listener.
        if (this.tileSelectionObserver == null) {
            PlanningModel planningModel = window.getService(PlanningModel.class);
            // The reference is replaced on every attempt, including with a null model, until a
            // model is found.
            planningModelRef = new AppServiceRef<PlanningModel> (planningModel);
            if (planningModel != null) {
                PlanningComponent planningComponent = planningModel.getPlanningComponent();
                tileSelectionObserver = new TileSelectionObserver();
                tileSelection = planningComponent.getTileSelection();
                tileSelection.addObserver(tileSelectionObserver);

                AssetSelection assetSelection = planningComponent.getController().getAppWindow().getAssetSelection();
                // Changes to the window's asset selection also lead to doUpdate, just as tile
                // selection changes do.
                assetSelection.addSelectionListener(new SelectionListener() {
                    @Override
                    public void selectionChanged(Selection selection) {
                        doUpdate();
                    }
                });
            }
        }
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {
        try {
            // With performReload true (the default), the planning model is reloaded when the
            // action has ended (a reload while it runs replaces the tiles it works on); subclasses
            // return false to skip it.
            planningUIActionPerformed(event, performReload() ? new AbstractActionStateListener(true, false) {

                @Override
                public void stateChanged(Action action, Action.ActionState newState) {
                    PlanningModel planningModel = window.getService(PlanningModel.class);
                    // The service is looked up again when the state changes, rather than read from
                    // planningModelRef, and the reload happens only for a complete state.
                    if (planningModel != null && newState.isCompleteState()) {
                        planningModel.reload();
                    }
                }
            } : null);
        } catch (Exception e) { // restore the asset tree of the planning model on failure
            PlanningModel planningModel = planningModelRef.getService();
            if (planningModel != null) {
                planningModel.restoreAssetTree();
            }
            // The exception is rethrown after the restore, so the caller still sees the failure.
            throw e;
        }
    }

    /**
     * stateListener is null when performReload returns false. Otherwise the subclass must attach
     * it to its work, or the reload never happens.
     */
    public abstract void planningUIActionPerformed(ActionEvent event, ActionStateListener stateListener ) throws Exception;

    /**
     * Prepare Action for dispose. Deregister observers and listeners.
     * Overwritten to deregister observers and listeners.
     * @see com.evtator.client.uisupport.application.UIAction#dispose()
     */
    @Override
    public void dispose() {
        getApplication().getConnectionObservable().removeConnectionListener(connectionObserver);

        if (tileSelection != null) {
            tileSelection.deleteObserver(tileSelectionObserver);
        }
        // Clearing tileSelection makes ConnectionObserver skip doUpdate for connection events that
        // arrive after dispose.
        tileSelection = null;
    }

    /**
     * ConnectionListener.
     */
    public class ConnectionObserver implements ConnectionListener {

        @Override //ConnectionListener
        public void connectionStateChanged(ApplicationSession appSession, boolean isOnline, boolean isReconnect) {
            // The update is queued on the Swing event thread instead of running in the caller's
            // thread.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    if (tileSelection != null) {
                        doUpdate();
                    }
                }
            });
        }
    }

    /**
     * Tile selection observer.
     */
    class TileSelectionObserver implements Observer {
        @Override //Observer
        public void update(final Observable o, final Object arg) {
            // Runs on whatever thread notifies the tile selection's observers.
            doUpdate();
        }
    }

    /**
     * A hook that subclasses may override to do more than refresh the enabled state.
     */
    protected void doUpdate() {
        updateEnabledState();
    }

    /*
     * Update a single asset in tree and model */
    public void updateAsset(final AssetRef assetRef, final ActionStateListener stateListener) {
        PlanningModel planningModel = planningModelRef.getService();
        if (planningModel != null) {
            // A single asset is wrapped in a one-element array so it can use the array form of
            // updateAssets.
            planningModel.updateAssets(new AssetRef[]{assetRef}, true, stateListener);
        }
    }

    /*
    * Update additional assets in tree and model */
    public void updateAssets(final Collection<AssetRef> assetCollection, final ActionStateListener stateListener) {
        PlanningModel planningModel = planningModelRef.getService();
        if (planningModel != null) {
            planningModel.updateAssets(assetCollection, true, stateListener);
        }
    }

    /*
    * Update additional assets in tree and model */
    public void updateAssets(final AssetRef[] assetRefs, final ActionStateListener stateListener) {
        PlanningModel planningModel = planningModelRef.getService();
        if (planningModel != null) {
            planningModel.updateAssets(assetRefs, true, stateListener);
        }
    }

    /**
     * Subclasses override this to return false when their action must not trigger a reload.
     */
    protected boolean performReload() {
        return true;
    }

    protected void scheduleAsync(final String actionName, final String description, final Object userParam, final ActionStateListener stateListener) {
        final AsyncUIAction async = new AsyncUIAction(window, description) {
            @Override
            protected void execute() throws Throwable {
                // The progress is shown as indeterminate, and the work itself is handed to this
                // action's doAsync.
                setIndeterminate(true);
                PlanningUIAction.this.doAsync(this);
            }
            @Override
            protected void doInEventDispatchThread(Action.ActionState state) {
                // State callbacks are routed to this action's doInEventDispatchThread together
                // with the async action that raised them.
                PlanningUIAction.this.doInEventDispatchThread(this, state);
            }
        }.setName(actionName).setUserParam(userParam);
        // When no description is given, the action's own text labels the action context instead.
        String desc = description != null ? description : getText();
        async.setActionContext(new Action.ActionContext(desc, getIcon()));
        async.addStateListener(stateListener);
        async.start();
    }

}
