package com.evtator.client.javaclient.translationmemory;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.misc.var.IVar;
import com.evtator.client.support.applet.misc.var.VarChangeListener;
import com.evtator.client.support.applet.option.ListItemOption;
import com.evtator.client.support.applet.textediting.validation.DelayedValidator;
import com.evtator.client.support.applet.textediting.validation.ValidateAction;
import com.evtator.client.support.applet.textediting.validation.ValidateActionOwner;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.etable.ETableContextMenuHandler2;
import com.evtator.client.uisupport.etable.ItemActionHandler;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXml;

import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

/**
 * This class is responsible for handling user inputs and updating the model. The DelayedValidator on the input field
 * initiates a search for segments in the translation memory.
 */
public class TranslationMemoryComponentController {
    /**
     * Attribute name read and rewritten in getContentXmlForEdit.
     */
    public static final String ATTR_LOCALE = "locale";

    /** The window this component is set up in. */
    private AppWindowBase window;
    private TranslationMemoryComponent component;
    private DelayedValidator validator;
    private QueryAsyncAction queryAction;
    private DeleteAsyncAction deleteAction;
    private EditAsyncAction editAction;

    /** The only constructor. */
    TranslationMemoryComponentController(TranslationMemoryComponent component) {
        this.component = component;
        // The window is taken once, here; every async action started by this controller runs
        // against it.
        this.window = component.getController().getAppWindow();

        // This listener is removed in dispose. The target listener added below is not.
        component.getModel().getLanguageOption().addChangeListener(changeLanguageListener);
        initDelayedValidator();

        component.getTable().setContextMenuHandler2(new TableContextMenuHandler());
        component.getTable().setItemActionHandler(new TranslationMemoryItemActionHandler());

        // Handle changes to the target by the user, triggering re-query of entries.
        component.getModel().getTargetOption().addChangeListener(changeTargetListener);
    }

    /**
     * Deletes the selected entries asynchronously.
     * 
     * @param selected The entries to delete.
     */
    protected void deleteSelectedEntries(Object[] selected) {
        // A running delete is cancelled first, so only the latest delete goes on to remove rows
        // from the table.
        cancelCurrentAction(deleteAction);

        List<TMEntryWithTextContents> entries = MiscUtil.newArrayList();
        for (Object obj : selected) {
            // Every selected element must be a TableEntry; anything else throws
            // ClassCastException.
            TranslationMemoryComponentModel.TableEntry tableEntry = (TranslationMemoryComponentModel.TableEntry) obj;
            String id = TypeConversion.toString(tableEntry.get("@id"));
            String tmLocale = TypeConversion.toString(tableEntry.get("@locale"));
            String text = TypeConversion.toString(tableEntry.get("@text"));
            // The key includes the text, so the delete is aimed at one entry's exact content and
            // not only at its id and locale.
            TMEntryWithTextContents key = new TMEntryWithTextContents(id, tmLocale, text);
            entries.add(key);
        }

        // The target is read now, so a later change of target does not alter where this delete
        // goes.
        deleteAction = new DeleteAsyncAction(window, entries,
                component.getModel().getTargetOption().getValue(), selected);
        deleteAction.start();
    }

    /**
     * Returns a copy of the selected entry's XML for edit and create actions, with the locale converted to the TM
     * locale. The original text is added if an original entry exists for the entry's id.
     * 
     * @param createAction if true, the original text is added whenever an original entry exists
     * 
     * @return AXML
     */
    protected AXml getContentXmlForEdit(boolean createAction) {
        // Needs a selected row. With -1 the lookup of the element is not guarded.
        int selectedRow = component.getTable().getSelectedRow();
        TranslationMemoryComponentModel.TableEntry entry = (TranslationMemoryComponentModel.TableEntry) component
                .getModel().getTableModel().getElement(selectedRow);

        // Works on a deep copy, so changes made for the dialog never reach the row shown in the
        // table.
        AXml xml = entry.xml.cloneMutableDeep();

        // The row stores a language id. It is turned into a TM locale before the XML goes to the
        // dialog.
        xml.setAttr(ATTR_LOCALE,
                TranslationMemoryUtil.getTmLocaleForLangId(xml.getAttr(ATTR_LOCALE)));

        TranslationMemoryUtil.Target target = getCurrentTarget();
        String id = xml.get(TranslationMemoryUtil.idNamesMap.get(target));
        TranslationMemoryComponentModel.TableEntry original = component.getModel().getOriginalEntry(id);
        if (original != null) {
            // When editing, the original text is only added for other entries. Editing the
            // original itself would otherwise show its own text as the original.
            if (createAction || !original.isSameElement(entry)) {
                xml.put("@original_text",
                        original.xml.get(TranslationMemoryUtil.segmentNamesMap.get(target)));
            }
        }
        return xml;
    }

    /** Returns the current target (translation memory or terminology). */
    protected TranslationMemoryUtil.Target getCurrentTarget() {
        return component.getModel().getTargetOption().getValue();
    }

    /** Returns the count of languages defined. */
    protected int languegesCount() {
        return component.getModel().languegesListSize();
    }

    /**
     * Saves the passed modified XML asynchronously.
     * 
     * @param modifiedXml The modified XML data to be saved.
     * @throws Exception
     */
    protected void saveModifiedXml(AXml modifiedXml) throws Exception {
        // Cancels an unfinished save, so only the most recent one goes on to re-query.
        cancelCurrentAction(editAction);
        editAction = new EditAsyncAction(window, modifiedXml);
        editAction.start();
    }

    /**
     * Creates an AXml containing all defined languages except of the existing ones for passed id.
     * 
     * @param id the entry id whose existing translations are left out
     */
    protected AXml createLocalesXml(String id) {
        AXml localesXml = new CXml("locales");
        List<ListItemOption.Item<String>> localesDefs = component.getModel().getLanguageOption().getItems();
        List<String> existedTranslations = component.getModel().existedLanguageTranslations(id);
        for (ListItemOption.Item<String> item : localesDefs) {
            String tmLocale = item.getValue();
            // Languages that already have a translation for this id are left out, which leaves
            // only the locales that can still be created.
            if (!existedTranslations.contains(tmLocale)) {
                appendLocaleNode(localesXml, tmLocale, item.toString());
            }
        }
        return localesXml;
    }

    /** Creates an AXml node containing all defined languages */
    protected AXml createLocalesXml() {
        AXml localesXml = new CXml("locales");
        List<ListItemOption.Item<String>> localeDefs = component.getModel().getLanguageOption().getItems();
        for (ListItemOption.Item<String> item : localeDefs) {
            String l = item.getValue();
            appendLocaleNode(localesXml, l, item.toString());
        }

        return localesXml;
    }

    /**
     * private method for formating locale part for create, edit.
     * 
     * @param localesXml
     * @param tmLocale
     * @param description
     */
    private void appendLocaleNode(AXml localesXml, String tmLocale, String description) {
        AXml localeXml = new CXml("locale");
        localeXml.put("@key", tmLocale);
        localeXml.put("@description", description);
        localesXml.appendChild(localeXml);
    }

    /** Must be called to release resources related to window */
    protected void dispose() {
        if (validator != null) {
            validator.dispose();
        }
        component.getModel().getLanguageOption().removeChangeListener(changeLanguageListener);
        // cancel running jobs if any
        cancelCurrentAction(queryAction);
        cancelCurrentAction(deleteAction);
        cancelCurrentAction(editAction);

        changeLanguageListener = null;
        queryAction = null;
        deleteAction = null;
        editAction = null;
    }

    /** Initializes the delayed validator. */
    private void initDelayedValidator() {
        createDelayedValidator();
        validator.install();
    }

    /** Makes the table plus content synchronized with the selected language. */
    private VarChangeListener changeLanguageListener = new VarChangeListener() {

        // Cancels the old query before clearing, so stale results cannot fill the table after the
        // language has changed.
        public void varChanged(IVar var) {
            cancelCurrentAction(queryAction);
            component.getModel().getTableModel().clear();
            startQueryAction();
        }
    };

    /** Makes the table synchronized with the selected target (translation memory or terminology). */
    private VarChangeListener changeTargetListener = new VarChangeListener() {

        public void varChanged(IVar var) {
            cancelCurrentAction(queryAction);
            component.getModel().getTableModel().clear();
            startQueryAction();
        }
    };

    /** Removes the given elements from the table model. */
    private void deleteTableEntries(Object[] selected) {
        for (Object element : selected) {
            int index = component.getModel().getTableModel().getIndexOf(element);
            // Elements that are already gone, for example after a re-query, give -1 and are
            // skipped.
            if (index != -1) {
                component.getModel().getTableModel().delete(index);
            }
        }
    }

    /** Creates a delayed validator with the input field. */
    private void createDelayedValidator() {
        // Waits 750 ms after the last change in the input before it queries, so typing does not
        // start one query per key.
        validator = new DelayedValidator(750, component.getInputField(), new ValidateAction() {
            public void invalidate(ValidateActionOwner validator) {}

            // The dirty range is ignored; each run queries again with the full input text.
            public void startValidation(ValidateActionOwner validator, int dirtyRangeStart, int dirtyRangeEnd) {
                cancelCurrentAction(queryAction);
                startQueryAction();
            }

            public void cancelBackgroundTask() {
                cancelCurrentAction(queryAction);
            }

        }, "input field validation");
    }


    /** Starts a new query with the current input text, locale and target. */
    private void startQueryAction() {
        // Language, text and target are taken at start, so the query keeps running with these
        // values even if they change.
        String tmLocale = component.getModel().getLanguageOption().getValue();
        queryAction = new QueryAsyncAction(window, component.getInputField().getText(), tmLocale, component.getModel().getTargetOption().getValue());
        queryAction.start();
    }

    /** Cancel current job if it is running. */
    private void cancelCurrentAction(AsyncUIAction asyncAction) {
        // Only unfinished actions are cancelled, and null means that no action was ever started.
        if (asyncAction != null && !asyncAction.isFinished()) {
            asyncAction.cancelExecution();
        }
    }

    /** The table view's context menu handling. Delegates context menu show to {@link TranslationMemoryComponent}. */
    private class TableContextMenuHandler implements ETableContextMenuHandler2 {

        @Override
        public void showContextMenu(MouseEvent event) {
            component.getContext().showContextMenu(
                    component.getTable(),
                    event.getX(),
                    event.getY());
        }
    }

    /**
     * Handles the item action event.
     */
    private class TranslationMemoryItemActionHandler implements ItemActionHandler<TranslationMemoryComponentModel.TableEntry> {

        @Override
        public void handleDoubleClick(TranslationMemoryComponentModel.TableEntry element, int index) {
            // Double click runs the edit UI action directly. If it is not registered, nothing
            // happens.
            final UIAction action = component.getContext().getUIActionController().getUIAction("translation-new-edit-entry");
            if (action != null) {
                try {
                    // A new action still needs the second init phase the menus give it (it finds the component).
                    if (!action.isInitialized()) {
                        action.initPhase2();
                    }
                    // Passes a null event, so the action cannot rely on its event argument.
                    action.uiActionPerformed(null);
                } catch (Exception e) {
                    DialogFactory.showErrorDialog(component.getContext().getLocalizedString("error"),
                            e.getMessage(),
                            component.getController().getWindowComponent());
                }
            }
        }

        @Override
        public void handleSelectionChanged(List<TranslationMemoryComponentModel.TableEntry> selectedElements) {
        }
    }

    /**
     * Queries entries for the search text, locale and target in the background and shows them in the table.
     * The action needs to be started with {@link #start()}.
     */
    private class QueryAsyncAction extends AsyncUIAction {
        private String searchText;
        private String tmLocale;
        private TranslationMemoryUtil.Target target;
        /**
         * Volatile, because it is written on the background thread and read on the event dispatch
         * thread.
         */
        private volatile List<TranslationMemoryComponentModel.TableEntry> foundEntries;

        private QueryAsyncAction(AppWindowBase window, String searchText, String tmLocale, TranslationMemoryUtil.Target target) {
            super(window, "query");
            this.searchText = searchText;
            this.tmLocale = tmLocale;
            this.target = target;
        }

        @Override
        public void execute() throws Exception {
            // A threshold of 0.0 is passed to the query, which leaves no minimum score to filter
            // on.
            foundEntries = TranslationMemoryUtil.query(searchText, tmLocale, target, 0.0f);
        }

        @Override
        protected void doInEventDispatchThread(Action.ActionState actionState) {
            // Cancelled or failed queries leave the table as it is, empty when it was cleared
            // before the start.
            if (actionState == Action.ActionState.CANCELED || actionState == Action.ActionState.ERROR) {
                return;
            }
            // we already are in client thread so set values directly
            component.getModel().getTableModel().setElements(foundEntries);
        }
    }

    /**
     * Saves the modified entry XML in the background and queries the entries again afterwards.
     */
    private class EditAsyncAction extends AsyncUIAction {
        private AXml xml;

        private EditAsyncAction(AppWindowBase window, AXml xml) {
            super(window, "edit");
            this.xml = xml;
        }

        @Override
        public void execute() throws Exception {
            // The target is read when the save runs, not when it was started.
            TranslationMemoryUtil.updateEntries(Arrays.asList(xml), component.getModel().getTargetOption().getValue());
        }

        @Override
        protected void doInEventDispatchThread(Action.ActionState actionState) {
            if (actionState == Action.ActionState.CANCELED || actionState == Action.ActionState.ERROR) {
                return;
            }
            // Queries again after a save, so the table shows the stored state.
            startQueryAction();
        }
    }

    /**
     * Deletes entries in the background and then removes the selected elements from the table.
     */
    private class DeleteAsyncAction extends AsyncUIAction {
        private List<TMEntryWithTextContents> entries;
        private TranslationMemoryUtil.Target target;
        /**
         * Volatile, because it is handed from the UI thread to the background thread and read back
         * on the event dispatch thread.
         */
        private volatile Object[] selected;

        private DeleteAsyncAction(AppWindowBase window, List<TMEntryWithTextContents> entries,
                        TranslationMemoryUtil.Target target, Object[] selected) {
            super(window, "delete translation memory entry");
            this.entries = entries;
            this.target = target;
            this.selected = selected;
        }

        @Override
        public void execute() throws Exception {
            TranslationMemoryUtil.deleteEntries(entries, target);
        }

        @Override
        protected void doInEventDispatchThread(Action.ActionState actionState) {
            if (actionState == Action.ActionState.CANCELED || actionState == Action.ActionState.ERROR) {
                return;
            }
            // Rows leave the table only after a successful delete. When the delete fails, the rows
            // stay.
            deleteTableEntries(selected);
        }
    }
}
