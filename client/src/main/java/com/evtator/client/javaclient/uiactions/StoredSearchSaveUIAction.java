/*
 * Saves the search that is current in the window's asset query service as a user-param record,
 * either over its existing record (save) or as a new record named through a dialog (save as). The
 * enabled state decides from the current query's id and the cached user-param table whether a save
 * can apply, and execAction repeats those lookups before choosing a branch and checking
 * permissions. Both branches build a user_params XML wrapper holding one user_param element and
 * pass it to storeUserParamsIntoDatabaseIntern. That method runs the store as a background action
 * with a progress dialog and reports errors or cancellation through ActionStateListenerImpl.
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
import com.evtator.client.uisupport.application.XMLDialogDescription;
import com.evtator.client.uisupport.application.XmlEditorAppDialog2;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.misc.SearchUtil;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.model.corpus.impl.UserParam;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.awt.event.ActionEvent;

/**
 * Implements action to save (or save as) a search query
 */
public class StoredSearchSaveUIAction extends UIAction
{
    /**
     * When true, every execution takes the save-as path, and the action is enabled even for
     * queries that already have a stored record.
     */
    protected boolean isSaveAs;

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
    public StoredSearchSaveUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        // The XML-driven constructor leaves isSaveAs at its default of false unless a subclass
        // sets it afterwards.
        super(appSession, window, actionXml);
        this.appSession = appSession;
        // Registration happens in both constructors, after appSession is assigned, because the
        // listener's callback calls refresh().
        registerToQuerry();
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
    public StoredSearchSaveUIAction(String name, AppWindow window, ApplicationSession appSession, boolean isSaveAs)
    {
        // This name-based constructor takes the save-as flag directly instead of from XML.
        super(name, window);
        this.appSession = appSession;
        this.isSaveAs = isSaveAs;
        registerToQuerry();
    }

    private void registerToQuerry()
    {
        // Only searchDefinitionChanged does anything: it calls refresh() so the action is
        // re-evaluated against the new search. The other four query events are deliberately
        // ignored.
        getAbstractWindow().registerService(AssetQueryInterface.AssetQueryServiceListener.class, new AssetQueryInterface.AssetQueryServiceListener()
        {
            @Override
            public void searchDefinitionChanged(AssetQueryInterface service, AssetQuery query)
            {
                refresh();
            }

            @Override
            public void queryStarted(AssetQueryInterface service, AssetQuery query)
            {
            }

            @Override
            public void queryFinished(AssetQueryInterface service, AssetQuery query)
            {
            }

            @Override
            public void queryError(AssetQueryInterface service, AssetQuery query, Throwable ex)
            {
            }

            @Override
            public void queryCanceled(AssetQueryInterface service, AssetQuery query)
            {
            }
        });
    }

    @Override
    public boolean calculateEnabledState()
    {
        // Without a query service in the window there is nothing to save, so the action stays
        // disabled.
        AssetQueryInterface queryService = window.getService(AssetQueryInterface.class);
        if (queryService == null)
        {
            return false;
        }
        // The session must exist and be online, the window must be enabled and the service must
        // allow generic queries; if any of these fails, the action is disabled.
        if (appSession != null && window.isWindowEnabled() && queryService.isGenericQueryAllowed()
                && appSession.isOnline())
        {
            AssetQuery currentQuery = queryService.getCurrentQuery();
            if (currentQuery == null)
            {
                return false;
            }

            // Save-as can always create a new record, so it needs no stored entry for the current
            // query.
            if (isSaveAs)
                return true;

            // A negative id marks a query with no stored record, and plain save stays disabled for
            // it. execAction would route such a query to save-as.
            int queryId = currentQuery.getId();
            if (queryId < 0)
            {
                return false;
            }

            CachedTables cachedTables = appSession.getCachedTables();
            if (cachedTables == null)
            {
                return false;
            }

            // Plain save is enabled only when the cached user-param table holds an entry for the
            // query id. That entry is what doSave overwrites.
            CachedTable<UserParam> table = cachedTables.getTable(UserParam.class);
            UserParam userParam = table.getEntry(UserParam.newPk(queryId)); // XXX: getEntry kann null zurück!
            return userParam != null;
        }
        else
        {
            return false;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e)
    {
        execAction();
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
        // Each lookup repeats the checks from calculateEnabledState, and the method returns
        // silently when a service, the cached tables or the current query is missing.
        AssetQueryInterface queryService = window.getService(AssetQueryInterface.class);
        if (queryService == null)
        {
            return;
        }
        CachedTables cachedTables = appSession.getCachedTables();
        if (cachedTables == null)
        {
            return;
        }

        AssetQuery currentQuery = queryService.getCurrentQuery();
        if (currentQuery == null)
        {
            return;
        }
        int queryId = currentQuery.getId();

        // For example, a plain save with query id -1 becomes a save-as, because the query has no
        // record to overwrite.
        boolean doSaveAs = isSaveAs || queryId < 0; // save as
        if (doSaveAs)
        {
            // A new record is checked against the current user's party id.
            int partyId = appSession.getUserID();
            if (!SearchUtil.checkPermission(partyId, appSession, window.getWindowComponent()))
            {
                return;
            }
        }
        else
        {
            // check permission
            CachedTable<UserParam> table = cachedTables.getTable(UserParam.class);
            UserParam userParam = table.getEntry(UserParam.newPk(queryId));
            if (userParam == null)
            {
                // Unlike calculateEnabledState, which just disables the action, execution treats a
                // missing entry as an inconsistent state and throws.
                throw new IllegalStateException("query " + queryId + " not found in user-param table");
            }

            // An existing record is checked against the record itself.
            if (!SearchUtil.checkPermission2(userParam, appSession, window.getWindowComponent()))
            {
                return;
            }
        }

        try
        {
            if (doSaveAs)
            {
                doSaveAs(currentQuery);
            }
            else
            {
                doSave(currentQuery);
            }
        }
        catch (XMLEditorException ex)
        {
            // Only XMLEditorException from the save-as dialog is shown here. Errors during the
            // database store come back through ActionStateListenerImpl.
            ExceptionDialog.showDialog(window, ex, null, logger);
        }
    }

    private void doSave(AssetQuery currentQuery)
    {
        int queryId = currentQuery.getId();
        logger.info("saving query " + queryId + "...");

        CachedTables cachedTables = appSession.getCachedTables();
        if (cachedTables == null)
        {
            return;
        }

        // modify search xml and set as modified
        CachedTable<UserParam> table = cachedTables.getTable(UserParam.class);
        UserParam userParam = table.getEntry(UserParam.newPk(queryId));
        if (userParam == null)
            throw new IllegalStateException("query " + queryId + " not found in user-param table");

        // The wrapper holds exactly one user_param, which is the shape that
        // StoreUserParamsIntoDatabaseAction receives from both branches.
        AXml userParams = AXml.createElement("user_params");
        // create clone to make sure cached tables aren't modified
        AXml userParamXml = userParam.xml().cloneMutableFlat();
        userParams.appendChild(userParamXml);
        // The cloned record is flagged as modified so the store treats it as an update of the
        // existing entry.
        DXml.setModified(userParamXml, true);
        // The old params child is removed and a fresh one is created, so the stored record holds
        // only the current search XML.
        userParamXml.remove("params");
        AXml newParamsXml = userParamXml.create("params");
        DXml.setModified(newParamsXml, true);
        AXml searchXml = currentQuery.getSearchXmlForSave();
        newParamsXml.appendChild(searchXml);

        storeUserParamsIntoDatabaseIntern(userParams, appSession, window);
    }

    private void doSaveAs(AssetQuery currentQuery) throws XMLEditorException
    {
        logger.info("saving query as ...");
        AXml searchXml = currentQuery.getSearchXmlForSave();

        AXml userParams = AXml.createElement("user_params");
        AXml userParamXml = userParams.create("user_param");
        // Flagged as new so the store inserts a record rather than updating one.
        DXml.setNew(userParamXml, true);
        userParamXml.create("params").appendChild(searchXml);
        // The key marks the record as an asset search. The owner and domain attributes come from
        // the session's connection and main domains.
        userParamXml.setAttr("key", "assetsearch");
        // the new search starts without a name; the dialog's Name field refuses OK until one is typed
        userParamXml.setAttr("name", "");
        userParamXml.setAttr("party_id", appSession.getRMIConnection().getUserID());
        userParamXml.setAttr("domain", appSession.getParty().getMainDomains().getDomainID());
        userParamXml.setAttr("domain2", appSession.getParty().getMainDomains().getDomain2ID());

        XMLDialogDescription desc = new XMLDialogDescription();
        desc.type = "dialog-new-search";
        // The dialog is given the same element that sits under userParams, so whatever it leaves
        // in that element is what gets stored.
        desc.content = new AXml[] { userParamXml };
        desc.cachedTableGenerator = appSession.getCachedTableGenerator();
        desc.isModal = true;
        desc.owner = window.getWindowComponent();
        // If the modal dialog returns false, nothing is stored.
        if (XmlEditorAppDialog2.showDialog(desc))
        {
            storeUserParamsIntoDatabaseIntern(userParams, appSession, window);
        }
    }

    public void storeUserParamsIntoDatabaseIntern(AXml userParams, ApplicationSession appSession, AppWindow window)
    {
        // The store runs as an Action through ActionManager. The progress dialog shows the
        // action's description.
        Action action = new StoreUserParamsIntoDatabaseAction(appSession, userParams);

        Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(
                window, action.getDescription(), action, false);

        ActionManager.execute(action, progressDialog, new ActionStateListenerImpl(window));
    }

    /**
     * Turns the store action's failure states into dialogs on the given window.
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
            // For ERROR the action's last exception is shown. For CANCELED a new
            // UserCancelledException is shown. All other states are ignored.
            if (newState == Action.ActionState.ERROR)
            {
                ExceptionDialog.showDialog(window, action.lastException(), null, logger);
            }
            else if (newState == Action.ActionState.CANCELED)
            {
                ExceptionDialog.showDialog(window, new UserCancelledException(), null, logger);
            }
        }

        /**
         * Fixed to true for every action this listener is attached to. stateChanged opens Swing
         * dialogs.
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
