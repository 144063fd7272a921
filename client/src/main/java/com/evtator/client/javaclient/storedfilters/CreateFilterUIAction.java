package com.evtator.client.javaclient.storedfilters;

import com.evtator.client.support.applet.util.CallBack;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.PermissionManager;
import com.evtator.client.support.filter.FilterService;
import com.evtator.client.support.filter.QueryFilter;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.support.xml.AXml;

import java.awt.Window;
import java.awt.event.ActionEvent;

/**
 * Open the dialog for editing a newly created stored filter.
 */
public class CreateFilterUIAction extends AbstractFilterUIAction {

    public CreateFilterUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {
        // The service is looked up per invocation because it may appear or disappear after the
        // action was enabled.
        final FilterService filterService = window.getService(FilterService.class);

        // The permission is checked against the current user, since a new filter is owned by that
        // user.
        if (filterService == null || !checkPermission(appSession.getUserID(), appSession, window)) {
            return;
        }

        // Create the filter:
        QueryFilter filter = filterService.newFilter();
        // The filter becomes current only when the dialog is confirmed; on cancel the service
        // keeps its previous filter.
        EditFilterUIAction.showFilterEditDialog(getAbstractWindow(), filterService, filter, new CallBack<QueryFilter>() {
            public void call(QueryFilter filter) {
                filterService.setFilter(filter);
            }
        });
    }

    /**
     * Check permission for user parameters.
     * @param partyId owner of the filter to edit
     * @param appSession the application session
     * @param window the parent window of the info dialog
     * @return true if the current user is allowed to edit the filter
     */
    public static boolean checkPermission(int partyId, ApplicationSession appSession, AppWindowBase window) {
        if (appSession == null) {
            return false;
        } else if (PermissionManager.getPermission("userparam_all")) {
            return true;
        } else if (PermissionManager.getPermission("userparam_party") && partyId == appSession.getUserID()) {
            return true;
        } else {
            // A null window still shows the dialog, just without an owner.
            Window owner = window != null ? window.getWindowComponent() : null;
            DialogFactory.showInfoDialog(appSession.getLocalizedString("action-filter-no-permission-title"),
                    appSession.getLocalizedString("action-filter-no-permission"), owner);
            return false;
        }
    }
}
