/*
 * A modal dialog for editing the sheets of a planning document, working on a deep clone of the
 * model's root asset so that edits only reach the model through updateAssets when OK is pressed in
 * an editable dialog. init builds a status line, a sortable single-selection table and the
 * OK/Cancel buttons, then calls initModel. initModel rebuilds the rows from createWorkingXml,
 * which shows sheets in print order: front halves, the last sheet as centre, then back halves in
 * reverse. Edit, remove and move operations change the clone, then call initModel, which restores
 * the selection by reference ID and notifies SheetChangeListeners.
 */
package com.evtator.client.javaclient.planning;

import com.evtator.client.javaclient.JavaClientApplication;
import com.evtator.client.javaclient.planning.uiactions.SheetBindingUIAction;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.client.support.util.ThreadSafeListeners;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.DialogImpl;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.application.XMLDialogDescription;
import com.evtator.client.uisupport.application.XmlEditorAppDialog2;
import com.evtator.client.uisupport.etable.ETable;
import com.evtator.client.uisupport.etable.ETableModel;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.Sheet;
import com.evtator.support.util.Check;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.planning.PlanningUtilities;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Edit the sheets of the planning document
 */
public final class PlanningSheetsDialog extends AbstractWindow {

    /**
     * Attribute holding an ID that createWorkingXml stamps on each sheet; rows and sheets are
     * matched through it because row positions and sorting values change after moves and edits.
     */
    private static final String REF_ID_ATTR = "reference_ID";

    /**
     * Action commands set on the OK and Cancel buttons and compared in ActionListenerImpl.
     */
    public static final String ACTION_OK = "ok";
    public static final String ACTION_CANCEL = "cancel";
    
    
    
    
    /**
     * Set once in the constructor from the permission on the live root asset; when true,
     * double-click editing is ignored and OK closes without saving.
     */
    private boolean readonly;
    /**
     * Shown in the separate_line column when that attribute is "1".
     */
    private String yesText;
    
    
    private PlanningComponent planningComponent;
    private ApplicationSession appSession;
    
    
    private SheetBindingUIAction sheetBindingUIAction;

    private JLabel statusPaneIcon;
    private JLabel statusPaneText;
    private ETable sheetTable;
    private ETableModel sheetModel;
    /**
     * Deep clone of the model's root asset; getRootAssetRef returns it, so every edit in the
     * dialog lands here and Cancel simply drops it.
     */
    private AssetRef tmpRootAssetRef; 
    
    
    /**
     * Notified by fireSheetChanged on each selection change and at the end of each initModel.
     */
    private ThreadSafeListeners<SheetChangeListener> listeners = new ThreadSafeListeners<SheetChangeListener>("SheetChangeListener"); 

    
    private PlanningSheetsDialog(PlanningComponent planningComponent) {
        super("planning-sheetsdialog");
        appSession = ApplicationSession.getSession();
        this.planningComponent = planningComponent;
        yesText = appSession.getLocalizedString("yes-button-text");
        Asset rootAsset = planningComponent.getModel().getRootAssetRef().getAsset();
        tmpRootAssetRef = new AssetRef(rootAsset.cloneDeep());
        // The permission is checked against the model's real root asset ref, not the clone.
        readonly = !AssetPermissionManager.getPermissionAssetPlanningSheets(planningComponent.getModel().getRootAssetRef());
    }

    /**
     * Open the dialog
     */
    public static void openDialog(PlanningComponent planningComponent) {
        // The constructor is private, so this is the entry point; initWindow runs before
        // showWindow.
        PlanningSheetsDialog instance = new PlanningSheetsDialog(planningComponent);
        instance.initWindow();
        instance.showWindow();
    }

    @Override
    protected WindowImpl createWindowComponent() {
        // The owner is the planning controller's window component.
        return DialogImpl.create(this, planningComponent.getController().getWindowComponent());
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void init(Map<String, Object> properties) {
        setModal(true);
        
        // The sheet-binding action may be missing from the UI action configuration; every use of
        // it is guarded against null.
        sheetBindingUIAction = (SheetBindingUIAction) getUIActionController().getUIAction("planning-sheetsdialog-sheet-binding");
        if (sheetBindingUIAction != null) {
            // use the integer value instead of the enum itself
            int sheetBindingVal = Math.max(getRootAssetRef().getAsset().getSheetBinding().getDBValue(), 0); 
            // A negative database value is clamped to 0 before it is handed over.
            sheetBindingUIAction.setSheetBinding(sheetBindingVal);
        }
        
        
        JPanel mainPane = getMainPane();

        JPanel statusPane = new JPanel(new FlowLayout(FlowLayout.LEFT));
        mainPane.add(statusPane, BorderLayout.NORTH);
        statusPaneIcon = new JLabel();
        statusPane.add(statusPaneIcon);
        statusPaneText = new JLabel();
        statusPane.add(statusPaneText);
        statusPane.setBackground(Colors.getBackground());
        
        JPanel tablePane = new JPanel();
        tablePane.setLayout(new BorderLayout());

        AXml dialogXml = appSession.getDialogDefinitionXml();
        UserPreferences prefs = appSession.getUserPreferences();
        
        ColumnDataProvider columnDataProvider = new SheetColumnDataProvider();
        
        // Columns come from the "table-planning-sheet" definition plus the user's preferences;
        // cell values come from SheetColumnDataProvider reading attributes of each row's XML.
        sheetTable = new ETable(dialogXml, "table-planning-sheet", columnDataProvider, prefs.getXml());
        sheetTable.setSortable(true);
        // Single selection lets the edit, move and remove operations work on exactly one row.
        sheetTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        sheetTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // This also fires for the selection set programmatically inside initModel, so
                // listeners may be notified twice during one rebuild.
                fireSheetChanged();
            }
        });
        
        
        sheetTable.addMouseListener(new DoubleClickListener());
        
        
        // On this first call nothing is selected, so getSelectedSheetXml returns null before
        // touching sheetModel, which is still null here.
        initModel();
        

        EScrollPane scrollPane = new EScrollPane(sheetTable);
        AppletUtil.removeVisualMargin(scrollPane);
        
        
        tablePane.add(scrollPane, BorderLayout.CENTER);
        mainPane.add(tablePane, BorderLayout.CENTER);
        
        
        JPanel buttonBar = new JPanel();
        buttonBar.setLayout(new BorderLayout());
        mainPane.add(buttonBar, BorderLayout.SOUTH);
                
        ActionListener actionListener = new ActionListenerImpl();
        JButton cancelButton = new JButton(appSession.getLocalizedString("cancel"));
        cancelButton.setActionCommand(ACTION_CANCEL);
        cancelButton.addActionListener(actionListener);
        JButton okButton = new JButton(appSession.getLocalizedString("ok"));
        okButton.setActionCommand(ACTION_OK);
        okButton.addActionListener(actionListener);

        JComponent buttonPane = CSSwingUtilities.createButtonPanel(okButton, cancelButton);
        buttonPane.setBackground(Colors.getBackground());
        // Capping the size at the preferred size stops BoxLayout from stretching the buttons; the
        // glue before them pushes them to the right.
        buttonPane.setMaximumSize(buttonPane.getPreferredSize());
        JPanel bottomPane = new JPanel();
        bottomPane.setBackground(Colors.getBackground());
        bottomPane.setLayout(new BoxLayout(bottomPane, BoxLayout.X_AXIS));
        bottomPane.add(Box.createHorizontalGlue());
        bottomPane.add(buttonPane);
        
        mainPane.add(bottomPane, BorderLayout.SOUTH);
        
        mainPane.setBorder(null);

        // Enter triggers OK.
        getRootPane().setDefaultButton(okButton);
    }
    
    
    /**
     * Delete all shown elements and init from model (restores the previously selected row)
     */
    public void initModel() {
        // get last known reference id
        int selectedReferenceID = -1;
        // The selected row's ID is read before the rows are cleared so the same sheet can be
        // reselected afterwards.
        AXml sheetXml = getSelectedSheetXml();
        if (sheetXml != null) {
            selectedReferenceID = sheetXml.getAttrInt(REF_ID_ATTR);
        }

        
        sheetModel = sheetTable.getETableModel();
        // Rows are removed from the front until the model is empty.
        while (sheetModel.getSize() > 0) {
            sheetModel.delete(0);
        }

        int selectedRow = -1;
        int rowIdx = 0;
        // Besides building the rows, this stamps missing reference IDs on the clone's sheets.
        AXml sheetTableXml = createWorkingXml();

        for (sheetXml = sheetTableXml.find("sheet"); sheetXml != null; sheetXml = sheetXml.findNext("sheet")) {
            // Each row element is the row's AXml itself, which getSelectedSheetXml later casts
            // back.
            sheetModel.insert(-1, sheetXml);
            
            // lookup last selected row through reference id
            if (selectedReferenceID >= 0 && selectedRow == -1) {
                // A sheet with both a front and a back row has the same ID on both, so the first
                // match wins: a selected back row comes back as that sheet's front row.
                int sheetReferenceID = sheetXml.getAttrInt(REF_ID_ATTR);
                // Every row carries an ID because createWorkingXml assigns one before cloning the
                // sheet XML.
                Check.isTrue(sheetReferenceID >= 0, "sheetReferenceID must be set");
                
                if (selectedReferenceID == sheetReferenceID) {
                    selectedRow = rowIdx;
                }
            }
            rowIdx++;
        }
        
        // If the sheet is gone, for example after removeSelectedSheet, no row is selected.
        if (selectedRow > -1) {
            sheetTable.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
        }
        
        
        updateStatusText();
        
        // Listeners are notified even when the selection ends up unchanged.
        fireSheetChanged();
    }
    
    
    /**
     * Asset pages are the children of the root element of the model's element type; sheet pages
     * are the sum of getPages over all sheets. For example, 12 elements and sheets of 8 and 4
     * pages give 12 and 12 in the localized text.
     */
    public void updateStatusText() {
        if (getRootAssetRef() == null) {
            
            // clear status pane
            statusPaneIcon.setIcon(null);
            statusPaneText.setText(null);
            
        } else {
            Asset rootAsset = getRootAssetRef().getAsset();
            String rootAssetName = rootAsset.getName();
            
            int assetPages = 0;
            AssetElement rootElement = rootAsset.struct().getRootAssetElement(planningComponent.getModel().getElementType());
            if (rootElement != null) {
                assetPages = rootElement.struct().getChildSequenceIter().count();
            }
    
            
            int sheetPages = 0;
            for (Sheet sheet : rootAsset.getAll(Sheet.class)) {
                sheetPages += sheet.getPages();
            }
            
            
            String text = appSession.getLocalizedString("planning-sheetsdialog-status", rootAssetName, assetPages, sheetPages);
            Icon icon = JavaClientApplication.getInstance().getIcon(rootAsset);
        
            statusPaneText.setText(text);
            statusPaneIcon.setIcon(icon);
        }
    }
    
    
    public void addSheetSelectionListener(SheetChangeListener listener) {
        listeners.addListener(listener);
    }
    
    
    public void removeSheetSelectionListener(SheetChangeListener listener) {
        listeners.removeListener(listener);
    }
    
    
    /**
     * Listeners run on the calling thread, in the order the iterator yields them.
     */
    public void fireSheetChanged() {
        for (Iterator<SheetChangeListener> iter = listeners.iterator(); iter.hasNext();) {
            iter.next().sheetChanged();
        }
    }
    
    
    public int getSelectedRow() {
        // sheetTable is null until init has run, so earlier callers get -1, meaning no selection.
        if (sheetTable == null) {
            return -1;
        }
        return sheetTable.getSelectedRow();
    }
    

    public AXml getSelectedSheetXml() {
        int row = getSelectedRow();
        if (row == -1) {
            return null;
        }
        // The cast holds because initModel inserts only AXml rows.
        AXml sheetXml = (AXml) sheetModel.getElement(row);
        return sheetXml;
    }
    
    
    /**
     * Return selected sheet
     */
    public Sheet getSelectedSheet() {
        AXml sheetXml = getSelectedSheetXml();
        return getSheetFromRowXml(sheetXml);
    }
    
    
    /**
     * Linear search of the clone's sheets for the one whose live XML carries the row's reference
     * ID; throws IllegalStateException if none matches. getSelectedSheet therefore needs a
     * selected row.
     */
    private Sheet getSheetFromRowXml(AXml sheetXml) {
        int sheetRefID = sheetXml.getAttrInt(REF_ID_ATTR, -1);
        Asset rootAsset = getRootAssetRef().getAsset();
        for (Sheet sheet : rootAsset.getAll(Sheet.class)) {
            if (sheet.xml().getAttrInt(REF_ID_ATTR, -1) == sheetRefID) {
                return sheet;
            }
        }
        throw new IllegalStateException("AssetSheet not found by reference ID");
    }
    
    
    /**
     * Return the part of the selected row (first-half, center or second-half), or null if nothing is selected.
     */
    public String getSelectedSheetPart() {
        AXml sheetXml = getSelectedSheetXml();
        if (sheetXml == null) {
            return null;
        }
        // One of the values set by createWorkingXml: first-half, center or second-half.
        return sheetXml.getAttr("part");
    }
    
    
    /**
     * Show the editor dialog for the sheet (adds the sheet to tmpRootAssetRef when a new sheet is added).
     * Refreshes list afterwards.
     * @param isNewSheet true when a new sheet should be added, otherwise editing of selected sheet.
     */
    public void showEditSheetDialog(boolean isNewSheet) throws XMLEditorException {
        Sheet sheet;
        if (isNewSheet) {
            // A new sheet is made persistent and attached to the clone before the editor opens,
            // with sorting one past the highest: sortings 0..2 give 3, and with no sheets
            // getLastSorting returns -1, so the first sheet gets 0.
            sheet = new Sheet();
            getRootAssetRef().getAsset().getPersistenceManagerEx().makePersistent(sheet);
            
            getRootAssetRef().getAsset().addChild(sheet);
            sheet.xml().setAttr("sorting", getLastSorting() + 1);
            
        } else {
            sheet = getSelectedSheet();
            // The editor changes the sheet's XML directly, so the sheet is flagged as modified
            // first.
            sheet.setModified(true);
        }
        

        AXml sheetXml = sheet.xml();

        XMLDialogDescription desc = new XMLDialogDescription();
        desc.type = "dialog-planning-edit-sheet";
        // The editor receives the sheet's own XML element from the clone, not a copy.
        desc.content = new AXml[] { sheetXml };
        desc.isModal = true;
        desc.owner = getWindowComponent();
        // A read-only dialog still shows the editor, but the editor itself is read-only.
        desc.readonly = readonly;

        boolean isOk = XmlEditorAppDialog2.showDialog(desc);
        
        if (isOk) {
            // pages must be at least 1
            if (sheet.getPages() < 1) {
                // For example, 0 pages become 1.
                sheet.setPages(1);
            } 
            
            // Not more pages of first part than total pages
            if (sheet.getPages() < sheet.getFirstHalfPages(0)) {
                // For example, 4 pages with 6 first-half pages leaves 4 first-half pages.
                sheet.setFirstHalfPages(sheet.getPages());
            }
            
            // reload from root asset
            initModel();
            
        } else if (isNewSheet) {
            // new sheet which isn't wanted: remove again
            sheet.delete();
        }
    }
    

    
    public void removeSelectedSheet() {
        Sheet sheet = getSelectedSheet();
        // Removal leaves a gap in the sorting values, which renumberSorting closes: 0,1,2 with 1
        // removed becomes 0,1.
        sheet.delete();
        renumberSorting();
        initModel(); // update table
    }
    
    
    
    /**
     * Move selected sheet by given offset
     * @param offset -1 (up) or +1 (down)
     */
    public void moveSelectedSheet(int offset) {
        // The offset counts table rows, not sorting values. With sheets A,B,C the rows are
        // A-front, B-front, C-center, B-back, A-back; moving C-center down swaps the sortings of C
        // and B.
        int sheetIdx = getSelectedRow();
        int changeSheetIdx = sheetIdx + offset;
        // Only the target row index is checked against the table bounds.
        if (changeSheetIdx < 0 || changeSheetIdx >= sheetModel.getSize()) {
            throw new IllegalArgumentException("Invalid change index: " + changeSheetIdx);
        }
        
        Sheet sheet = getSelectedSheet();
        // The sheet behind the target row is found through its reference ID, since rows are
        // copies.
        AXml sheetXml = (AXml) sheetModel.getElement(changeSheetIdx);

        Sheet changeSheet = getSheetFromRowXml(sheetXml);
        
        // swap sorting indexes of both sheets
        int oldSorting = sheet.getSorting();
        sheet.setSorting(changeSheet.getSorting());
        changeSheet.setSorting(oldSorting);
        
        initModel();
        // initModel reselects the moved sheet's first row; this overrides that with the target row
        // index.
        sheetTable.getSelectionModel().setSelectionInterval(changeSheetIdx, changeSheetIdx);
    }


    
    /**
     * Renumber sorting attribute of sheets: 0, 1, 2, ...
     */
    public void renumberSorting() {
        // Only the order of the current sorting values is kept; their gaps are removed.
        int idx = 0;
        // Numbers sheets in the order of their current sorting values.
        for (Sheet sheet : PlanningUtilities.getSortedSheets(getRootAssetRef().getAsset())) {
            // Sheets are numbered 0, 1, 2 in the order returned by getSortedSheets.
            sheet.setSorting(idx++);
        }
    }

    
    /**
     * Returns sorting index of last sheet.
     */
    public int getLastSorting() {
        // Stays -1 when there are no sheets, which showEditSheetDialog turns into sorting 0.
        int lastSorting = -1;
        for (Sheet sheet : getRootAssetRef().getAsset().getAll(Sheet.class)) {
            lastSorting = Math.max(sheet.getSorting(), lastSorting);
        }
        return lastSorting;
    }


    public AssetRef getRootAssetRef() {
        return tmpRootAssetRef;
    }


    public ETable getSheetTable() {
        return sheetTable;
    }


    public ETableModel getSheetModel() {
        return sheetModel;
    }
    
    
    
    /**
     * Handles both buttons; every path except a duplicate-name error ends in close().
     */
    class ActionListenerImpl implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            String cmd = e.getActionCommand();
            if (ACTION_OK.equals(cmd)) {
                if (!isReadOnly()) {

                    // Look for duplicate sheet names
                    Set<String> checkedSheets = new HashSet<String>();
                    // Names are collected in a set; the first repeated name shows an error and
                    // returns without closing, so the user can rename the sheet.
                    for (Sheet sheet : tmpRootAssetRef.getAsset().getAll(Sheet.class)) {
                        if (checkedSheets.contains(sheet.getName())) {
                            String title = getSession().getLocalizedString("planning-sheetsdialog-duplicate-sheetname-title");
                            String message = getSession().getLocalizedString(
                                    "planning-sheetsdialog-duplicate-sheetname-msg", sheet.getName());
                            DialogFactory.showErrorDialog(title, message, getWindowComponent());
                            return;
                        }
                        checkedSheets.add(sheet.getName());
                    }

                    if (sheetBindingUIAction != null) {
                        int sheetBinding = sheetBindingUIAction.getSheetBinding();
                        // The integer kept by the UI action is turned back into the enum on the
                        // clone.
                        tmpRootAssetRef.getAsset().setSheetBinding(AssetBase.AssetSheetBinding.dbValueOf(sheetBinding));
                    }
                    
                    // This runs after renumbering and moves, so element indexes match the final
                    // sorting values.
                    syncAssetElementSheetIdx();
                    
                    // Only here does the clone reach the model; Cancel and read-only OK just
                    // close.
                    planningComponent.getModel().updateAssets(new AssetRef[] { tmpRootAssetRef }, true, null);
                }
            }
            close();
        }
    }

    
    /**
     * Callback type for fireSheetChanged.
     */
    public interface SheetChangeListener {
        public void sheetChanged();
    }



    /** Sets AssetElement.sheetIdx of each target page to the sorting index of its sheet (-1 if none). */
    private void syncAssetElementSheetIdx() {
        // Elements and sheets are paired by position: element ii receives the sorting of sheet ii,
        // or -1 when that slot is null.
        List<AssetElement> elements = tmpRootAssetRef.getAsset().struct().getTargetChildSequenceIter().toList();
        Sheet[] sheetsOfElements = PlanningUtilities.getSheetsOfTargetPages(tmpRootAssetRef.getAsset());

        for (int ii = 0; ii < sheetsOfElements.length; ii++) {
            Sheet sheet = sheetsOfElements[ii];
            int sheetIdx = (sheet != null) ? sheet.getSorting() : -1;
            elements.get(ii).setSheetIdx(sheetIdx);
        }
    }

    
    
    
    /**
     * Create a working XML for this table. Because the order of elements of an asset depends on the partitioning values,
     * this XML supports generating a fixed order for the view. It also contains the index values of the sheets, which are
     * used as column values.
     */
    private AXml createWorkingXml() { 

        // For sheets A,B,C sorted by sorting value, the rows are A first-half (index 1), B
        // first-half (2), C center (3), B second-half (4), A second-half (5); a back row is left
        // out when the sheet has no second-half pages. One sheet gives only a center row, and no
        // sheets give an empty element.
        AXml resultXml = AXml.createElement("sheets");

        // Row index starts at 1 and rises by one for each row emitted.
        int lastIndex = 1;

        List<Sheet> sheets = PlanningUtilities.getSortedSheets(tmpRootAssetRef.getAsset());
        
        // ### FRONT ###
        for (int ii = 0; ii < sheets.size() - 1; ii++) {
            // All sheets except the last make front rows; the last one becomes the center.
            Sheet sheet = sheets.get(ii);

            if (sheet.xml().getAttrInt(REF_ID_ATTR, -1) < 0) {
                // The ID goes on the clone's sheet, not just the copy, so getSheetFromRowXml can
                // match the row later.
                sheet.xml().setAttr(REF_ID_ATTR, createRefID());
            }
            
            // Rows are deep copies, so the display attributes set below never alter the sheet.
            AXml sheetXml = sheet.xml().cloneMutableDeep();
            resultXml.appendChild(sheetXml);
            sheetXml.setAttr("index", lastIndex);
            sheetXml.setAttr("partitioning", sheet.getFirstHalfPages(0) + "/" + sheet.getSecondHalfPages());
            sheetXml.setAttr("index_pages", sheet.getFirstHalfPages(0));
            sheetXml.setAttr("part", "first-half");
            lastIndex++;
        }

        // ### CENTER ###
        if (!sheets.isEmpty()) {
            // The center row shows the sheet's total pages as its page count.
            Sheet sheet = sheets.get(sheets.size() - 1);
            
            if (sheet.xml().getAttrInt(REF_ID_ATTR, -1) < 0) {
                sheet.xml().setAttr(REF_ID_ATTR, createRefID());
            }
            
            AXml sheetXml = sheet.xml().cloneMutableDeep();
            resultXml.appendChild(sheetXml);
            sheetXml.setAttr("index", lastIndex);
            sheetXml.setAttr("partitioning", sheet.getFirstHalfPages(0) + "/" + sheet.getSecondHalfPages());
            sheetXml.setAttr("index_pages", sheet.getPages());
            sheetXml.setAttr("part", "center");
            lastIndex++;            
        }

        // ### BACK ###
        for (int ii = sheets.size() - 2; ii >= 0; ii--) {
            // Back rows are emitted in reverse sorting order, mirroring the front rows around the
            // center.
            Sheet sheet = sheets.get(ii);
            
            if (sheet.xml().getAttrInt(REF_ID_ATTR, -1) < 0) {
                sheet.xml().setAttr(REF_ID_ATTR, createRefID());
            }
            
            // only show back part if some pages are there
            if (sheet.getSecondHalfPages() > 0) {
                AXml sheetXml = sheet.xml().cloneMutableDeep();
                resultXml.appendChild(sheetXml);
                sheetXml.setAttr("index", lastIndex);
                sheetXml.setAttr("index_pages", sheet.getSecondHalfPages());
                // Clearing pages makes that column show "-" for back rows.
                sheetXml.setAttr("pages", null);
                sheetXml.setAttr("part", "second-half");
                lastIndex++;                        
            }
        }

        return resultXml;
    }


    /**
     * Turns row XML into cell values; setValue is empty, so the table is view-only.
     */
    private class SheetColumnDataProvider extends ColumnDataProvider {

        @Override
        public Object getValue(Object element, ColumnDef column) {
            // A column without a source gives null; a missing attribute gives "-".
            Object value = null;
            String source = column.source.getValue();
            if (source == null) {
                return value;
            }
            AXml xml = (AXml) element;
            value = xml.get(source);
            if ("@separate_line".equals(source)) {
                // "1" shows the localized yes text; any other value shows an empty string.
                value = "1".equals(value) ? yesText : "";
            }
            if (value == null) {
                value = "-";
            }
            return value;
        }

        @Override
        public void setValue(Object value, Object element, ColumnDef column) {
        }
    };
    
    
    
    private class DoubleClickListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent evt) {
            // A double-click on a selected row in an editable dialog edits that sheet; editor
            // errors go to an ExceptionDialog.
            if (evt.getClickCount() > 1) {
                if (!isReadOnly() && getSelectedRow() != -1) {
                    try {
                        showEditSheetDialog(false);
                    } catch (XMLEditorException ex) {
                        ExceptionDialog.showDialog(planningComponent.getController().getAppWindow(), ex, null, logger);
                    }
                }
            }
        }
    }
    
    
    /**
     * Used to identify asset sheets (index number of sheets is changing after a swap or other sheet updates)
     */
    private static int refIDCounter = 0;
    /**
     * The static counter is shared by every dialog instance, so IDs stay distinct across openings
     * and increase 0, 1, 2.
     */
    private static int createRefID() {
        return refIDCounter++;
    }

    
    
    
    /**
     * If the sheet dialog is in readonly mode.
     */
    @Override
    public boolean isReadOnly() {
        // Fixed in the constructor.
        return readonly;
    }
    
    
    
    
    
}
