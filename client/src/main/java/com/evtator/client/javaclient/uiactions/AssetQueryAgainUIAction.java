/*
 * Re-runs the window's current asset query after letting the user edit its criteria. A listener is
 * registered as a window service on construction and recomputes the enabled state whenever the
 * search definition changes; dispose deregisters it. The action copies the current query's search
 * XML and id into a new XMLAssetQuery and passes it to
 * AssetQueryUIAction.openDialogAndExecuteQuery.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.assetquery.AbstractAssetQueryServiceListener;
import com.evtator.client.support.assetquery.AssetQuery;
import com.evtator.client.support.assetquery.AssetQueryInterface;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * This actions supports executing the current query again, maybe with changed search criteria
 */
public class AssetQueryAgainUIAction extends UIAction {

    /**
     * Held in a final field so dispose can deregister the exact instance that the constructor
     * registered.
     */
    private final AssetQueryInterface.AssetQueryServiceListener queryServiceListener = new AbstractAssetQueryServiceListener() {
        @Override
        public void searchDefinitionChanged(AssetQueryInterface service, AssetQuery query) {
            updateEnabledState();
        }
    };

    public AssetQueryAgainUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);

        AbstractWindow win = getAbstractWindow();
        // Without an AbstractWindow nothing is registered, and dispose skips deregistration by the
        // same check.
        if (win != null) {
            win.registerService(AssetQueryInterface.AssetQueryServiceListener.class,
                                queryServiceListener);
        }
    }

    @Override
    public void dispose() {
        AbstractWindow win = getAbstractWindow();
        if (win != null) {
            win.deregisterService(AssetQueryInterface.AssetQueryServiceListener.class,
                                  queryServiceListener);
        }

        super.dispose();
    }

    /**
     * This action is only enabled if the underlying window has a current query
     * @return true, if the query-again action should be enabled, false if it shouldn't
     */
    @Override
    public boolean calculateEnabledState() {
        if (!super.calculateEnabledState()) {
            return false;
        }

        // Requires an online session, an AbstractWindow and an enabled window before consulting
        // the query service. The action is enabled only when that service exists and holds a
        // current query.
        if (appSession != null && appSession.isOnline() && getAbstractWindow() != null && window.isWindowEnabled()) {
            AssetQueryInterface queryService = window.getService(AssetQueryInterface.class);
            return queryService != null  && queryService.getCurrentQuery() != null;
        } else {
            return false;
        }
    }

    public void uiActionPerformed(ActionEvent e) throws XMLEditorException {
        AssetQueryInterface queryService = window.getService(AssetQueryInterface.class);
        // Both early returns mirror calculateEnabledState, so a trigger without a service or
        // without a current query does nothing.
        if (queryService == null) {
            return;
        }

        AssetQuery query = queryService.getCurrentQuery();
        if (query == null) {
            return;
        }

        // A fresh XMLAssetQuery is built from the current search XML and given the current query's
        // id before the dialog opens.
        XMLAssetQuery newQuery = new XMLAssetQuery(query.getSearchXml(), true);
        newQuery.setId(query.getId());

        AssetQueryUIAction.openDialogAndExecuteQuery(newQuery, getAbstractWindow(), logger);
    }
    
}
