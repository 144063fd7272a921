/*
 * Pages through the results of the window's current asset query, forward or backward depending on
 * the action XML. The constructor registers a query listener on the window so the enabled state is
 * recomputed whenever a query finishes, is canceled or fails, and dispose removes that listener
 * again. Performing the action computes the next or previous start row from the current query's
 * start row and row limit and asks the query service to continue from there. When that
 * continuation reaches a complete state, the window's default state listener is told, the enabled
 * state is refreshed and the asset viewer is scrolled back to its top-left corner.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.assettable.AssetViewer;
import com.evtator.client.support.action.AbstractActionStateListener;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.assetquery.AbstractAssetQueryServiceListener;
import com.evtator.client.support.assetquery.AssetQuery;
import com.evtator.client.support.assetquery.AssetQueryInterface;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;

/**
 * UI action handler that will continue or fetch a new set of asset results from the service
 * that supports the {@link com.evtator.client.support.assetquery.AssetQueryInterface}.
 */
public class QueryContinueUIAction extends UIAction {

    /**
     * True only when the action XML's direction attribute is exactly "forward"; any other value,
     * or none, makes this a backward action.
     */
    private boolean isForwardSearch;

    /**
     * Stays null when no AbstractWindow is available, which dispose relies on by checking for the
     * window again before deregistering.
     */
    private AssetQueryInterface.AssetQueryServiceListener listener;

    public QueryContinueUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        isForwardSearch = "forward".equals(actionXml.get("@direction"));
        AbstractWindow win = getAbstractWindow();
        if (win != null) {
            listener = new AbstractAssetQueryServiceListener() {
                @Override
                public void queryFinished(AssetQueryInterface service, AssetQuery query) {
                    updateEnabledState();
                }

                @Override
                public void queryCanceled(AssetQueryInterface service, AssetQuery query) {
                    updateEnabledState();
                }

                @Override
                public void queryError(AssetQueryInterface service, AssetQuery query, Throwable ex) {
                    updateEnabledState();
                }
            };
            // Registering under the listener interface lets the window's query service reach this
            // action without a direct reference; dispose must undo it with the same key and
            // instance.
            win.registerService(AssetQueryInterface.AssetQueryServiceListener.class, listener);
        }
    }

    @Override
    public void dispose() {
        AbstractWindow win = getAbstractWindow();
        if (win != null) {
            // Removes the listener registered in the constructor so a disposed action no longer
            // receives query events.
            win.deregisterService(AssetQueryInterface.AssetQueryServiceListener.class, listener);
        }
    }

    /**
     * Performs the UI action and starts a query to continue or fetch a new set of results.
     *
     * @param e  ignored
     * @see ActionEvent
     */
    @Override
    public void uiActionPerformed(ActionEvent e) {
        logger.finer("uiActionPerformed");
        AssetQueryInterface queryService = window.getService(AssetQueryInterface.class);
        if (queryService == null) {
            return;
        }
        AssetQuery query = queryService.getCurrentQuery();
        if (query == null) {
            return;
        }
        // A row limit of zero or less means the query is not paged, so there is no next or
        // previous page to fetch.
        if (query.getRowLimit() <= 0) {
            return;
        }
        int startRowIndex;
        if (isForwardSearch) {
            if (!query.hasMoreRows()) {
                return;
            }
            // The next page starts right after the current one, e.g. start row 40 with limit 20
            // continues at row 60.
            startRowIndex = query.getStartRow() + query.getRowLimit();
        } else {
            // The previous page starts one limit earlier but never below zero, e.g. start 40 and
            // limit 20 gives 20, while start 10 and limit 20 gives max(-10, 0) = 0.
            startRowIndex = Math.max(query.getStartRow() - query.getRowLimit(), 0);
        }
        queryService.continueQuery(startRowIndex,
                new AssetQueryInterface.ExecutionParams(window, new AbstractActionStateListener(true, false) {
                    @Override
                    public void stateChanged(Action action, Action.ActionState newState) {
                        // Intermediate states are ignored; only a complete state triggers the
                        // follow-up steps.
                        if (newState.isCompleteState()) {
                            window.getDefaultActionStateListener().stateChanged(action, newState);
                            updateEnabledState();
                            Object assetViewerObj = queryService.getAssetViewer();
                            if (assetViewerObj instanceof AssetViewer) {
                                AssetViewer assetViewer = (AssetViewer) assetViewerObj;
                                // Scrolling to a 1x1 rectangle at the origin moves the viewer back
                                // to the top-left so the new page is shown from its first row.
                                assetViewer.getViewerComponent().scrollRectToVisible(new Rectangle(0, 0, 1, 1));
                            }
                        }
                    }
                }));
    }

    @Override
    public boolean calculateEnabledState() {
        AssetQueryInterface queryService = window.getService(AssetQueryInterface.class);
        if (queryService == null || !window.isWindowEnabled()) {
            return false;
        }
        AssetQuery query = queryService.getCurrentQuery();
        if (query == null) {
            return false;
        }
        // Forward is enabled while the query reports more rows; backward is enabled whenever the
        // current page does not start at row zero.
        return isForwardSearch ? query.hasMoreRows() : query.getStartRow() > 0;
    }
}
