/*
 * Lets the user edit their stored asset searches and sends the edited records to the server. The
 * enabled state comes from updateState, which requires a query service, an enabled window,
 * permission for generic queries, an online session and at least one stored query. When run, the
 * action checks the general permission, loads the editable user params into an
 * EditUserParamsDialog, and on a true result gathers the dialog's result XMLs under one
 * user_params element. That element goes to storeUserParamsIntoDatabaseIntern, which runs the
 * store action with a progress dialog and reports failures through ActionStateListenerImpl.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.actions.StoreUserParamsIntoDatabaseAction;
import com.evtator.client.javaclient.dialogs.EditUserParamsDialog;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.assetquery.AssetQueryInterface;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.misc.SearchUtil;
import com.evtator.model.corpus.impl.UserParam;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Collection;

/**
 * Implements action to edit StoredSearches.
 */
public class StoredSearchesEditUIAction extends UIAction
{
    /**
     * Written by both initPhase2 and each updateState call, so it holds whatever the latest lookup
     * returned, which may be null.
     */
    private AssetQueryInterface queryService;

    /**
     * Ctor
     *
     * @param appSession
     *            Application session
     * @param window
     *            Application window
     * @param actionXml
     *            Action XML defintion
     */
    public StoredSearchesEditUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);
        this.appSession = appSession;
        // Computes the enabled state right away so the action shows the right state before
        // initPhase2 runs.
        updateEnabledState();
    }

    /**
     * Ctor
     *
     * @param name
     *            Action name
     * @param window
     *            Application window
     * @param appSession
     *            Application session
     */
    public StoredSearchesEditUIAction(String name, AppWindow window, ApplicationSession appSession)
    {
        super(name, window);
        this.appSession = appSession;
        updateEnabledState();
    }

    @Override
    public void initPhase2()
    {
        queryService = window.getService(AssetQueryInterface.class);
        super.initPhase2();
    }

    @Override
    public boolean calculateEnabledState()
    {
        return updateState();
    }

    protected boolean updateState()
    {
        // Looks the service up again on every call, because the lookup in initPhase2 may have
        // returned null.
        queryService = window.getService(AssetQueryInterface.class);
        // The null check comes first so isGenericQueryAllowed is never called on a missing
        // service; SearchUtil.haveStoredQueries is reached only after every other condition holds.
        return queryService != null
                && window.isWindowEnabled()
                && queryService.isGenericQueryAllowed()
                && appSession.isOnline()
                && SearchUtil.haveStoredQueries(appSession);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.evtator.client.uisupport.application.UIAction#uiActionPerformed(java.awt.event.ActionEvent)
     */
    public void uiActionPerformed(ActionEvent event) throws Exception
    {
        execAction();
    }

    private void execAction()
    {
        // check general permission
        if (!SearchUtil.checkPermission(appSession.getUserID(), appSession, window.getWindowComponent()))
        {
            return;
        }

        logger.info("edit stored queries...");

        // Only stored searches under the "assetsearch" key that the user may edit are offered.
        Collection<UserParam> userParams = SearchUtil.getEditableUserParams(appSession, "assetsearch");

        String title = appSession.getLocalizedString("editsearches-title");
        // The collection is copied into an array sized to its count, so an empty collection yields
        // an empty array rather than null.
        EditUserParamsDialog dlg2 = new EditUserParamsDialog(window.getWindowComponent(), userParams
                .toArray(new UserParam[userParams.size()]), "edit-queries-dialog", "dialog-edit-search", title);
        dlg2.initWindow();
        dlg2.showWindow();
        if (dlg2.getBooleanResult())
        {
            // send changes to server
            AXml userParamsXml = AXml.createElement("xml");
            // Only this user_params element is stored; the outer "xml" root just serves as its
            // parent.
            AXml searchParams = userParamsXml.create("user_params");
            for (AXml xml : dlg2.getResultXmls())
            {
                // Results are appended in the order the dialog returns them; if there are none, an
                // empty user_params element is still sent.
                searchParams.appendChild(xml);
            }

            logger.info("Send search list update to server");

            // Nothing is sent when the dialog is cancelled.
            storeUserParamsIntoDatabaseIntern(searchParams, appSession, window);
        }
    }

    /**
     * Builds the store action over the given XML and a progress dialog tied to that action, then
     * hands both to ActionManager.execute with a listener, so errors and cancellation surface only
     * through that listener.
     */
    public void storeUserParamsIntoDatabaseIntern(AXml userParams, ApplicationSession appSession, AppWindow window)
    {
        Action action = new StoreUserParamsIntoDatabaseAction(appSession, userParams);
        
        Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(
                window, action.getDescription(), action, false);

        ActionManager.execute(action, progressDialog, new ActionStateListenerImpl(window));
    }

    /**
     * Shows an exception dialog for the ERROR and CANCELED states only; every other state,
     * including success, shows nothing.
     */
    public class ActionStateListenerImpl implements ActionStateListener
    {
        private AppWindow window;

        public ActionStateListenerImpl(AppWindow window)
        {
            this.window = window;
        }

        public void stateChanged(Action action, Action.ActionState newState)
        {
            if (newState == Action.ActionState.ERROR)
            {
                // Shows the exception that the action recorded as its last one.
                ExceptionDialog.showDialog(window, action.lastException(), null, logger);
            }
            else if (newState == Action.ActionState.CANCELED)
            {
                // A cancellation carries no exception of its own, so a new UserCancelledException
                // is shown in its place.
                ExceptionDialog.showDialog(window, new UserCancelledException(), null, logger);
            }
        }

        /**
         * Returning true here and in invokeAndWait asks ActionManager to deliver stateChanged on
         * the event dispatch thread and to wait for it.
         */
        public boolean invokeOnEDT()
        {
            return true;
        }

        public boolean invokeAndWait()
        {
            return true;
        }
    }
}
