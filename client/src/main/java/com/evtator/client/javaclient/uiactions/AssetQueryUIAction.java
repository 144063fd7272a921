/*
 * Starts a new asset search from a freshly built query. The constructor computes the enabled
 * state, then registers a ConnectionObserver with the application's connection observable so the
 * state is recomputed on every connection change; dispose removes it. openDialogAndExecuteQuery is
 * shared with AssetQueryAgainUIAction: it shows the query's search XML in the dialog and, on OK,
 * executes the query through the window's query service.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.ConnectionListener;
import com.evtator.client.support.application.ConnectionObservable;
import com.evtator.client.support.assetquery.AssetQueryInterface;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.dialogs.AssetQueryDialog4;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opens the asset search dialog and executes the new query in the window's query service.
 */
public class AssetQueryUIAction extends UIAction {
    
    // Observable for connection state changes
    private ConnectionObservable connectionObservable;
    // Observer that listens for changes in the connection state
    private ConnectionObserver connectionObserver;
    
    public AssetQueryUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        // Computed before the observer is registered, so the initial state reflects the connection
        // at construction time.
        setEnabled(calculateEnabledState());

        connectionObserver = new ConnectionObserver();
        connectionObservable = getApplication().getConnectionObservable();
        connectionObservable.addConnectionListener(connectionObserver);
    }

    private AssetQueryInterface getQueryService() {
        return window.getService(AssetQueryInterface.class);
    }


    /**
     * This action is only enabled if the underlying window has a query service that allows generic queries,
     * the window is enabled and the session is online
     * @return true, if the query action should be enabled, false if it shouldn't
     */
    @Override
    public boolean calculateEnabledState() {
        AssetQueryInterface queryService = getQueryService();
        // Enabled only when the window has a query service that allows generic queries and reports
        // a non-zero query type, the window is enabled, and the session is online. A missing
        // service short-circuits before any other call.
        return queryService != null && window.isWindowEnabled() && queryService.isGenericQueryAllowed()
                && queryService.getQueryType() != 0
                && appSession.isOnline();
    }


    /**
     * Each connection event recomputes the full enabled state, ignoring the isOnline and
     * isReconnect arguments and reading appSession.isOnline() instead.
     */
    public class ConnectionObserver implements ConnectionListener {
        public void connectionStateChanged(ApplicationSession appSession, boolean isOnline, boolean isReconnect) {
            setEnabled(calculateEnabledState());
        }
    }
    @Override
    public void dispose() {
        connectionObservable.removeConnectionListener(connectionObserver);
    }

    public void uiActionPerformed(ActionEvent e) throws XMLEditorException {
        XMLAssetQuery query = new XMLAssetQuery();
        openDialogAndExecuteQuery(query, getAbstractWindow(), logger);
    }
    
    public static void openDialogAndExecuteQuery(final XMLAssetQuery query, final AbstractWindow window, final Logger logger) {
        final AXml searchXml = query.getSearchXml();
        
        AssetQueryDialog4.showDialog("dialog-asset-search", searchXml, true, window, new AbstractWindow.DialogCloseHandler() {
            public void onOk(AbstractWindow dialog) {
                dialog.close();
                
                if (logger.isLoggable(Level.FINEST))
                    logger.log(Level.FINEST, "asset search Xml: ", searchXml);
                
                logger.info("execute new query");
                // The query service is looked up when OK is pressed rather than up front; with no
                // service the dialog closes and nothing is executed.
                AssetQueryInterface queryService = window.getService(AssetQueryInterface.class);
                if (queryService != null) {
                    // Execution parameters carry the window and its default action state listener,
                    // and the window title is updated after the query is submitted.
                    queryService.executeQuery(query, new AssetQueryInterface.ExecutionParams(window, window.getDefaultActionStateListener()));
                    queryService.updateWindowTitle();
                }
            }

            public void onCancel(AbstractWindow dialog) {
                dialog.close();
            }
        });
    }

}
