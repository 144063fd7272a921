/*
 * Deletes the window's current stored filter. The action is enabled only when the FilterService
 * holds a filter with a non-negative id. On perform, it loads the UserParam row keyed by that id,
 * checks permission for the row's owning party and asks for confirmation unless forced. It then
 * flags a clone of the row as deleted. The clone is scheduled asynchronously, and doAsync sends it
 * with the "client.common.update-tables" server command.
 */
package com.evtator.client.javaclient.storedfilters;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ServerCommandAction;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.filter.FilterService;
import com.evtator.client.support.filter.QueryFilter;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.impl.UserParam;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.awt.event.ActionEvent;

/**
 * Delete the currently selected stored filter by marking it as deleted
 * on the server.
 */
public class DeleteFilterUIAction extends AbstractFilterUIAction {

    public DeleteFilterUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        this.appSession = appSession;
    }

    public boolean calculateEnabledState() {
        if (!super.calculateEnabledState()) {
            return false;
        }
        FilterService filterService = window.getService(FilterService.class);
        // A negative id marks a filter that has no stored row. For example, id -1 disables the
        // action while id 0 enables it.
        return filterService != null && filterService.getFilter() != null && filterService.getFilter().getId() >= 0;
    }

    public void uiActionPerformed(ActionEvent e) {
        FilterService filterService = window.getService(FilterService.class);

        if (filterService == null) {
            return;
        }

        final QueryFilter filter = filterService.getFilter();
        if (filter == null || filter.getId() < 0) {
            return;
        }
        final int filterId = filter.getId();

        // check permission:
        CachedTables cachedTables = appSession.getCachedTables();
        // The filter id is the primary key of its UserParam row. A missing row is treated as an
        // inconsistent state and throws, rather than returning silently.
        UserParam userParam = (UserParam) (Object) cachedTables.getEntry(UserParam.newPk(filterId));
        if (userParam == null) {
            throw new IllegalStateException("filter " + filterId + " not found in user-param table");
        }
       // Permission is checked against the filter owner's party. A user holding only
       // "userparam_party" can therefore delete only their own filters, and a refusal shows the
       // info dialog inside checkPermission.
       if (!CreateFilterUIAction.checkPermission(userParam.getPartyId(), appSession, window)) {
            return;
       }

        String title = appSession.getLocalizedString("action-filter-delete-title");
        String message = appSession.getLocalizedString("action-filter-delete-message", userParam.getName());
        // A forced action skips the confirmation dialog. A declined dialog sends nothing.
        if (isForce() || DialogFactory.showConfirmDialog(title, message, window.getWindowComponent())) {
            // Mark the filter as deleted and store it asynchronously:
            AXml userParams = AXml.createElement("user_params");
            AXml userParamXml = userParam.xml().cloneMutableDeep();
            userParams.appendChild(userParamXml);
            // The deleted flag is set on the clone appended to user_params, not on userParam.xml()
            // itself.
            DXml.setDeleted(userParamXml, true);
            // The user_params element travels as the action's user parameter and is read back in
            // doAsync.
            scheduleAsync("storeUserParamsAndResetFilter", userParams);
        }
    }

    public void doAsync(Action action) throws Throwable {
        // The payload is the single-row user_params element built in uiActionPerformed.
        AXml userParams = (AXml) action.getUserParam();
        Action cmdAction = new ServerCommandAction(appSession, "client.common.update-tables", userParams);
        action.executeNextEx(cmdAction);
    }
}
