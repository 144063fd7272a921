/*
 * Shows the network around a single selected asset in a detail view and loads that network in the
 * background. Selection events from the asset table reach handleSelectionChanged, which calls
 * showAsset only when the set of selected assets actually changes. showAsset cancels any pending
 * load and starts an AsyncUIAction that fetches NetworkViewData off the event thread, then hands
 * it to the NetworkPanel's controller on the event thread. loadAction is shared with
 * updateCursorRunnable, which shows a wait cursor only if a load is still running 200 ms after it
 * started. The relation delegate calls showAsset directly and mutes selection handling while it
 * rewrites the table query.
 */
package com.evtator.client.javaclient.assetquery2.networkview;

import com.evtator.client.javaclient.assetquery2.detailview.AbstractAssetDetailView;
import com.evtator.client.javaclient.assettable.AssetTableModel;
import com.evtator.client.javaclient.assettable.AssetViewerDropHandler;
import com.evtator.client.javaclient.assettable.AssetViewerEventHandler;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.misc.Ref;
import com.evtator.client.support.applet.misc.ScheduledRunnable;
import com.evtator.client.support.applet.util.Functions;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.Selection;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.assetquery.AssetNetworkViewUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.scenegraph.platform.Java2DPlatform;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.networkview.NetworkViewData;
import com.evtator.support.util.dialogdef.GalleryDef;

import java.awt.Cursor;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

public class AssetNetworkDetailView extends AbstractAssetDetailView {

    static {
        // Runs once when the class loads, so the Java2D platform is installed before any instance
        // builds its scene-graph panel in createDetailPanel.
        Java2DPlatform.ensureInstalled();
    }

    private NetworkPanel networkPanel;
    /**
     * Owner window for the AsyncUIAction, taken from the docking context once in the constructor.
     */
    private AppWindowBase window;
    /**
     * The load currently in flight, or null when none is pending. It is set in showAsset and
     * cleared on completion or cancellation, and updateCursorRunnable reads it to decide whether
     * to show the wait cursor.
     */
    private AsyncUIAction loadAction;

    /**
     * When data is loaded by AsyncUIAction the selection change is fired even witch silences it for now
     */
    private boolean selectionChangeHandlingDisabled = false;

    /**
     * The last asset set seen, used to ignore repeated selection events. showAsset overwrites it
     * with the single shown asset, or with null when the view is cleared.
     */
    private Set<AssetRef> selectedAssets = new LinkedHashSet<>();

    public AssetNetworkDetailView(DockableComponent dockableComponent, AssetTableModel model, ExprEvaluator exprEvaluator,
            AssetViewerEventHandler assetViewerEventHandlerOpt, AssetViewerDropHandler dropHandler,
            GalleryDef galleryDef, String key) {
        super(dockableComponent, model, exprEvaluator, assetViewerEventHandlerOpt, dropHandler, galleryDef, key);
        window = dockableComponent.getContext().getController().getWindow();
    }

    @Override
    protected JComponent createDetailPanel(DockableComponent dockableComponent) {
        // The delegate keeps a back-reference to this view, so clicks on relations inside the
        // panel come back through showAsset.
        networkPanel = new NetworkPanel(new NetworkViewControllerDelegateImpl(this));
        return networkPanel;
    }

    // block selection change evens until asynchronously loaded data has been set

    @Override
    protected void handleSelectionChanged(Selection selection) {

        if (selectionChangeHandlingDisabled) {
            return;
        }

        if (selection.getSelectionClass() == AssetSelection.class) {
            AssetSelection assetSelection = (AssetSelection) selection;
            // reflect only changes to the selection vector, not CTRl+click etc.
            Set<AssetRef> tmpSelectedAssets = new LinkedHashSet<>();
            for (AssetRef asset : assetSelection.getSelectedItems()) {
                tmpSelectedAssets.add(asset);
            }
            // Order-insensitive set comparison. If {A} is selected again, or {A,B} arrives as
            // {B,A}, the method returns here and no reload happens.
            if (tmpSelectedAssets.equals(selectedAssets)) {
                return;
            }

            selectedAssets = tmpSelectedAssets;

            // show the asset only if exactly one is selected
            List<AssetRef> selectedAssets = Functions.seq(assetSelection.getSelectedItems()).toList();
            // With one asset selected, that asset's network is loaded. With zero or several, for
            // example {A,B}, showAsset(null) clears the network view.
            if (selectedAssets.size() == 1) {
                showAsset(selectedAssets.get(0));
            } else {
                showAsset(null);
            }
        }
    }

    public void setSelectionChangeHandlingDisabled(boolean disabled) {
        this.selectionChangeHandlingDisabled = disabled;
    }

    public void showAsset(AssetRef assetRef) {
        // Cancelling the previous load matters when the user selects quickly: the stale action's
        // completion callback checks isCanceled and does not overwrite the newer view.
        if (loadAction != null) {
            loadAction.cancelExecution();
            loadAction = null;
        }
        // Scheduled before the null check. For a null asset, loadAction is already null when the
        // runnable fires, so no wait cursor appears.
        updateCursorRunnable.schedule(200);
        if (assetRef == null) {
            selectedAssets = null;
            // Passing null to the controller empties the displayed network.
            networkPanel.getController().modelChanged(null);
            return;
        }
        selectedAssets = new LinkedHashSet<>();
        selectedAssets.add(assetRef);

        loadAction = new AsyncUIAction(window, ApplicationSession.getSession().getLocalizedString("loading")) {

            // Carries the loaded data from the background execute step to the event-thread
            // callback.
            Ref<NetworkViewData> dataRef = Ref.create();

            @Override
            protected void execute() throws UserCancelledException, Throwable {
                // Runs off the event thread. The action itself is passed to the loader, which
                // allows the load to observe cancellation.
                dataRef.set(AssetNetworkViewUtil.loadData(assetRef, this));
            }

            @Override
            protected void doInEventDispatchThread(Action.ActionState state) {
                // Restores the default cursor that updateCursorRunnable may have switched to the
                // wait cursor.
                setCursor(Cursor.getDefaultCursor());
            }

            @Override
            protected void doInEventDispatchThread() {
                if (isCanceled()) {
                    return;
                }
                NetworkViewData data = dataRef.get();
                networkPanel.getController().modelChanged(data);
                // Cleared only after a successful, uncancelled load, so a later
                // updateCursorRunnable run sees no pending load.
                loadAction = null;
            }
        };
        loadAction.start();
    }

    // Set busy cursor in 200ms
    private final ScheduledRunnable updateCursorRunnable = new ScheduledRunnable() {

        @Override
        public void execute() {
            // Only a load that is still pending 200 ms after showAsset gets a wait cursor, so fast
            // loads never change the cursor.
            if (loadAction != null) {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            }
        }
    };
}
