/*
 * Searches a server-side translation memory or terminology store, chosen by a flag at
 * construction, and shows matches and their language variants in two tables. Typing at least three
 * characters, pressing Enter or clicking search sends a full-text query for the selected language,
 * and its answer fills the hits table. Selecting a hit fetches all language variants of that entry
 * into the results table. Users with full permission also get context menus and double-click
 * editing, which open edit windows or delete entries. Each server exchange is a synchronous RMI
 * command whose unnamed data slot carries the request and response XML, and the last-loaded fields
 * remember the current search and selection so the reload and delete paths can repeat them.
 */
package com.evtator.client.javaclient.translationlist;

import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.ConnectionListener;
import com.evtator.client.support.application.ConnectionObservable;
import com.evtator.client.support.application.PermissionManager;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.data.CachedTableUtil;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.ApplicationEvent;
import com.evtator.client.uisupport.application.ApplicationEventKey;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.MacUIUtilities;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.swing.SplitPane;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.LanguageDef;
import com.evtator.model.corpus.impl.Party;
import com.evtator.support.util.LogErrorHandler;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.TableDef;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Window which presents translations/terminology and enables to edit them.
 */
public class TranslationTerminologyListWindow extends AbstractWindow {

    /**
     * Maps each language display name shown in languageBox to its translation-memory locale.
     * getAvailableLanguages fills it while the combo box is built, so the selected item can always
     * be turned back into a locale for queries.
     */
    private HashMap<String, String> languageMapping;
    private JTable hitsTable;
    private JTable resultsTable;
    private JTextField termField;
    private JComboBox languageBox;

    /**
     * Points to this instance so it can be handed to edit windows as their owning list window; it
     * is set in the constructor.
     */
    private TranslationTerminologyListWindow translationTerminologyListWindow;

    /**
     * Id and locale of the hit whose variants were last loaded into the results table.
     * HitTableSelectionListener sets them, and reloadResultTable and deleteLanguageSet reuse them.
     */
    private String lastLoadedId;
    private String lastLoadedLocale;
    /**
     * Set only when a non-empty search actually runs, so reloadHitTable repeats the last real
     * search. It is null before any search, and loadDataForHitTable then just clears the tables.
     */
    private String lastSearchedTerm;
    /**
     * Text the key listener saw last. A key release that leaves the text unchanged, such as an
     * arrow key or Shift, therefore sends no second query.
     */
    private String lastUserEntry;
    /**
     * Row elements last put into the results table, including the entry in the selected locale.
     * Delete requests send them as the alternatives list.
     */
    private List<AXml> lastLoadedLangVariants;
    /**
     * Selects translation memory or terminology everywhere: window title, query target, permission
     * names, XML element names, and which attributes the results columns show.
     */
    private boolean isTranslation;

    /**
     * Actions registered from outside. Each one refreshes its enabled state after a hits selection
     * change or any click on either table.
     */
    private List<UIAction> uiActionList;
    private JPopupMenu hitTableContextMenu;
    private JPopupMenu resultTableContextMenu;
    /**
     * Tree font from the look and feel, read once in the constructor. The cell renderer puts its
     * size and family into the HTML style of every cell.
     */
    private Font font;

    /**
     * Its divider position is restored when the layout is built and saved again in cleanupOnClose.
     */
    private SplitPane mainSplitPane;

    private JMenuItem hitsEditItem;
    private JMenuItem hitsDeleteItem;
    private JMenuItem resultsEditItem;
    private JMenuItem resultsDeleteItem;

    private JButton okButton;

    /**
     * Cached party records, used to turn the numeric modified_by attribute of a result row into a
     * display name for the column and the tooltip.
     */
    private CachedTable<Party> partyTable;

    // RMI command ids for the translation memory service
    private static String QUERY_TRANSLATION_MEMORY     = "translation.query";
    /**
     * Together with the query command above, these are the only three server commands this window
     * sends: full-text search, fetch by id and locale, and delete.
     */
    private static String GET_TRANSLATION_ENTRY        = "translation.get-translation";
    private static String DELETE_TRANSLATION_ENTRY     = "translation.delete-translation";

    // XML tags and values depending on which windows is open
    private static String QUERY_TARGET_TRANSLATION     = "translation";
    /**
     * Values for the target attribute of a search. execDelete and executeGetQuery write the same
     * two words as literals.
     */
    private static String QUERY_TARGET_TERMINOLOGY     = "terminology";

    // Limit for search results
    private static int RESULT_LIMIT = 50;

    /**
     * Point of the last popup-trigger click in either table. Context-menu actions pass it to
     * rowAtPoint, so they act on the row under the cursor rather than on the selected row. It is
     * null until the first such click.
     */
    private Point mousePos;
	/**
	 * Field initializers run right after super(key) returns, so appSession must already be
	 * available then. dateFormatter parses the server's modified_date attribute, and this
	 * localized format turns it into display text.
	 */
	SimpleDateFormat formatter = new SimpleDateFormat(appSession.getLocalizedString("planning-print-date-format"));
    SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy-HH:mm:ss Z");


    /**
     * Kept so that init can detach the observer of an earlier build before attaching a new one,
     * and cleanupOnClose can detach it for good.
     */
    private ConnectionObservable connectionObservable;
    private ConnectionObserver connectionObserver;

    /**
     * Builds no components. The layout, the connection observer and the context menus are created
     * later in init, so the table and menu fields stay null until then.
     */
    public TranslationTerminologyListWindow(String key, boolean isTranslation) {
        super(key);
        this.translationTerminologyListWindow = this;
        this.isTranslation = isTranslation;
        uiActionList = new LinkedList<UIAction>();
        font = (Font)UIManager.get("Tree.font");
    }

    protected WindowImpl createWindowComponent() {
        return new FrameImpl(this);
    }

    /**
     * Ignores the properties map and delegates to the private init. That method runs again
     * whenever the window definitions change.
     */
    protected void init(Map<String, Object> properties) {
        init();
    }

    private void init() {
        partyTable = appSession.getCachedTables().getTable(Party.class);
        // The mapping is recreated before createLayout refills it from the language list, so a
        // rebuild starts without names from the previous build.
        languageMapping = new HashMap<String, String>();
        createLayout();
        if (isTranslation) {
            setTitle(appSession.getLocalizedString("translation-title"));
        }
        else {
            setTitle(appSession.getLocalizedString("terminology-title"));
        }
        // On a rebuild, the observer from the previous init is removed first. Otherwise several
        // listeners would be registered and each would try to close the window.
        if (connectionObservable != null && connectionObserver != null)
            connectionObservable.removeConnectionListener(connectionObserver);
        connectionObserver = new ConnectionObserver();
        connectionObservable = appSession.getApplication().getConnectionObservable();
        connectionObservable.addConnectionListener(connectionObserver);
        // The menus are built after the layout. The mouse listeners that show them only refer to
        // the fields when a later click happens.
        createHitTableContextMenu();
        createResultTableContextMenu();
    }

    /**
     *  Observes connection state and closes window when connection state goes off line
     */
    public class ConnectionObserver implements ConnectionListener {
        /**
         * Closes the window whenever the connection goes offline, whether or not a reconnect
         * follows. Online events are ignored.
         */
        public void connectionStateChanged(ApplicationSession appSession, boolean isOnline, boolean isReconnect) {
            if (!isOnline) {
                TranslationTerminologyListWindow.this.close();
            }
        }
    }

    public boolean isTranslation() {
        return isTranslation;
    }

    /**
     * The hits menu offers editing the entry in the searched language or deleting its whole
     * language set. Both act on the row under mousePos.
     */
    private void createHitTableContextMenu() {
        hitTableContextMenu = new JPopupMenu();

        hitsEditItem = new JMenuItem(appSession.getLocalizedString("transdict-edit"));

        hitsDeleteItem = new JMenuItem(appSession.getLocalizedString("transdict-delete-set"));

        hitsEditItem.addActionListener(hitContextEditListener);

        hitsDeleteItem.addActionListener(contextDeleteSetListener);

        hitTableContextMenu.add(hitsEditItem);

        hitTableContextMenu.add(hitsDeleteItem);
    }

    /**
     * The results menu edits or deletes the single language alternative under mousePos.
     */
    private void createResultTableContextMenu() {
        resultTableContextMenu = new JPopupMenu();

        resultsEditItem = new JMenuItem(appSession.getLocalizedString("transdict-edit"));

        resultsDeleteItem = new JMenuItem(appSession.getLocalizedString("transdict-delete-alt"));

        resultsEditItem.addActionListener(resultContextEditListener);

        resultsDeleteItem.addActionListener(contextDeleteListener);

        resultTableContextMenu.add(resultsEditItem);
        resultTableContextMenu.add(resultsDeleteItem);
    }

    /**
     * The first flag tells editLanguageAlternative to take the row under mousePos from the hits
     * table instead of any selection.
     */
    ActionListener hitContextEditListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            editLanguageAlternative(true, false);
        }
    };

    /**
     * The second flag makes editLanguageAlternative use the results row under mousePos.
     */
    ActionListener resultContextEditListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            editLanguageAlternative(false, true);
        }
    };

    /**
     * true makes deleteLanguage use the results row under mousePos and skip the selection check.
     */
    ActionListener contextDeleteListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            deleteLanguage(true);
        }
    };

    /**
     * true makes deleteLanguageSet take the hit row under mousePos and query its variants afresh.
     */
    ActionListener contextDeleteSetListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            deleteLanguageSet(true);
        }
    };

    /**
     * Get an instance of a translation or a terminology list window. If no window is open, open one and create it.
     * @param isTranslation
     */
    public static void getInstance(ApplicationSession appSession, boolean isTranslation) {
        // Reuses the first registered window of the requested mode and brings it forward. A new
        // window, keyed by mode, is built only when none exists.
        for (TranslationTerminologyListWindow win : WindowRegistry.getWindows(TranslationTerminologyListWindow.class)) {
            if (isTranslation && win.isTranslation) {
                win.showWindow();
                return;
            }
            else if (!isTranslation && !win.isTranslation) {
                win.showWindow();
                return;
            }
        }
        String key;
        if (isTranslation) {
            key = "translation-list-window";
        }
        else{
            key = "terminology-list-window";
        }
        TranslationTerminologyListWindow win = new TranslationTerminologyListWindow(key, isTranslation);
        win.initWindow();
        win.showWindow();
    }

    /**
     * Get an instance of a translation or a terminology list window. If no window is open, open one and create it.
     * If arguments are not null, search for them in the tables
     * @param isTranslation
     * @param id
     * @param locale
     */
    public static void getInstance(ApplicationSession appSession, boolean isTranslation, int[] id, String locale) {
        // Unlike the other overload, this loop reuses only translation windows. A terminology
        // request therefore always creates a new window before the ids are loaded.
        TranslationTerminologyListWindow window = null;
        for (TranslationTerminologyListWindow win : WindowRegistry.getWindows(TranslationTerminologyListWindow.class)) {
            if (isTranslation && win.isTranslation) {
                win.showWindow();
                window = win;
                break;
            }
        }
        if (window == null) {
            String key;
            if (isTranslation) {
                key = "translation-list-window";
            }
            else{
                key = "terminology-list-window";
            }
            TranslationTerminologyListWindow newWindow = new TranslationTerminologyListWindow(key, isTranslation);
            newWindow.initWindow();
            newWindow.showWindow();
            window = newWindow;
        }

        // Fetches the given ids in the given locale with operator "=". The ids travel as one
        // comma-separated attribute built by the int[] overload of executeGetQuery.
        AXml xml = window.executeGetQuery(id, locale, "=");

        List<String[]> resultList = new LinkedList<String[]>(); // data for hits table

        // Each returned element carries its segment as an XML string. The string is parsed and
        // flattened to tagged text for the first column, the relevance column is left empty, and
        // segment_id becomes the row id.
        for (AXml elementXml = xml.getFirstChildElement(); elementXml != null; elementXml = elementXml.getNextSiblingElement()) {
            AXml tempXml;
            try {
                tempXml = CXmlUtil.parse(elementXml.getAttr("segment"));
            }
            catch(Exception e){
                // On a parse failure an empty element is used instead, so the row is still added
                // and the loop continues after the error dialog.
                tempXml = AXml.createElement("");
                DetailedException detEx = new DetailedException("Error parsing string to xml: " + elementXml.getAttr("segment"),
                        null, e);
                ExceptionDialog.showDialog(window, detEx, null, null);
            }
            resultList.add(new String[]{getChildrenAsStringTagged(tempXml), "", elementXml.getAttr("segment_id")});
        }

        ((TranslationTerminologyListWindow.HitTableModel)window.hitsTable.getModel()).updateData(resultList);

        // If exactly one id was asked for and one hit came back, selecting it fires
        // HitTableSelectionListener, which loads that entry's variants into the results table.
        if (id.length == 1 && window.hitsTable.getRowCount() == 1)  {
            window.hitsTable.getSelectionModel().setSelectionInterval(0, 0);
        }
    }

    /**
     * Runs an intermedia search query with the given search terms and returns a result xml containing matches
     * (or the whole query if no resultXml was retuned).
     */
    private AXml execIISearch(String searchText) {
        // The query element carries language, both domain ids, target and limit as attributes, and
        // the search text as its text content.
        AXml queryXml = AXml.createElement("query");
        String language;

        // Maps the selected display name back to a locale through languageMapping.
        language = languageMapping.get(languageBox.getSelectedItem());

        String domain  = appSession.getDomainAccess().getDomainID();
        String domain2 = appSession.getDomainAccess().getDomain2ID();

        queryXml.put("@language", language);
        queryXml.put("@domain", domain);
        queryXml.put("@domain2", domain2);
        if (isTranslation)
            queryXml.put("@target", QUERY_TARGET_TRANSLATION);
        else
            queryXml.put("@target", QUERY_TARGET_TERMINOLOGY);
        queryXml.put("@limit", RESULT_LIMIT);
        queryXml.setTextValue(searchText);

        // The command is released in finally whether the call succeeded or threw. A failure is
        // shown in an exception dialog rather than passed to the caller.
        RMIClientCommand rmiCommand = null;
        AXml resultXml = null;
        try {
            rmiCommand = appSession.createRmiCommand(QUERY_TRANSLATION_MEMORY);

            AXml cmdXml = rmiCommand.getDataSlotXml("");
            cmdXml.appendChild(queryXml);
            rmiCommand.setDataSlot("", cmdXml);
            rmiCommand.executeSync();

            resultXml = rmiCommand.getDataSlotXml("");
        } catch (Exception ex) {
            DetailedException detEx = new DetailedException("", null, ex);
            ExceptionDialog.showDialog(this, detEx, null, logger);
        } finally {
            if (rmiCommand != null)
                rmiCommand.release();
        }
        // When the server answered, its results child is returned. After a failure the query
        // element itself comes back, and it carries no child elements.
        if (resultXml != null)
            queryXml =  resultXml.find("results");

        return queryXml;
    }

    /**
     * Executes a delete operation on the server.
     * @param xml XML Element to be deleted
     * @param lastLoadedLangVariants List with XML Elements of the loaded language alternatives
     * @param deleteSet True for deleting the whole set, false for deleting just one alternative
     */
    private void execDelete(AXml xml, List<AXml> lastLoadedLangVariants, boolean deleteSet) {
        // The request holds delete-set and target attributes, a clone of the entry to delete, and
        // an alternatives element with a clone of each loaded variant.
        AXml dataXml = AXml.createElement("data");
        if (deleteSet)
            dataXml.setAttr("delete-set", true);
        else
            dataXml.setAttr("delete-set", false);
        if (isTranslation)
            dataXml.setAttr("target", "translation");
        else
            dataXml.setAttr("target", "terminology");

        dataXml.appendChild(xml.cloneMutableDeep());
        AXml lastLoaded = AXml.createElement("alternatives");

        // The list is iterated, so callers must pass a non-null list. deleteLanguage passes the
        // list from the last results load, which exists whenever the results table has rows.
        for (AXml last : lastLoadedLangVariants) {
            lastLoaded.appendChild(last.cloneMutableDeep());
        }

        dataXml.appendChild(lastLoaded);

        RMIClientCommand rmiCommand = null;
        try {
            rmiCommand = appSession.createRmiCommand(DELETE_TRANSLATION_ENTRY);

            AXml cmdXml = rmiCommand.getDataSlotXml("");
            cmdXml.appendChild(dataXml);
            rmiCommand.setDataSlot("", cmdXml);
            rmiCommand.executeSync();

            rmiCommand.getDataSlotXml("");
        } catch (Exception ex) {
            DetailedException detEx = new DetailedException("", null, ex);
            ExceptionDialog.showDialog(this, detEx, null, logger);
        } finally {
            if (rmiCommand != null)
                rmiCommand.release();
        }
    }

    /**
     * The search button runs the current text whatever its length, unlike the key listener's
     * three-character threshold. It does not update lastUserEntry.
     */
    ActionListener getTranslationForUserInput = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            loadDataForHitTable(termField.getText());
        }
    };

    @Override
    public void applicationEventSub(ApplicationEvent event) {
        if (ApplicationEventKey.WINDOW_DEFINITIONS_CHANGED == event.getKey()) {
            // When the dialog definitions change, the whole layout is rebuilt and init runs again.
            // Each call to init replaces the connection listener and creates new context menus.
            getMainPane().removeAll();
            init();
        }
    }

    /**
     * Builds a table from the dialog definition named by key: column labels, preferred widths (200
     * when unset), fixed-width flags, and a row height scaled by cellRowCount (1 when unset). A
     * new table is returned only for the two known keys; any other key returns the argument
     * unchanged.
     */
    private JTable createTable(JTable table, String key) {
        // get ColumnDefinitons from Dialogs
        TableDef tableDef = new TableDef(appSession.getDialogDefinitionXml(), key, new LogErrorHandler(logger));
        // With no columns defined, an error dialog names the missing key and null is returned.
        if (tableDef.getColumns().size() == 0) {
            DialogFactory.showErrorDialog("Error", "No table definition for '" + key + "' found!", getWindowComponent());
            return null;
        }

        String[] cols = new String[tableDef.getColumns().size()];
        for (int index = 0; index < cols.length; index++) {
            cols[index] = tableDef.getColumns().get(index).label.getValue("");
        }

        // For example, a cellRowCount of 2 with JTable's default row height of 16 gives rows 32
        // pixels high, so two lines of text fit in a cell.
        int rowsPerRow = tableDef.cellRowCount.getValue(1);

        // setup tables
        if (key.equals("table-translation-terminology-hit")) { // hit table
            table = new JTable(new HitTableModel(cols)) {
                @Override
                public boolean isCellEditable(int row, int column) {
                    return false;
                }
            };
            // The mouse listeners, and with them the context menus and double-click editing, are
            // attached only for full permission. The selection listener is always attached, so
            // other users can still browse the variants.
            if (userHasPermissionAll())
                table.addMouseListener(hitsTableClickListener);
            table.getSelectionModel().addListSelectionListener(new HitTableSelectionListener());
            table.setAutoscrolls(true);
        }
        else if (key.equals("table-translation-terminology-result")) { // results table
            table = new JTable(new ResultTableModel(cols)) {
                @Override
                public boolean isCellEditable(int row, int column) {
                    return false;
                }
            };
            if (userHasPermissionAll())
                table.addMouseListener(resultTableClickListener);
            // The results table keeps the widths from the definition and scrolls horizontally
            // rather than squeezing its columns to the viewport.
            table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            table.setAutoscrolls(false);
        }

        table.setFont((Font) UIManager.get("Tree.font"));
        table.putClientProperty("Quaqua.Table.style", "striped");
        table.setFillsViewportHeight(true);
        // set column widths
        for (int index = 0; index < tableDef.getColumns().size(); index++) {
            TableColumn col = table.getColumnModel().getColumn(index);
            ColumnDef columnDef = tableDef.getColumns().get(index);
            col.setPreferredWidth(Math.round(columnDef.width.getValue(200F)));
            col.setResizable(!columnDef.isFixedWidth.getValue());
        }

        table.setRowHeight(table.getRowHeight() * rowsPerRow);
        // Every column renders through the HTML renderer, which also adds the modification tooltip
        // to results rows.
        table.setDefaultRenderer(Object.class, new TranslationTableCellRenderer());

        table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().setReorderingAllowed(false);

        return table;
    }

    /**
     * Changing the language empties both tables, because their rows belong to the previous locale.
     * It does not rerun the search or clear the term field.
     */
    ItemListener languageBoxListener = new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                ((HitTableModel) hitsTable.getModel()).updateData(new LinkedList<String[]>());
                ((ResultTableModel) resultsTable.getModel()).updateData(new LinkedList<AXml>());
            }
        }
    };

    private void createLayout() {
        JLabel langLabel = new JLabel(appSession.getLocalizedString("transdict-language"));
        // Filling the combo box also fills languageMapping, which the search, selection and delete
        // paths need later.
        languageBox = new JComboBox<String>(getAvailableLanguages());
        languageBox.addItemListener(languageBoxListener);

        JLabel termLabel = new JLabel(appSession.getLocalizedString("transdict-input"));
        termField = new JTextField();
        termField.addKeyListener(termFieldKeyListener);

        okButton = new JButton(appSession.getLocalizedString("transdict-search"));
        okButton.addActionListener(getTranslationForUserInput);

        hitsTable = createTable(hitsTable, "table-translation-terminology-hit");
        EScrollPane hitsScrollPane = new EScrollPane(hitsTable);
        AppletUtil.removeVisualMargin(hitsScrollPane);

        resultsTable = createTable(resultsTable, "table-translation-terminology-result");


        JPanel leftColumnPanel = new JPanel();
        leftColumnPanel.setLayout(new GridBagLayout());

        // Grid layout: row 0 holds the language label and box, row 1 the term label, field and
        // search button, and row 2 the hits table, spanning four cells and taking all extra space.
        // ipadx widens the box by 35 pixels and the field by 200.
        addWithContraints(leftColumnPanel, langLabel, 0, 0, 1, 1, 0, 0, GridBagConstraints.LINE_START, 0, false, false, 5);
        addWithContraints(leftColumnPanel, languageBox, 1, 0, 1, 1, 0, 0, GridBagConstraints.LINE_START, 35, false, false, 5);

        addWithContraints(leftColumnPanel, termLabel, 0, 1, 1, 1, 0, 0, GridBagConstraints.LINE_START, 0, false, false, 5);
        addWithContraints(leftColumnPanel, termField, 1, 1, 1, 1, 0, 0, GridBagConstraints.LINE_START, 200, false, false, 5);
        addWithContraints(leftColumnPanel, okButton, 2, 1, 1, 1, 0, 0, GridBagConstraints.LINE_START, 0, false, false, 5);

        addWithContraints(leftColumnPanel, hitsScrollPane, 0, 2, 4, 1, 1, 1, GridBagConstraints.LINE_START, 0, true, true, 0);

        EScrollPane languagesScrollPane = new EScrollPane(resultsTable);
        AppletUtil.removeVisualMargin(languagesScrollPane);

        JPanel leftColumnPanelMain = new JPanel();
        leftColumnPanelMain.setLayout(new BorderLayout());
        leftColumnPanelMain.add(leftColumnPanel, BorderLayout.CENTER);

        mainSplitPane = new SplitPane(JSplitPane.HORIZONTAL_SPLIT, leftColumnPanelMain, languagesScrollPane);
        // The divider is restored here and saved in cleanupOnClose, so its position carries over
        // between sessions of this window.
        mainSplitPane.restoreDividerPositions();
        getMainPane().setLayout(new BorderLayout());
        getMainPane().add(mainSplitPane, BorderLayout.CENTER);

        termField.requestFocus();

    }

    /**
     * Fill becomes HORIZONTAL, VERTICAL or BOTH from the two flags, and stays at
     * GridBagConstraints' default NONE when both are false. Every component gets a 10-pixel left
     * inset and the given bottom inset.
     */
    private void addWithContraints(JPanel panel, Component comp, int gridX, int gridY, int gridWidth, int gridHeight,
                                          int weightX, int weightY, int anchor, int iPadX,
                                          boolean fillHorizontal, boolean fillVertical, int bottomInset) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = gridX;
        c.gridy = gridY;
        c.gridwidth = gridWidth;
        c.gridheight = gridHeight;
        c.weightx = weightX;
        c.weighty = weightY;
        c.anchor = anchor;
        c.ipadx = iPadX;
        if (fillHorizontal)
            c.fill = GridBagConstraints.HORIZONTAL;
        if (fillVertical)
            c.fill = GridBagConstraints.VERTICAL;
        if (fillHorizontal && fillVertical)
            c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(0, 10, bottomInset, 0);
        panel.add(comp, c);
    }

    /**
     * Adds a language to the set of the selected hit. The hit id is parsed as an int, so it must
     * be numeric, and it goes to a new edit window with an empty translation or dictionary
     * element. Without a selection, only an info dialog appears.
     */
    public void createNewLanguage() {
        if (hitsTable.getSelectedRow() != -1) {
            int index = Integer.parseInt(((TranslationTerminologyListWindow.HitTableModel)hitsTable.getModel()).getIdAt(hitsTable.getSelectedRow()));
            AXml xml;

            if (isTranslation)
                xml = AXml.createElement("translation");
            else
                xml = AXml.createElement("dictionary");

            TranslationTerminologyListEditWindow w = new TranslationTerminologyListEditWindow("translation-list-edit-window-new",
                    appSession, xml, translationTerminologyListWindow, true, index, isTranslation);
            w.initWindow();
            w.showWindow();
        }
        else
        {
            DialogFactory.showInfoDialog(appSession.getLocalizedString("transdict-info"),
                    appSession.getLocalizedString("transdict-choose-from-hits"), getWindowComponent());
        }
    }

    /**
     * Opens an edit window for a new language set.
     */
    public void createNewLanguageSet() {
        // Opens a new editor with an empty element, like createNewLanguage, but passes -1 instead
        // of a hit id and needs no selection.
        AXml xml;
        if (isTranslation)
            xml = AXml.createElement("translation");
        else
            xml = AXml.createElement("dictionary");

        TranslationTerminologyListEditWindow w = new TranslationTerminologyListEditWindow("translation-list-edit-window-new",
                appSession, xml, translationTerminologyListWindow, true, -1, isTranslation);
        w.initWindow();
        w.showWindow();
    }

    /**
     * Deletes one alternative, either the row under mousePos (popup) or the selected results row,
     * after a confirmation that names lastLoadedId and the row's language. Afterwards only the
     * results table is reloaded; the hits table is left as it is.
     */
    public void deleteLanguage(boolean fromPopup) {
        if (!fromPopup) {
            if (resultsTable.getSelectedRow() == -1) {
                DialogFactory.showInfoDialog(appSession.getLocalizedString("transdict-info"),
                        appSession.getLocalizedString("transdict-choose-from-results"), getWindowComponent());
                return;
            }
        }
        int selRow;
        if (fromPopup)
            selRow = resultsTable.rowAtPoint(mousePos);
        else
            selRow = resultsTable.getSelectedRow();
        // rowAtPoint gives -1 when the click point lies below the last row, and then nothing
        // happens.
        if (selRow == -1)
            return;

        if (!DialogFactory.showConfirmDialog(appSession.getLocalizedString("transdict-question"),
                appSession.getLocalizedString("transdict-delete-language-question", lastLoadedId,
                        convertLocale(((ResultTableModel)resultsTable.getModel()).getRowXml(selRow).getAttr("locale"))),
                getWindowComponent())) {
            return;
        }

        AXml deleteXml = ((ResultTableModel)resultsTable.getModel()).getRowXml(selRow);
        execDelete(deleteXml, lastLoadedLangVariants, false);
        reloadResultTable();
    }

    /**
     * Collects the set's id, its locale and its variants in other locales (operator "!="), asks
     * for confirmation, then fetches the entry itself with "=" and deletes the whole set. Both
     * tables are reloaded at the end.
     */
    public void deleteLanguageSet(boolean fromPopup) {
        if (!fromPopup) {
            if (hitsTable.getSelectedRow() == -1) {
                DialogFactory.showInfoDialog(appSession.getLocalizedString("transdict-info"),
                        appSession.getLocalizedString("transdict-choose-from-hits"), getWindowComponent());
                return;
            }
        }
        String id, locale;
        List<AXml> variants = new LinkedList<AXml>();
        if (fromPopup) {
            if (hitsTable.rowAtPoint(mousePos) == -1)
                return;
            id = ((HitTableModel)hitsTable.getModel()).getIdAt(hitsTable.rowAtPoint(mousePos));
            locale = languageMapping.get(languageBox.getSelectedItem().toString());
            AXml vXml = executeGetQuery(id, locale, "!=").getFirstChildElement();
            while (vXml != null) {
                variants.add(vXml);
                vXml = vXml.getNextSiblingElement();
            }
        } else {
            // Without a popup, a selected results row means the loaded set is the one meant, so
            // the cached id, locale and variants are reused. Otherwise the selected hit is queried
            // afresh in the current language.
            if (resultsTable.getSelectedRow() == -1) {
                id = ((HitTableModel)hitsTable.getModel()).getIdAt(hitsTable.getSelectedRow());
                locale = languageMapping.get(languageBox.getSelectedItem().toString());
                AXml vXml = executeGetQuery(id, locale, "!=").getFirstChildElement();
                while (vXml != null) {
                    variants.add(vXml);
                    vXml = vXml.getNextSiblingElement();
                }
            } else {
                id = lastLoadedId;
                locale = lastLoadedLocale;
                variants = lastLoadedLangVariants;
            }
        }

        if (!DialogFactory.showConfirmDialog(appSession.getLocalizedString("transdict-question"),
                appSession.getLocalizedString("transdict-delete-language-set-question", id),
                getWindowComponent())) {
            return;
        }

        // If no entry exists in that locale, nothing is deleted, but both tables are still
        // reloaded.
        AXml deleteXml = executeGetQuery(id, locale, "=").getFirstChildElement();

        if (deleteXml != null)
            execDelete(deleteXml, variants, true);
        reloadResultTable();
        reloadHitTable();
    }

    /**
     * Every click first refreshes the registered actions. A popup-trigger click records mousePos
     * and shows the results menu; a double click opens the editor for the current selection.
     */
    MouseAdapter resultTableClickListener = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
            updateEnabledStateOfUIActions();
            if (SwingUtilities.isRightMouseButton(e) || MacUIUtilities.isPopupEvent(e)) {
                mousePos = e.getPoint();
                if (userHasPermissionAll())
                    UIUtilities.showPopupMenu(resultTableContextMenu, e.getComponent(), e.getX(), e.getY());
            } else {
                if (e.getClickCount() == 2)
                    editLanguageAlternative(false, false);
            }
        }
    };

    /**
     * A double click passes false twice, so editLanguageAlternative prefers a selected results row
     * over the selected hit.
     */
    MouseAdapter hitsTableClickListener = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
            updateEnabledStateOfUIActions();
            if (SwingUtilities.isRightMouseButton(e) || MacUIUtilities.isPopupEvent(e)) {
                mousePos = e.getPoint();
                if (userHasPermissionAll())
                    UIUtilities.showPopupMenu(hitTableContextMenu, e.getComponent(), e.getX(), e.getY());
            } else {
                if (e.getClickCount() == 2)
                    editLanguageAlternative(false, false);
            }
        }
    };

    /**
     * The permission name depends on the mode. The read-only check below also accepts the full
     * permission, so full access implies read access.
     */
    public boolean userHasPermissionAll() {
        if (isTranslation)
            return PermissionManager.getPermission("translation_memory_all");
        else
            return PermissionManager.getPermission("terminology_all");
    }

    public boolean userHasPermissionReadonly() {
        if (isTranslation)
            return PermissionManager.getPermission("translation_memory_all") || PermissionManager.getPermission("translation_memory_readonly");
        else
            return PermissionManager.getPermission("terminology_all") || PermissionManager.getPermission("terminology_readonly");
    }

    /**
     * Picks the entry to edit in this order: hit under mousePos, result under mousePos, selected
     * result, selected hit. Hit rows are fetched from the server in the selected language and the
     * translation or dictionary child is taken. Result rows are cloned from the model.
     */
    public void editLanguageAlternative(boolean fromHitPopup, boolean fromResultPopup) {
        if (!fromHitPopup) {
            // The info dialog appears only when neither table has a selection and no popup flag is
            // set.
            if (hitsTable.getSelectedRow() == -1) {
                if (!fromResultPopup) {
                    if (resultsTable.getSelectedRow() == -1) {
                        DialogFactory.showInfoDialog(appSession.getLocalizedString("transdict-info"),
                                appSession.getLocalizedString("transdict-choose-from"), getWindowComponent());
                        return;
                    }
                }
            }
        }


        AXml rowXml = null;
        if (fromHitPopup) {
            if (hitsTable.rowAtPoint(mousePos) == -1)
                return;
            AXml queryResult = executeGetQuery(((HitTableModel)hitsTable.getModel()).getIdAt(hitsTable.rowAtPoint(mousePos)), languageMapping.get(languageBox.getSelectedItem()), "=");
            if (queryResult !=  null) {
                if (isTranslation)
                    rowXml = queryResult.find("translation");
                else
                    rowXml = queryResult.find("dictionary");
            }
        } else if (fromResultPopup) {
            int popupRow = resultsTable.rowAtPoint(mousePos);
            if (popupRow == -1)
                return;
            rowXml = ((ResultTableModel)resultsTable.getModel()).getRowXml(popupRow).cloneMutableDeep();
        } else if (resultsTable.getSelectedRow() != -1) {
            rowXml = ((ResultTableModel)resultsTable.getModel()).getRowXml(resultsTable.getSelectedRow()).cloneMutableDeep();
        } else {
            AXml queryResult = executeGetQuery(((HitTableModel)hitsTable.getModel()).getIdAt(hitsTable.getSelectedRow()),
                    languageMapping.get(languageBox.getSelectedItem()), "=");
            if (queryResult !=  null) {
                if (isTranslation)
                    rowXml = queryResult.find("translation");
                else
                    rowXml = queryResult.find("dictionary");
            }
        }

        // Nothing opens when the query failed or its answer lacked the expected child element.
        if (rowXml == null) {
            return;
        }

        // The editor key ends with segment_id, or -1 when it is missing; segment_id 42 gives
        // translation-list-edit-window:42. A new editor is created only when
        // TranslationTerminologyListEditWindow.getInstance returns false for that key.
        if (! TranslationTerminologyListEditWindow.getInstance("translation-list-edit-window:" + rowXml.getAttrInt("segment_id", -1))) {
            TranslationTerminologyListEditWindow w = new TranslationTerminologyListEditWindow("translation-list-edit-window:" + rowXml.getAttrInt("segment_id", -1),
                    appSession, rowXml, translationTerminologyListWindow, false, -1, isTranslation);

            w.initWindow();
            w.showWindow();
        }
    }

    /**
     * Each row is one language-variant element. Columns are chosen by index: id, language name,
     * text, formatted modification date, and the modifier's display name for every index above 3.
     */
    class ResultTableModel extends AbstractTableModel {
        private List<AXml> data;
        private String[] columns;

        public ResultTableModel(String[] cols) {
            columns = cols;
        }

        @Override
        public String getColumnName(int column) {
            return columns[column];
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public int getRowCount() {
            if (data != null) {
                return data.size();
            } else
                return 0;
        }

        public AXml getRowXml(int row) {
            return data.get(row);
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (data == null) {
                return null;
            }
            // Translation rows use segment_id and segment; terminology rows use term_id and term.
            if (columnIndex == 0) {
                if (isTranslation)
                    return data.get(rowIndex).getAttr("segment_id");
                else
                    return data.get(rowIndex).getAttr("term_id");
            }
            else if (columnIndex == 1) {
                return convertLocale(data.get(rowIndex).getAttr("locale"));
            }
            else if (columnIndex == 2) {
                if (isTranslation)
                    return data.get(rowIndex).getAttr("segment");
                else
                    return data.get(rowIndex).getAttr("term");
            // Dates..
            } else if (columnIndex == 3) {
                // A date that fails to parse is logged and falls through to an empty cell.
                try {
                    String date = data.get(rowIndex).getAttr("modified_date") != null  ?
                            formatter.format(dateFormatter.parse(data.get(rowIndex).getAttr("modified_date"))) : "";
                    return date;
                } catch (ParseException e) {
                    logger.log(Level.WARNING, e.getMessage(), e);
                }
            } else {
                // modified_by must parse as an int. The party is looked up in the cached table and
                // its display name is shown.
                String by = data.get(rowIndex).getAttr("modified_by") != null ?
                        partyTable.getEntry(Party.newPk(Integer.parseInt(data.get(rowIndex).getAttr("modified_by")))).getDisplayName(): "";
                return by;
            }
            return "";
        }

        /**
         * Keeps the given list itself and fires a full data change, and JTable clears the
         * selection on that event.
         */
        public void updateData(List<AXml> newData) {
            data = newData;
            fireTableDataChanged();
        }
    }

    /**
     * Falls back to the raw locale when the language cache has no entry, so unknown locales still
     * show something.
     */
    public String convertLocale(String locale) {
        CachedTable<LanguageDef> dicts = appSession.getCachedTables().getTable(LanguageDef.class);
        LanguageDef entry = dicts.getEntry(LanguageDef.newPk(locale));
        if(entry == null)
            return locale;
        return entry.getName();
    }

    /**
     * Each row is a three-element array of tagged text, relevance and id. getIdAt reads index 2,
     * and getValueAt indexes the array by column, so the table definition must have at most three
     * columns.
     */
    class HitTableModel extends AbstractTableModel {
        private List<String[]> data;
        private String[] columns;

        public HitTableModel(String[] cols) {
            columns = cols;
        }

        @Override
        public String getColumnName(int column) {
            return columns[column];
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public int getRowCount() {
            if (data != null)
                return data.size();
            else
                return 0;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            return data.get(rowIndex)[columnIndex];
        }

        public String getIdAt(int row) {
            return data.get(row)[2];
        }

        public void updateData(List<String[]> newData) {
            data = newData;
            fireTableDataChanged();
        }
    }

    /**
     * Runs on key release, when the field already holds the new text. Enter always searches.
     * Otherwise a search runs when the text has at least three characters and differs from
     * lastUserEntry, while shorter text clears the hits. For example, typing a and b clears the
     * hits, c searches abc, and a following Shift sends nothing.
     */
    KeyListener termFieldKeyListener = new KeyListener() {
        public void keyPressed(KeyEvent e) {

        }

        public void keyReleased(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                loadDataForHitTable(termField.getText());
            } else if (termField.getText().length() >= 3 && !termField.getText().equals(lastUserEntry)) {
                loadDataForHitTable(termField.getText());
                lastUserEntry = termField.getText();
            } else if (termField.getText().length() < 3) {
                ((HitTableModel)hitsTable.getModel()).updateData(new LinkedList<String[]>());
                lastUserEntry = termField.getText();
            }
        }

        public void keyTyped(KeyEvent e) {

        }
    };

    /**
     * Builds a new JLabel for every cell, holding an HTML body styled with the tree font.
     */
    class TranslationTableCellRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus, int row, int column) {
            String html = null;
            int fontSize = font.getSize(); // TODO dynamically determine right size of font
            String text = value != null ? value.toString() : "";

            // Only translation segments in results column 2 are parsed as XML, flattened, and have
            // their inline tags replaced. All other cells put their text into the HTML as it is.
            if (table.getModel() instanceof ResultTableModel &&  column == 2
                    && isTranslation() && value != null) {
                AXml tempXml;
                try {
                    tempXml = CXmlUtil.parse(text);
                }
                catch(Exception e){
                    tempXml = AXml.createElement("");
                    DetailedException detEx = new DetailedException("", //TODO message?
                            null, e);
                    logger.log(Level.WARNING, detEx.getMessage(), detEx);
                }
                html = "<html><body style=\"font-size:" + fontSize + "; font-family:" + font.getFamily() + "\">"
                         + convertTaggedString(getChildrenAsStringTagged(tempXml)) + "</body></html>";
            }
            else {
                html = "<html><body style=\"font-size:" + fontSize + "; font-family:" + font.getFamily() + "\">"
                         + text + "</body></html>";
            }
            JLabel label = new JLabel(html);
            // Colors come from resultsTable even when the hits table is being rendered.
            if (isSelected) {
                label.setBackground(resultsTable.getSelectionBackground());
                label.setForeground(resultsTable.getSelectionForeground());
            }
            else {
                label.setBackground(resultsTable.getBackground());
                label.setForeground(resultsTable.getForeground());
            }
            label.setOpaque(true);
            label.setHorizontalAlignment(JLabel.LEADING);
            label.setVerticalAlignment(JLabel.TOP);

            // For results rows, the tooltip shows the formatted modification date and the
            // modifier's name. A date parse failure is logged, and the label is returned without a
            // tooltip.
            if (table.getModel() instanceof ResultTableModel) {
                try {
                    AXml elementXml = ((TranslationTerminologyListWindow.ResultTableModel)resultsTable.getModel()).getRowXml(row);
                    String date = elementXml.getAttr("modified_date") != null  ?
                            formatter.format(dateFormatter.parse(elementXml.getAttr("modified_date"))) : "";
                    String by = elementXml.getAttr("modified_by") != null  ?
                            partyTable.getEntry(Party.newPk(Integer.parseInt(elementXml.getAttr("modified_by")))).getDisplayName() : "";

                    label.setToolTipText("<html><b>" +  appSession.getLocalizedString("transdict-changed-at") + ":</b> " + date +
                    "<br><b>" + appSession.getLocalizedString("transdict-changed-by") + "</b>" + ": " + by + "</html>");
                } catch (ParseException e) {
                    logger.warning("Error generating tooltip for result table row: " + e.getStackTrace());
                }
            }

            return label;
        }

        /**
         * Converts the intermedia tagged text to readable text
         * @param content
         * @return readable text
         */
        private String convertTaggedString(String content) {
            while (content.indexOf("<c") != -1) {
                int pos = content.indexOf("<c");
                int slashIndex = content.substring(pos).indexOf("/>");
                content = content.substring(0, pos) + "\u25c6" + content.substring(slashIndex + 2 + pos, content.length());
            }
            return content;
        }
    }

    /**
     * Returns early on events that leave no selection, such as the clear caused by updateData.
     * Otherwise it records the hit id and the current locale as last loaded and fills the results
     * table.
     */
    class HitTableSelectionListener implements ListSelectionListener {

        public void valueChanged(ListSelectionEvent e) {
            // Acts only on events coming from the hits table's own selection model.
            if (e.getSource() == hitsTable.getSelectionModel()) {
                if (hitsTable.getSelectedRow() == -1)
                    return;
                updateEnabledStateOfUIActions();
                String id = ((HitTableModel)hitsTable.getModel()).getIdAt(hitsTable.getSelectedRow());
                String locale = languageMapping.get(languageBox.getSelectedItem().toString());
                lastLoadedId = id;
                lastLoadedLocale = locale;
                loadDataForResultTable(id, locale);
            }
        }
    }

    /**
     * Executes a non-deletion related get operation
     * @param id segment/term-ID
     * @param locale Locale of the terminology/translation
     * @param operator
     * @return A resultXml or null if get-operation was unsuccessful
     */
    private AXml executeGetQuery(String id, String locale, String operator) {
        // Sends id, locale, operator and target. Callers use "=" for the entry in that locale and
        // "!=" for the set's other locales. The translation child of the response is returned, or
        // null when the call failed or that child is missing.
        RMIClientCommand rmiCommand = null;
        AXml resultXml = null;
        try {
            rmiCommand = appSession.createRmiCommand(GET_TRANSLATION_ENTRY);

            AXml translationXml = AXml.createElement("translation");
            translationXml.setAttr("id", id);
            translationXml.setAttr("locale", locale);
            translationXml.setAttr("operator", operator);
            if (isTranslation)
                translationXml.setAttr("target", "translation");
            else
                translationXml.setAttr("target", "terminology");

            AXml cmdXml = rmiCommand.getDataSlotXml("");
            cmdXml.appendChild(translationXml);
            rmiCommand.setDataSlot("", cmdXml);
            rmiCommand.executeSync();

            resultXml = rmiCommand.getDataSlotXml("");
        } catch (Exception ex) {
            DetailedException detEx = new DetailedException("", null, ex);
            ExceptionDialog.showDialog(this, detEx, null, logger);
        } finally {
            if (rmiCommand != null)
                rmiCommand.release();
        }
        if (resultXml == null || resultXml.find("translation") == null)
            return null;
        return resultXml.find("translation");
    }

    /**
     * Executes a non-deletion related get operation
     * @param id segment/term-ID array
     * @param locale Locale of the terminology/translation
     * @param operator
     * @return A resultXml or null if get operation was unsuccessful
     */
    private AXml executeGetQuery(int[] id, String locale, String operator) {
        RMIClientCommand rmiCommand = null;
        AXml resultXml = null;
        try {
            rmiCommand = appSession.createRmiCommand(GET_TRANSLATION_ENTRY);

            AXml translationXml = AXml.createElement("translation");
            // Joins the ids with commas. For {3, 7, 9} the loop builds 3,7, and the last id
            // completes it to 3,7,9; a single id skips the loop. An empty array fails at id[-1],
            // which the catch shows in a dialog, and null is returned.
            for (int i = 0; i < id.length - 1; i++) {
                if (translationXml.getAttr("id") != null)
                    translationXml.setAttr("id", translationXml.getAttr("id") + id[i] + ",");
                else
                    translationXml.setAttr("id", id[i] + ",");
            }
            if (translationXml.getAttr("id") != null)
                translationXml.setAttr("id", translationXml.getAttr("id") + id[id.length - 1]);
            else
                translationXml.setAttr("id", id[id.length - 1]);
            translationXml.setAttr("locale", locale);
            translationXml.setAttr("operator", operator);
            if (isTranslation)
                translationXml.setAttr("target", "translation");
            else
                translationXml.setAttr("target", "terminology");

            AXml cmdXml = rmiCommand.getDataSlotXml("");
            cmdXml.appendChild(translationXml);
            rmiCommand.setDataSlot("", cmdXml);
            rmiCommand.executeSync();

            resultXml = rmiCommand.getDataSlotXml("");
        } catch (Exception ex) {
            DetailedException detEx = new DetailedException("", null, ex);
            ExceptionDialog.showDialog(this, detEx, null, logger);
        } finally {
            if (rmiCommand != null)
                rmiCommand.release();
        }
        if (resultXml == null || resultXml.find("translation") == null)
            return null;
        return resultXml.find("translation");
    }

    /**
     * Lists only languages that have a translation-memory locale, in the cached sort order, and
     * records each name's locale in languageMapping. If a name appears twice, the later locale
     * wins.
     */
    private String[] getAvailableLanguages() {
        List<LanguageDef> languageDefs = CachedTableUtil.getCachedTableRecordsSorted(LanguageDef.class);
        ArrayList<String> langs = new ArrayList<String>();
        for (LanguageDef languageDef: languageDefs) {
            if (languageDef.getTmLocale() != null) {
                langs.add(languageDef.getName());
                languageMapping.put(languageDef.getName(), languageDef.getTmLocale());
            }
        }
        return langs.toArray(new String[langs.size()]);
    }

    /**
     * Repeats the last hit load. It does nothing while no hit has been selected, because
     * lastLoadedId is then null.
     */
    public void reloadResultTable() {
        loadDataForResultTable(lastLoadedId, lastLoadedLocale);
    }

    /**
     * Before any search, lastSearchedTerm is null, so this only clears the hits and results
     * tables.
     */
    public void reloadHitTable() {
        loadDataForHitTable(lastSearchedTerm);
    }

    /**
     * Fills the hits table with data
     * @param searchTerm
     */
    private void loadDataForHitTable(String searchTerm) {
        ((ResultTableModel)resultsTable.getModel()).updateData(new LinkedList<AXml>());

        List<String[]> resultList = new LinkedList<String[]>(); // data for hits table

        // A null or empty term skips the server and leaves both tables empty. Only a non-empty
        // term updates lastSearchedTerm.
        if (searchTerm != null && searchTerm.length() > 0) {
            AXml transXml = execIISearch(searchTerm);
            lastSearchedTerm = searchTerm;

            // Walks the first result element and every sibling after it. Each row holds the
            // flattened tagged text, the relevance and the id.
            for (AXml elementXml = transXml.find("result"); elementXml != null; elementXml = elementXml.getNextSiblingElement()) {
                resultList.add(new String[]{getChildrenAsStringTagged(elementXml), elementXml.getAttr("relevance"), elementXml.getAttr("id")});
            }
        }

        ((HitTableModel) hitsTable.getModel()).updateData(resultList);
    }

    /**
     * Fills the result table with data from a hit table selection
     * @param id
     * @param locale
     */
    private void loadDataForResultTable(String id, String locale) {
        if (id == null)
            return;
        // Two queries are sent: "!=" returns the variants in other locales and "=" the entry in
        // the selected locale. The latter is appended last, so it appears at the bottom.
        AXml resultXml = executeGetQuery(id, locale, "!=");
        AXml singleXml = executeGetQuery(id, locale, "=");

        // If either query fails, the table and lastLoadedLangVariants keep whatever they held
        // before.
        if (resultXml != null && singleXml != null) {
            resultXml = resultXml.getFirstChildElement();

            List<AXml> results = new LinkedList<AXml>();

            while (resultXml != null) {
                results.add(resultXml);
                resultXml = resultXml.getNextSiblingElement();
            }

            if (singleXml.getFirstChildElement() != null)
                results.add(singleXml.getFirstChildElement());

            ((ResultTableModel) resultsTable.getModel()).updateData(results);

            lastLoadedLangVariants = results;
        }
    }

    public boolean isSelectionInHitsTable() {
        return hitsTable.getSelectedRow() != -1;
    }

    public boolean isSelectionInResultsTable() {
        return resultsTable.getSelectedRow() != -1;
    }

    /**
     * Actions are only ever added, and updateEnabledStateOfUIActions refreshes all of them in
     * registration order.
     */
    public void registerUIAction(UIAction action) {
        uiActionList.add(action);
    }

    public void updateEnabledStateOfUIActions() {
        for (UIAction action:uiActionList) {
            action.updateEnabledState();
        }
    }

    /**
     * Saves the divider position and detaches the connection observer and the listeners attached
     * to the menu items, button, tables, combo box and field. Every field is null-checked in case
     * the layout was never built.
     */
    @Override
    protected void cleanupOnClose() {

        if (mainSplitPane != null) {
            mainSplitPane.saveDividerPositions();
        }

        if (connectionObservable != null && connectionObserver != null) {
            connectionObservable.removeConnectionListener(connectionObserver);
        }

        if (hitsEditItem != null) {
            hitsEditItem.removeActionListener(hitContextEditListener);
        }
        if (hitsDeleteItem != null) {
            hitsDeleteItem.removeActionListener(contextDeleteSetListener);
        }

        if (resultsEditItem != null) {
            resultsEditItem.removeActionListener(resultContextEditListener);
        }
        if (resultsDeleteItem != null) {
            resultsDeleteItem.removeActionListener(contextDeleteListener);
        }

        if (okButton != null) {
            okButton.removeActionListener(getTranslationForUserInput);
        }

        if (hitsTable != null && hitsTable.getSelectionModel() != null) {
            hitsTable.getSelectionModel().removeListSelectionListener(new HitTableSelectionListener());
        }

        if (resultsTable != null) {
            resultsTable.removeMouseListener(resultTableClickListener);
        }

        if (hitsTable != null) {
            hitsTable.removeMouseListener(hitsTableClickListener);
        }

        if (languageBox != null) {
            languageBox.removeItemListener(languageBoxListener);
        }

        if (termField != null) {
           termField.removeKeyListener(termFieldKeyListener);
        }
    }


    @Override
    public boolean isMainWindow() {
        return false;
    }

    /**
     * Flattens a Xml.
     *
	 * @param xml
     *            The xml to be flattened
     * @return XML values of the root XML tag as a tagged string
     */
    private static final String getChildrenAsStringTagged(AXml xml) { // TODO this method can be removed if an appropriate one from AXml is available
        // Joins the root's direct text and CDATA children, plus the string form of each child of
        // node type 6, in document order. A root of any other node type gives null. For a root
        // holding the text Hello, one type-6 child and the text world, the result is Hello, then
        // that child's string, then world.
        StringBuilder result = new StringBuilder();
        if (xml.getNodeType() == 6) {
            AXml child = xml.getFirstChild();
            while(child != null) {
                if (child.getNodeName().equals("#text") || child.getNodeName().equals("#cdata-section")) {
                    // Text nodes without a value are skipped rather than appended as null.
                    if (child.getNodeValueObject() != null)
                        result.append(child.getNodeValueObject().toString());
                }
                else if(child.getNodeType() == 6)
                    result.append(child.toString());

                child = child.getNextSibling();
            }
        }
        else {
            return null;
        }
        return result.toString();
    }

}
