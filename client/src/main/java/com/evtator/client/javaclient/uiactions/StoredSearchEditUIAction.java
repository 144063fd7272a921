/*
 * Opens a modal XML editor dialog on a deep copy of the stored search selected in
 * StoredQueriesComponent. When the user confirms, a copy of the edited element is sent inside
 * user_params to StoreUserParamsIntoDatabaseAction. The dialog accepts domain attributes only
 * where the user holds either the userparam_all or userparam_party permission for that domain
 * pair. When domain or domain2 changes, the dialog rebuilds the filtered cached-table generator
 * once at the end of the model update and refreshes every widget. The action is enabled only for a
 * current query with a non-negative id that the user may deal with.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.actions.StoreUserParamsIntoDatabaseAction;
import com.evtator.client.javaclient.storedqueries.StoredQueriesComponent;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.PermissionManager;
import com.evtator.client.support.assetquery.AssetQueryInterface;
import com.evtator.client.support.data.FilteredCachedTables;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.XMLDialogDescription;
import com.evtator.client.uisupport.application.XmlEditorAppDialog2;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.misc.SearchUtil;
import com.evtator.client.uisupport.xmleditor2.AbstractXMLContentChangeListener;
import com.evtator.client.uisupport.xmleditor2.ValidationListener;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.client.uisupport.xmleditor2.generators.XMLEditorCachedTablesDataGeneratorFactory;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.UserParam;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public class StoredSearchEditUIAction extends UIAction {
    /**
     * Cast from getComponent; it is assigned in initPhase2 and again on every enabled-state check.
     */
    private StoredQueriesComponent storedQueriesComponent;

    public StoredSearchEditUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    @Override
    public void initPhase2() {
        storedQueriesComponent = (StoredQueriesComponent) getComponent();
        super.initPhase2();
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {
        XMLDialogDescription desc = new XMLDialogDescription();
        desc.type = "dialog-edit-search";
        desc.cachedTableGenerator = appSession.getCachedTableGenerator();
        desc.isModal = true;

        // A one-element array handed to the dialog as its content. content[0] is read after the
        // dialog closes, so the editor works on the element placed here.
        final AXml[] content = new AXml[1];
        if (storedQueriesComponent != null) {
            UserParam currentSearch = storedQueriesComponent.getCurrentSearch();
            if (currentSearch != null) {
                content[0] = currentSearch.xml().cloneMutableDeep();
            }
        }
        desc.content = content;
        desc.owner = getAbstractWindow().getWindowComponent();

        DomainAccess[] domains = appSession.getPParty().getAllDomains();
        // The filtered generator covers every domain of the session's party. The same call is
        // repeated when domains change during editing.
        desc.filteredCachedTableGenerator = appSession.getFilteredCachedTableGenerator(domains, true, false);

        EditDialog editDialog = new EditDialog(desc);
        // The window is initialised before it is shown. getBooleanResult is read only after
        // showWindow, relying on the modal setting.
        editDialog.initWindow();
        editDialog.showWindow();

        if (editDialog.getBooleanResult()) {
            AXml userParamsXml = AXml.createElement("xml");
            // Only the user_params child is passed on; the outer xml element just parents it.
            AXml searchParams = userParamsXml.create("user_params");
            // A deep copy of the edited element goes into user_params.
            searchParams.appendChild(content[0].cloneMutableDeep());

            logger.info("Send search list update to server");
            storeUserParamsIntoDatabaseIntern(searchParams, appSession, window);
        }
    }

    public void storeUserParamsIntoDatabaseIntern(AXml userParams, ApplicationSession appSession, AppWindow window) {

        Action action = new StoreUserParamsIntoDatabaseAction(appSession, userParams);

        // create progress
        Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(window,
                action.getDescription(), action, false);

        ActionManager.execute(action, progressDialog, new ActionStateListenerImpl(window));
    }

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
            return true;
        }

        @Override
        public boolean invokeAndWait() {
            return true;
        }

    }

    /**
     * Dialog for the editing of the search xml.
     */
    private final class EditDialog extends XmlEditorAppDialog2 implements ValidationListener {
        /**
         * Set by attributeModified when domain or domain2 changes and cleared in endModelUpdate,
         * so several domain edits in one model update cause a single rebuild.
         */
        private boolean mustRevalidate;

        EditDialog(XMLDialogDescription desc) {
            super(desc, StoredSearchEditUIAction.this.getAbstractWindow().getWindowComponent());
        }

        @Override
        protected void init(Map<String, Object> properties) {
            super.init(properties);
            // All widgets are validated right after init so that the initial content already shows
            // its validation state.
            getXMLEditor().validateAllWidgets();
        }

        @Override
        protected void configureXmlEditor(XMLEditor editor) {
            editor.addValidationListener(this);
            editor.addXMLContentChangeListener(new ContentChangeListener());
        }

        @Override
        public boolean hasValidContent(final XMLWidget widget, final String sourceKey, final Value value) {
            // Before the editor exists, every value counts as valid.
            if (getXMLEditor() == null) {
                return true;
            }
            // Only the two domain keys are checked against permissions; every other key is
            // accepted.
            if ("@domain".equals(sourceKey) || "@domain2".equals(sourceKey)) {
                return hasDomainPermission();
            }
            return true;
        }

        /**
         * Walks the content elements and checks the permission only when the domain pair differs
         * from the previous element's. For example, pairs (A,x), (A,x), (B,y) cause two checks.
         * The first failing pair returns false.
         */
        private boolean hasDomainPermission() {
            DomainAccess lastDomain = null;
            for (AXml contentXml : getXMLEditor().getContentXml()) {
                DomainAccess domainAccess = new DomainAccess(contentXml.getAttr("domain"), contentXml
                        .getAttr("domain2"));
                if (!domainAccess.equals(lastDomain)) {
                    lastDomain = domainAccess;
                    Collection<String> permissionKeys = Arrays.asList("userparam_all", "userparam_party");
                    if (!PermissionManager.hasDomainPermissionAnyKey(appSession, permissionKeys, domainAccess)) {
                        return false;
                    }
                }
            }
            return true;
        }

        @Override
        protected void cleanupOnClose() {
            // Guarded because the editor may never have been created.
            if (getXMLEditor() != null) {
                getXMLEditor().removeValidationListener(this);
            }
            super.cleanupOnClose();
        }

        /** Revalidate widgets when there is something changed in domains selection combobox. */
        private final class ContentChangeListener extends AbstractXMLContentChangeListener {
            @Override
            public void attributeModified(AXml observable, AXml element, String name) {
                // Once a rebuild is pending, further attribute changes need no inspection until
                // endModelUpdate.
                if (mustRevalidate) {
                    return;
                }
                if ("domain".equals(name) || "domain2".equals(name)) {
                    mustRevalidate = true;
                }
            }

            @Override
            public void endModelUpdate(XMLEditor xmlEditor) {
                if (mustRevalidate) {
                    mustRevalidate = false;
                    // refresh cached tables dependent on domains
                    DomainAccess[] domains = appSession.getPParty().getAllDomains();
                    FilteredCachedTables filteredCachedTableGenerator = appSession.getFilteredCachedTableGenerator(
                            domains, true, false);
                    // Replaces the factory under the key filtered_cachedtables, then makes all
                    // widgets reload their content from the new tables.
                    xmlEditor.putXmlDataGeneratorFactory("filtered_cachedtables",
                            new XMLEditorCachedTablesDataGeneratorFactory(filteredCachedTableGenerator));
                    xmlEditor.updateContentOfAllWidgets();
                }
            }
        }
    }

    @Override
    public boolean calculateEnabledState() {
        AssetQueryInterface queryService = window.getService(AssetQueryInterface.class);
        // Both the service and the component are fetched again, so the check reflects the window's
        // current state.
        storedQueriesComponent = (StoredQueriesComponent) getComponent();

        // The checks short-circuit in order, so getCurrentQuery().getId() runs only after a
        // non-null query is confirmed. The condition id > -1 admits every non-negative id.
        return super.calculateEnabledState() && (storedQueriesComponent != null) && (queryService != null)
                && (queryService.getCurrentQuery() != null) && (queryService.getCurrentQuery().getId() > -1)
                && SearchUtil.hasPermissionToDeal(appSession, storedQueriesComponent.getCurrentSearch());
    }

}
