/*
 * Edits the window's current filter. An existing stored filter (id >= 0) first needs its cached
 * UserParam row and permission for the row's owner, while an unsaved filter skips these checks.
 * showFilterEditDialog picks either the generic XML editor or the asset query dialog and runs the
 * callback only on OK. CreateFilterUIAction also reuses that callback path. In this action, the
 * callback saves stored filters through an async "client.common.update-tables" command and then
 * makes the edited filter the service's current filter.
 */
package com.evtator.client.javaclient.storedfilters;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ServerCommandAction;
import com.evtator.client.support.applet.util.CallBack;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.filter.FilterService;
import com.evtator.client.support.filter.QueryFilter;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.XMLDialogDescription;
import com.evtator.client.uisupport.application.XmlEditorAppDialog2;
import com.evtator.client.uisupport.dialogs.AssetQueryDialog4;
import com.evtator.model.corpus.impl.UserParam;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * Open the dialog for editing stored filters.
 */
public class EditFilterUIAction extends AbstractFilterUIAction {

    public EditFilterUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        this.appSession = appSession;
    }

    public boolean calculateEnabledState() {
        if (!super.calculateEnabledState()) {
            return false;
        }
        FilterService filterService = window.getService(FilterService.class);
        // Unlike deletion, editing is also enabled for unsaved filters with a negative id.
        return filterService != null && filterService.getFilter() != null;
    }

    public void uiActionPerformed(ActionEvent event) throws Exception {
        final FilterService filterService = window.getService(FilterService.class);

        if (filterService == null) {
            return;  // should not happen as long as this action is only enabled if the filter service exists
        }
        final QueryFilter f = filterService.getFilter();
        if (f == null) {
            return;  // should not happen as long as this action is only enabled if the filter is not null
        }
        if (f.getId() >= 0) {
            // check permission only if we edit an existing filter
            CachedTables cachedTables = appSession.getCachedTables();
            // If the cached row is missing, the action logs a warning and returns without opening
            // the dialog.
            UserParam userParam = (UserParam) (Object) cachedTables.getEntry(UserParam.newPk(f.getId()));
            if (userParam == null) {
                logger.warning(getClass().getName() + ".actionPerformed: user param does not exist!");
                return;
            }
            // Permission is checked against the owner's party, as in deletion. A refusal shows the
            // info dialog inside checkPermission.
            if (!CreateFilterUIAction.checkPermission(userParam.getPartyId(), appSession, window)) {
                return;
            }
        }

        // Create the filter
        final QueryFilter filter = filterService.newFilter(f);
        // The dialog works on the filter returned by newFilter(f). The service's filter changes
        // only through setFilter in the callback, so cancelling leaves the current filter in
        // place.
        showFilterEditDialog(getAbstractWindow(), filterService, filter, new CallBack<QueryFilter>() {
            public void call(QueryFilter filter) {
                // Only filters with a stored row are written to the database. A filter with a
                // negative id just becomes the current filter.
                if (filter.getId() >= 0) {
                    storeUserParamsIntoDatabase(filter);
                }
                filterService.setFilter(filter);
            }
        });
    }

    /**
     * Open the type-specific dialog for editing the filter.
     */
    public static void showFilterEditDialog(
            AbstractWindow window, final FilterService filterService, final QueryFilter filter, final CallBack<QueryFilter> onOk) {
        // A filter XML whose root element is named "query" opens the asset query dialog. Any other
        // root name uses the modal XML editor with the service's dialog type.
        boolean isAssetQueryFilter = "query".equals(filter.getFilterXml().getNodeName());
        if (!isAssetQueryFilter) {
            XMLDialogDescription desc = new XMLDialogDescription();
            ApplicationSession appSession = ApplicationSession.getSession();
            desc.type = filterService.getFilterDialogType();
            desc.isModal = true;
            // The editor receives the filter's own XML as its single content element.
            desc.content = new AXml[] {filter.getFilterXml()};
            desc.cachedTableGenerator = appSession.getCachedTableGenerator();
            // The filtered table generator covers all domains of the session's party.
            desc.filteredCachedTableGenerator = appSession.getFilteredCachedTableGenerator(appSession.getPParty().getAllDomains(), false, true);
            desc.owner = window.getWindowComponent();
            // onOk runs only when showDialog returns true.
            if (XmlEditorAppDialog2.showDialog(desc)) {
                onOk.call(filter);
            }
        } else {
            AssetQueryDialog4.showDialog(filterService.getFilterDialogType(), filter.getFilterXml(), false, window,
                    new AbstractWindow.DialogCloseHandler() {
                        public void onOk(AbstractWindow dialog) {
                            // The dialog is closed first. Then the filter XML's attributes are
                            // removed and the search cleanup for saving is applied, before the
                            // callback sees the filter.
                            dialog.close();
                            AXml filterXml = filter.getFilterXml();
                            filterXml.removeAttributes();
                            XMLAssetQuery.cleanupSearchXmlForSave(filterXml);
                            onOk.call(filter);
                        }
                        public void onCancel(AbstractWindow dialog) {
                            // Cancelling only closes the dialog, and the callback is not invoked.
                            dialog.close();
                        }
                    });
        }
    }

    /**
     * Builds the save payload: a deep clone of the filter XML goes under "params", which is set on
     * a deep clone of the cached UserParam marked transactional. That clone's XML is then wrapped
     * in user_params and scheduled as "saveFilter".
     */
    private void storeUserParamsIntoDatabase(QueryFilter filter) {
        CachedTables cachedTables = appSession.getCachedTables();
        UserParam userParam = (UserParam) (Object) cachedTables.getEntry(UserParam.newPk(filter.getId()));
        // The lookup uses the id of the edited filter, and an absent row is checked only when
        // assertions are enabled.
        assert userParam != null;

        AXml paramsXml = AXml.createElement("params");
        paramsXml.appendChild(filter.getFilterXml().cloneMutableDeep());

        userParam = (UserParam) (Object) userParam.cloneDeep();
        userParam.setTransactional(true);
        userParam.setParams(paramsXml);

        AXml userParamsXml = AXml.createElement("user_params");
        userParamsXml.appendChild(userParam.xml());

        scheduleAsync("saveFilter", userParamsXml);
    }

    @Override
    public void doAsync(Action action) throws Throwable {
        // Receives the user_params element scheduled by storeUserParamsIntoDatabase and chains the
        // server update as the next action.
        AXml userParams = (AXml) action.getUserParam();
        Action cmdAction = new ServerCommandAction(appSession, "client.common.update-tables", userParams);
        action.executeNextEx(cmdAction);
    }
}
