/*
 * Deletes the current stored query. It checks that the query exists in the cached user-param
 * table, checks the user's permission, and asks for confirmation unless the event is forced. It
 * then sends a deep copy of the record, flagged as deleted, to StoreUserParamsIntoDatabaseAction,
 * which runs with a progress dialog. queryService is looked up in initPhase2 and again on every
 * calculateEnabledState, and execAction uses whichever value was stored last.
 * ActionStateListenerImpl reports errors and cancellations in dialogs.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.actions.StoreUserParamsIntoDatabaseAction;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.assetquery.AssetQuery;
import com.evtator.client.support.assetquery.AssetQueryInterface;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.misc.SearchUtil;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.impl.UserParam;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.awt.event.ActionEvent;

/**
 * UI action for the deletion of the current stored query.
 */
public class StoredSearchDeleteUIAction extends UIAction {
    /** A service that is able to give us access to the current asset query. */
    private AssetQueryInterface queryService;

    public StoredSearchDeleteUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        // The base constructor receives the session too, but the second constructor passes only a
        // name and window, so both constructors set appSession explicitly.
        this.appSession = appSession;
    }

    public StoredSearchDeleteUIAction(String name, AppWindow window, ApplicationSession appSession) {
        super(name, window);

        this.appSession = appSession;
    }

    @Override
    public void initPhase2() {
        queryService = window.getService(AssetQueryInterface.class);
        if (queryService == null) {
        }
        super.initPhase2();
    }

    /**
     * The action is switched "on" if the current query is a stored query found in the user-param table.
     */
    @Override
    public boolean calculateEnabledState() {
        // The service is looked up again on each check, so window-level changes are picked up and
        // execAction later works with the latest instance.
        queryService = window.getService(AssetQueryInterface.class);

        boolean retVal = false;
        if (appSession != null && window.isWindowEnabled() && appSession.isOnline()) {
            int queryId = -4711;
            if (queryService != null) {
                AssetQuery currentQuery = queryService.getCurrentQuery();
                if (currentQuery != null) {
                    retVal = true;
                    queryId = currentQuery.getId();
                    // A negative id always disables the action. A non-negative id enables it only
                    // if a UserParam row with that key is cached; for example, id 12 with no row
                    // 12 gives false.
                    if (queryId >= 0) {
                        CachedTables cachedTables = appSession.getCachedTables();
                        // Without cached tables the existence check is impossible, so the action
                        // stays disabled.
                        if (null == cachedTables) {
                            return false;
                        }
                        CachedTable<UserParam> table = cachedTables.getTable(UserParam.class);
                        UserParam userParam = table.getEntry(UserParam.newPk(queryId));
                        retVal = userParam != null;
                    } else {
                        retVal = false;
                    }
                } else {
                    retVal = false;
                }
            } else {
                retVal = false;
            }
        } else {
            // A null session, a disabled window or an offline session disables the action at once.
            return false;
        }
        return retVal;
    }

    /**
     * Invoked when an action occurs.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Both entry points route to execAction, so the delete runs whether Swing calls
        // actionPerformed or the base class calls uiActionPerformed.
        execAction(e);
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {
        execAction(event);
    }

    private void execAction(ActionEvent e) {
        if (queryService == null) {
            return;
        }
        // Assumes a current query exists, which calculateEnabledState requires before it enables
        // the action.
        int queryId = queryService.getCurrentQuery().getId();

        CachedTables cachedTables = appSession.getCachedTables();
        if (null == cachedTables) {
            return;
        }

        logger.info("deleting query " + queryId + "...");

        // Read directly through CachedTables.getEntry with the same key form the enabled check
        // uses.
        UserParam userParam = cachedTables.getEntry(UserParam.newPk(queryId));
        if (userParam == null) {
            // A row that vanished after enabling is treated as a state error rather than a silent
            // no-op.
            throw new IllegalStateException("query " + queryId + " not found in user-param table");
        }

        // check the user's permission for this query
        if (!SearchUtil.checkPermission2(userParam, appSession, window.getWindowComponent())) {
            // When the permission check fails, this method returns without any message of its own.
            return;
        }

        // A forced event skips the confirmation dialog; otherwise a declined confirmation stops
        // the delete.
        if (!UIAction.isForce(e)) {
            String title = appSession.getLocalizedString("dialog-delete-query-title");
            String message = appSession.getLocalizedString("dialog-delete-query-message", userParam.getName());

            if (!DialogFactory.showConfirmDialog(title, message, window.getWindowComponent())) {
                return;
            }
        }

        AXml userParams = AXml.createElement("user_params");
        // The user_params wrapper holds exactly one child, a deep clone of the record, and the
        // deleted flag is set on that clone.
        AXml searchXml = userParam.xml().cloneMutableDeep();
        userParams.appendChild(searchXml);

        // The copy added above is marked deleted.
        DXml.setDeleted(searchXml, true);

        storeUserParamsIntoDatabaseIntern(userParams, appSession, window);
    }

    /**
     * Wraps the XML in a StoreUserParamsIntoDatabaseAction and hands it to ActionManager with a
     * progress dialog. The outcome is reported through ActionStateListenerImpl, not through a
     * return value.
     */
    public void storeUserParamsIntoDatabaseIntern(AXml userParams, ApplicationSession appSession, AppWindow window) {

        Action action = new StoreUserParamsIntoDatabaseAction(appSession, userParams);

        // create progress
        Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(window,
                action.getDescription(), action, false);

        ActionManager.execute(action, progressDialog, new ActionStateListenerImpl(window));
    }

    /**
     * Only ERROR and CANCELED states produce dialogs: ERROR shows the action's last exception and
     * CANCELED shows a UserCancelledException. Every other state is ignored.
     */
    public class ActionStateListenerImpl implements ActionStateListener {
        private AppWindow window;

        public ActionStateListenerImpl(AppWindow window) {
            this.window = window;
        }

        @Override
        public void stateChanged(Action action, Action.ActionState newState) {
            if (newState == Action.ActionState.ERROR) {
                ExceptionDialog.showDialog(window, action.lastException(), null, logger);
            } else if (newState == Action.ActionState.CANCELED) {
                ExceptionDialog.showDialog(window, new UserCancelledException(), null, logger);
            }
        }

        @Override
        public boolean invokeOnEDT() {
            // Both flags return true. The listener opens Swing dialogs, which belong on the event
            // dispatch thread.
            return true;
        }

        @Override
        public boolean invokeAndWait() {
            return true;
        }

    }

}
