/*
 * A modal dialog that shows user parameter records in a sortable table, lets the user edit them in
 * a nested XML edit dialog or mark them deleted, and on OK hands the new, changed or deleted
 * records back to the caller. init puts deep clones of the given records into the table and
 * attaches each one as a transactional DXml so changes can be tracked. The inner SearchEditor
 * edits further deep clones in an EditDialog and swaps them into the table by primary key only
 * when that dialog returns true. EditDialog rejects domain and domain2 values the user has no
 * user-parameter permission for, and rebuilds its filtered lookup data when those attributes
 * change.
 */
package com.evtator.client.javaclient.dialogs;

import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.PermissionManager;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.data.FilteredCachedTables;
import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.client.support.misc.ListSet;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.DialogImpl;
import com.evtator.client.uisupport.application.MacUIUtilities;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.application.XMLDialogDescription;
import com.evtator.client.uisupport.application.XmlEditorAppDialog2;
import com.evtator.client.uisupport.etable.ETableModel;
import com.evtator.client.uisupport.listeditor.ElementEditor;
import com.evtator.client.uisupport.listeditor.ListEditor;
import com.evtator.client.uisupport.xmleditor2.AbstractXMLContentChangeListener;
import com.evtator.client.uisupport.xmleditor2.ValidationListener;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.client.uisupport.xmleditor2.generators.XMLEditorCachedTablesDataGeneratorFactory;
import com.evtator.model.corpus.impl.Domain1;
import com.evtator.model.corpus.impl.Domain2;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.Party;
import com.evtator.model.corpus.impl.UserParam;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * Listens to its own OK and Cancel buttons; once the window closes, the caller reads the boolean
 * result and, after OK, the changed records from getResultXmls.
 */
public class EditUserParamsDialog extends AbstractWindow implements ActionListener {

	@SuppressWarnings("inlinecheck")
    private static final String CMD_OK = "OK";
    @SuppressWarnings("inlinecheck")
    private static final String CMD_CANCEL = "CANCEL";

    /**
     * Parent window passed to DialogImpl.create when the window component is built.
     */
    private final Window owner;

    /**
     * Dialog type for the nested edit dialog; SearchEditor copies it into
     * XMLDialogDescription.type.
     */
    private final String editDialogKey;

    /**
     * Source records as given; init puts deep clones of them into the table instead of these
     * objects.
     */
    private final UserParam[] userParams;

    private final String title;

    private ListEditor listEditor = null;

    private ETableModel model = null;

    /**
     * Records passed to SearchEditor.delete; OK reports them, and both OK and Cancel detach them.
     */
    private List<AXml> deletedRecords = new LinkedList<AXml>();

    /**
     * Stays empty unless OK is pressed; getResultXmls returns this same list.
     */
    private List<AXml> resultRecords = new LinkedList<AXml>();

    public EditUserParamsDialog(Window owner, UserParam[] userParams, String dialogKey, String editDialogKey, String title) {
        super(dialogKey);

        this.owner = owner;
        this.editDialogKey = editDialogKey;
        this.userParams = userParams;
        this.title = title;
    }

    @Override
    protected WindowImpl createWindowComponent() {
        return DialogImpl.create(this, owner);
    }

    @Override
    @SuppressWarnings("inlinecheck")
    protected void init(Map<String, Object> properties) {
        setModal(true);

        // Each record is cloned deep and attached as a transactional DXml; that attachment is what
        // later lets isNewDeletedOrModified and delete work, and it is ended by detachDXml when
        // the dialog closes.
        AXml[] searchDefs = new AXml[userParams.length];
        for (int i = 0; i < userParams.length; i++) {
            searchDefs[i] = userParams[i].xml().cloneMutableDeep();
            logger.info("attach DXml (transactional=true): " + searchDefs[i].cloneMutableFlat());
            DXml.attachDXmlTransactional(searchDefs[i]);
        }

        setTitle(title);

        Container mainPane = getMainPane();

        // Resolves id columns to display names for the table.
        ColumnDataProvider columnDataProvider = new SearchListDataProvider(appSession);

        SearchEditor searchEditor = new SearchEditor(appSession);

        listEditor = new ListEditor(appSession, "table-asset-searches", columnDataProvider, searchEditor, false, false);
        model = listEditor.getModel();
        // The table rows are the attached clones, so edits made through the list apply to them;
        // sorting runs once after all rows are in.
        for (int i = 0; i < searchDefs.length; i++) {
            model.insert(-1, searchDefs[i]);
        }
        listEditor.doSort();

        mainPane.add(listEditor, BorderLayout.CENTER);

        String ok_text = appSession.getLocalizedString("ok"); //$NON-NLS-1$
        JButton ok_button = new JButton(ok_text);
        ok_button.setActionCommand(CMD_OK);
        ok_button.addActionListener(this);

        String cancel_text = appSession.getLocalizedString("cancel"); //$NON-NLS-1$
        JButton cancel_button = new JButton(cancel_text);
        cancel_button.setActionCommand(CMD_CANCEL);
        cancel_button.addActionListener(this);

        JComponent buttonPanel = CSSwingUtilities.createButtonPanel(ok_button, cancel_button);
        MacUIUtilities.setButtonPanelBorder(buttonPanel, true, true);
        // Enter triggers the OK path in actionPerformed.
        getRootPane().setDefaultButton(ok_button);

        mainPane.add(buttonPanel, BorderLayout.SOUTH);
    }

    public ListEditor getListEditor() {
        return listEditor;
    }

    public List<AXml> getResultXmls() {
        return resultRecords;
    }

    @Override
    protected void cleanupOnClose() {
        // Detaches whatever rows the table holds at close time.
        int n = model.getSize();
        for (int i = 0; i < n; i++) {
            AXml xml = (AXml) model.getElement(i);
            DXml.detachDXml(xml);
        }
    }

    /**
     * Invoked when an action occurs.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Any command other than CMD_OK is handled as cancel and yields false.
        String cmd = e.getActionCommand();
        boolean res;

        int n = model.getSize();
        if (cmd.equals(CMD_OK)) {
            res = true;
            // Example: with rows A unchanged and B modified, and C in deletedRecords,
            // resultRecords becomes [B, C].
            for (int i = 0; i < n; i++) {
                AXml record = (AXml) model.getElement(i);
                if (DXml.cast(record).isNewDeletedOrModified()) {
                    resultRecords.add(record);
                }
            }
            for (AXml record : deletedRecords) {
                resultRecords.add(record);
            }
        }
        else {
            res = false;
        }
        // Detaching runs for both OK and Cancel, after the changed records have been collected.
        for (int i = 0; i < n; i++) {
            AXml xml = (AXml) model.getElement(i);
            DXml.detachDXml(xml);
        }

        for (AXml xml : deletedRecords) {
            DXml.detachDXml(xml);
        }

        // The window is closed before the boolean result is set.
        close();
        result.setObject(res);
    }

    /**
     * Linear scan that wraps each row in a new UserParam to build its primary key; returns -1 when
     * no row matches, for example when an edit changed the key, so edit of k rows costs k times n
     * comparisons.
     */
    private int findRowIndex(CachedTable<UserParam> table, DataObjectKey<UserParam> primKey) {
        int n = model.getSize();
        for (int i = 0; i < n; i++) {
            AXml rowXml = (AXml) model.getElement(i);
            DataObjectKey<UserParam> key = new UserParam(rowXml).getPrimaryKey();
            if (primKey.equals(key)) {
                return i;
            }
        }

        return -1;
    }

    private int findRowIndex(CachedTable<UserParam> table, AXml rowXml) {
        DataObjectKey<UserParam> primKey = new UserParam(rowXml).getPrimaryKey();
        return findRowIndex(table, primKey);
    }

    /**
     * Builds one DomainAccess per domain/domain2 pair; two rows with the same pair give a single
     * entry.
     */
    private DomainAccess[] getUniqueDomains(AXml[] contentXmls) {
        Set<DomainAccess> domains = new ListSet<>();
        for (AXml contentXml : contentXmls) {
            domains.add(new DomainAccess(contentXml.getAttr("domain"), contentXml.getAttr("domain2")));
        }
        return domains.toArray(new DomainAccess[domains.size()]);
    }

    /**
     * Read-only column provider: setValue does nothing, so table cells never write back to the
     * rows.
     */
    private class SearchListDataProvider extends ColumnDataProvider {

        public SearchListDataProvider(ApplicationSession appSession) {
        }

        @Override
        public Object getValue(Object element, ColumnDef column) {
            String source = column.source.getValue();
            // A column with no source shows an empty cell.
            if (source == null) {
                return null;
            }

            AXml xml = (AXml) element;
            String value = xml.get(source);

            // The domain id is looked up in the cached tables; an unknown id shows as null rather
            // than the raw id.
            if (source.equals("@domain")) {
                String domain1ID = value;

                Domain1 d1 = appSession.getCachedTablesEx().getEntry(Domain1.newPk(domain1ID));
                if (d1 != null) {
                    return d1.getName();
                }
                else {
                    return null;
                }
            }
            if (source.equals("@party_id")) {
                String partyIdStr = xml.get("@party_id");
                // A missing or non-numeric party id becomes -1 before lookup; no matching party
                // shows as null.
                int partyId = TypeConversion.toInteger(partyIdStr, -1);
                Party party = appSession.getCachedTablesEx().getEntry(Party.newPk(partyId));
                if (party != null) {
                    return party.getDisplayName();
                }
                else {
                    return null;
                }
            }

            if (source.equals("@domain2")) {
                String domain2ID = value;

                Domain2 d2 = appSession.getCachedTablesEx().getEntry(Domain2.newPk(domain2ID));
                if (d2 != null) {
                    return d2.getName();
                }
                else {
                    return null;
                }
            }

            // Any other source shows the attribute's raw text.
            return value;
        }

        @Override
        public void setValue(Object value, Object element, ColumnDef column) {
        }
    }

    private class SearchEditor implements ElementEditor {

        /**
         * One description object is reused; content, owner and the filtered table generator are
         * overwritten on each edit call.
         */
        private XMLDialogDescription desc = new XMLDialogDescription();

        public SearchEditor(ApplicationSession appSession) {
            desc.type = editDialogKey;
            desc.cachedTableGenerator = appSession.getCachedTableGenerator();
            desc.isModal = true;
        }

        @Override
        public boolean edit(Object[] elements, ListEditor listEditor) {
            if ((elements == null) || (elements.length == 0)) {
                logger.warning("SearchEditor.edit called with no elements"); //$NON-NLS-1$
                return false;
            }

            // The nested dialog works on deep clones, so cancelling it leaves the table rows as
            // they were.
            AXml[] content = new AXml[elements.length];

            for (int i = 0; i < elements.length; i++) {
                DXml dxml = DXml.cast((AXml) elements[i]);
                dxml = dxml.cloneDeep();
                content[i] = dxml.xml();
            }

            desc.content = content;
            desc.owner = windowImpl.getWindowComponent();

            // Lookup data in the nested dialog is filtered to the domains of the rows being
            // edited.
            DomainAccess[] domains = getUniqueDomains(content);
            desc.filteredCachedTableGenerator = appSession.getFilteredCachedTableGenerator(domains, true, false);

            boolean result = false;
            try {
                result = openEditDialog(desc);
            } catch (XMLEditorException e) {
                logger.log(Level.SEVERE, "cannot open dialog", e); //$NON-NLS-1$
            }

            if (result) {
                CachedTables cachedTables = appSession.getCachedTablesEx();
                CachedTable<UserParam> userParamTable = cachedTables.getTable(UserParam.class);
                // Each edited clone replaces the row with the same primary key; the old row is
                // detached first, and a clone whose key matches no row is dropped.
                for (AXml newRowXml : content) {
                    int index = findRowIndex(userParamTable, newRowXml);
                    if (index >= 0) { // found
                        AXml oldRowXml = (AXml) model.getElement(index);
                        DXml.detachDXml(oldRowXml);
                        model.setElement(index, newRowXml);
                    }
                }
            }

            return result;
        }

        @Override
        public boolean delete(Object[] elements, ListEditor listEditor) {
            if ((elements == null) || (elements.length == 0)) {
                logger.warning("SearchEditor.delete called with no elements"); //$NON-NLS-1$
                return false;
            }

            // Each element is marked deleted through its DXml and remembered so OK can report it.
            for (Object el : elements) {
                DXml.cast((AXml) el).delete();
                deletedRecords.add((AXml) el);
            }

            return true;
        }

        private boolean openEditDialog(XMLDialogDescription desc) {
            EditDialog instance = new EditDialog(desc);
            instance.initWindow();
            instance.showWindow();
            // The result is read after showWindow; a result that does not convert to boolean
            // counts as false.
            return TypeConversion.toBoolean(instance.getResult(), false);
        }
    }

    /**
     * Special {@link XmlEditorAppDialog2} implementation for {@link EditUserParamsDialog#SearchEditor}.
     * Makes sure that at no time the edited database element has invalid domain or domain2.
     */
    private final class EditDialog
        extends XmlEditorAppDialog2
        implements ValidationListener
    {
        /**
         * Set by ContentChangeListener on a domain change and cleared in endModelUpdate, so
         * several attribute changes in one update trigger a single refresh.
         */
        private boolean mustRevalidate;

        /**
         * Constructor.
         * 
         * @param desc configuration object
         */
        EditDialog(XMLDialogDescription desc) {
            super(desc, EditUserParamsDialog.this.windowImpl.getWindowComponent());
        }

        /**
         * Overridden to also invoke {@link XMLEditor#validateAllWidgets()} explicitly after init.
         */
        @Override
        protected void init(Map<String, Object> properties) {
            super.init(properties);

            // Validates at once so content that already holds a disallowed domain is flagged
            // before any edit.
            this.getXMLEditor().validateAllWidgets();
        }

        /**
         * Overridden to also attach {@link #ContentChangeListener} to the
         * {@link XMLEditor} instance, which is invoked when the {@link XMLEditor#getContentXml()}
         * root elements change domain or domain2.
         */
        @Override
        protected void configureXmlEditor(XMLEditor editor) {
            editor.addValidationListener(this);
            editor.addXMLContentChangeListener(new ContentChangeListener());
        }

        /**
         * Validates domain and domain2 values by checking that the user holds a user parameter
         * permission for the domains of all edited elements. Other values are always valid.
         */
        @Override
        public boolean hasValidContent(XMLWidget widget, String sourceKey, Value value) {
            // Calls arriving before the editor exists are treated as valid.
            if (getXMLEditor() == null) {
                return true;
            }
            if ("@domain".equals(sourceKey) || "@domain2".equals(sourceKey)) {
                return hasDomainPermission();
            }
            return true;
        }

        private boolean hasDomainPermission() {
            // Only the previous pair is remembered, so just consecutive duplicates skip the check:
            // pairs A, A, B are checked twice, A, B, A three times.
            DomainAccess lastDomain = null;
            for (AXml contentXml : getXMLEditor().getContentXml()) {
                DomainAccess domainAccess = new DomainAccess(
                    contentXml.getAttr("domain"), contentXml.getAttr("domain2"));
                if (!domainAccess.equals(lastDomain)) {
                    lastDomain = domainAccess;
                    Collection<String> permissionKeys =
                        Arrays.asList("userparam_all", "userparam_party");
                    // Either permission key suffices; the first pair without one makes the whole
                    // content invalid.
                    if (!PermissionManager.hasDomainPermissionAnyKey(appSession,
                            permissionKeys, domainAccess)) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Overridden to also remove this instance from the {@link XMLEditor}'s list of
         * {@link ValidationListener}s.
         */
        @Override
        protected void cleanupOnClose() {
            // Only the validation listener is removed here; the content change listener is left on
            // the editor.
            if (getXMLEditor() != null) {
                getXMLEditor().removeValidationListener(this);
            }
            super.cleanupOnClose();
        }

        private final class ContentChangeListener extends AbstractXMLContentChangeListener {

            /**
             * Invoked when an attribute of one of the editing root element changes.
             * If a domain or domain2 attribute changed, set flag to re-validate all content eventually.
             */
            @Override
            public void attributeModified(AXml observable, AXml element, String name) {
                // Once flagged, further changes in the same update need no check.
                if (mustRevalidate) {
                    return;
                }
                if ("domain".equals(name) || "domain2".equals(name)) {
                    mustRevalidate = true;
                }
            }

            /**
             * Invoked when update of the {@link XMLEditor} is finished.
             * If change of domain or domain2 was detected, re-validate all data.
             */
            @Override
            public void endModelUpdate(XMLEditor xmlEditor) {
                if (mustRevalidate) {
                    // The flag is cleared first, then the filtered lookup tables are rebuilt from
                    // the current domains, registered under "filtered_cachedtables", and all
                    // widgets refreshed so their choices match the new domains.
                    mustRevalidate = false;
                    DomainAccess[] domains = getUniqueDomains(xmlEditor.getContentXml());
                    FilteredCachedTables filteredCachedTableGenerator;
                    filteredCachedTableGenerator = appSession.getFilteredCachedTableGenerator(
                        domains, true, false);
                    xmlEditor.putXmlDataGeneratorFactory("filtered_cachedtables",
                        new XMLEditorCachedTablesDataGeneratorFactory(filteredCachedTableGenerator));
                    xmlEditor.updateContentOfAllWidgets();
                }
            }
        }
    }
}
