/*
 * Shows a list of XML element rows in a sortable, filterable Swing table inside a scroll pane and
 * keeps the table in step with its source. The constructor resolves the source, either a generator
 * or a source key split into a parent path and a row element name. createComponents builds the
 * ETable and its listeners. updateContent then rebuilds the row list through the inner
 * TableWidgetModel, applies sorting and restores saved state. On DXml sources, root and row
 * listeners patch single rows afterwards, and FilterJob refilters all rows in chunks on the event
 * thread. Sorting, column layout, scroll positions and selection go to editor slots named "state#"
 * and "selection#" plus the widget id, and are read back on the next build.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.client.uisupport.etable.CellStyler;
import com.evtator.client.uisupport.etable.ColumnDataProviderWrapper;
import com.evtator.client.uisupport.etable.ETable;
import com.evtator.client.uisupport.etable.ETableDnDDef;
import com.evtator.client.uisupport.etable.ETableHeader;
import com.evtator.client.uisupport.etable.ETableModel;
import com.evtator.client.uisupport.etable.StyledCell;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.client.uisupport.xmleditor2.FilterSet;
import com.evtator.client.uisupport.xmleditor2.Insets;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.util.Check;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.TableDef;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlEventListener;
import com.evtator.support.xml.DXml;
import com.evtator.support.xml.XmlIterator;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JScrollBar;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableColumnModel;

/**
 * As CellStyler it draws highlight borders in style(), and as FilterableWidget it offers
 * filterable columns, a row limit and chunked filtering through getFilterableColumns, setRowLimit
 * and doFiltering.
 */
public class TableWidget extends XMLWidget implements CellStyler, FilterableWidget {

    /**
     * Gives font that is used in default case (e.g. when no font is specified by style).
     */
    @Override
    public Font getDefaultFont() {
        // font of JTable, created once and shared
        return DEFAULT_FONT;
    }

    /**
     * Taken once from a throwaway JTable when the class loads, so every widget shares the
     * look-and-feel's table font as it was at that moment.
     */
    private static final Font DEFAULT_FONT = new JTable().getFont();

    /**
     * Result of application software fired action after a click or double-click.
     */
    public final static class Event {

        /**
         * Row and column are view indexes from rowAtPoint and columnAtPoint in MyMouseListener;
         * rowData is the element the table model holds at that row index.
         */
        public final int row;
        public final int column;
        public final TableWidgetRowData rowData;

        /**
         * The constructor is private, so only TableWidget itself creates these events.
         */
        private Event(int row, int column, TableWidgetRowData rowData) {
            this.row = row;
            this.column = column;
            this.rowData = rowData;
        }
    }

    /**
     * Result of application software fired action after a selection modification.
     */
    public final static class SelectionEvent {

        /**
         * @return TableWidget source corresponding to this event.
         */
        public TableWidget getTableWidget() {
            return tableWidget;
        }

        private final TableWidget tableWidget;
        /**
         * Parallel to selectedRows: entry i of both arrays describes the same row. The getters
         * return these arrays as they are, so callers share them with the event.
         */
        private final int[] selectedIndexes;
        private final TableWidgetRowData[] selectedRows;

        private SelectionEvent(TableWidget tableWidget, int[] selectedIndexes, TableWidgetRowData[] selectedRows) {
            this.tableWidget = tableWidget;
            this.selectedIndexes = selectedIndexes;
            this.selectedRows = selectedRows;
        }

        /**
         * @return current selected rows indexes in table widget
         */
        public int[] getSelectedIndexes() {
            return selectedIndexes;
        }

        /**
         * @return current selected rows in table widget
         */
        public TableWidgetRowData[] getSelectedRows() {
            return selectedRows;
        }

        /**
         * Convenience method giving the row xml of each selected row.
         * @return current selected rows in table widget as {@link AXml}
         * @see #getSelectedRows()
         */
        public AXml[] getSelectedRowsAsXml() {
            // Rows built in this class always wrap exactly one element in rowXml, so element 0 is
            // the row's XML. An empty selection gives an empty array.
            AXml[] result = new AXml[selectedRows.length];
            for (int i = 0; i < selectedRows.length; i++) {
                result[i] = selectedRows[i].rowXml[0];
            }
            return result;
        }
    }

    /**
     * Result of application software fired action after a drop action.
     */
    public abstract static class DropEvent {

        public AXml[] getDraggedXmls() {
            return draggedXmls;
        }

        public TableWidget getTableWidget() {
            return tableWidget;
        }

        public int getModifiers() {
            return modifiers;
        }

        protected final TableWidget tableWidget;
        protected final AXml[] draggedXmls;
        /**
         * Passed through unchanged from whoever creates the drop event.
         */
        protected final int modifiers;

        protected DropEvent(TableWidget tableWidget, AXml[] draggedXmls, int modifiers) {
            this.tableWidget = tableWidget;
            this.draggedXmls = draggedXmls;
            this.modifiers = modifiers;
        }
    }

    /**
     * Result of application software fired action after a drop with insert action.
     */
    public static final class DropInsertEvent extends DropEvent {
        public int getTargetIndex() {
            return targetIndex;
        }

        private final int targetIndex;

        public TableWidgetRowData getRowBefore() {
            return rowBefore;
        }
        
        public TableWidgetRowData getRowBehind() {
            return rowBehind;
        }
        
        /**
         * The rows on either side of the insertion point, as supplied by the creator together with
         * targetIndex.
         */
        private final TableWidgetRowData rowBehind;
        private final TableWidgetRowData rowBefore;

        /**
         * Package-private, so only code in this package, such as the drag-and-drop support, can
         * build these events.
         */
        DropInsertEvent(TableWidget tableWidget, AXml[] draggedXmls, int modifiers, int targetIndex, TableWidgetRowData rowBefore, TableWidgetRowData rowBehind) {
            super(tableWidget, draggedXmls, modifiers);
            this.targetIndex = targetIndex;
            this.rowBefore = rowBefore;
            this.rowBehind = rowBehind;
        }
    }

    /**
     * Result of application software fired action after a drop on element action.
     */
    public static final class DropOnElementEvent extends DropEvent {
        public int getRowIndex() {
            return rowIndex;
        }

        public TableWidgetRowData getRow() {
            return row;
        }

        private final int rowIndex;
        private final TableWidgetRowData row;

        DropOnElementEvent(AXml[] draggedXmls, int modifiers, int rowIndex, TableWidgetRowData rowData) {
            // The owning widget is taken from the row itself, so the event's widget is always the
            // one that holds the target row.
            super(rowData.tableWidget, draggedXmls, modifiers);
            this.rowIndex = rowIndex;
            this.row = rowData;
        }
    }

    /**
     * Result of application software fired action after a drop action on table (after the last row).
     */
    public static final class DropOnTableEvent extends DropEvent {

        /**
         * Carries no row or index, only the dragged XML and the modifiers, because the drop landed
         * after the last row.
         */
        DropOnTableEvent(TableWidget tableWidget, AXml[] draggedXmls, int modifiers) {
            super(tableWidget, draggedXmls, modifiers);
        }
    }

    /**
     * Leaves sourceKey as the parent path of the rows and rowElementName as the row tag. When no
     * usable source is found it returns early, before the listeners and actions are created.
     */
    public TableWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model) {
        super("xe-table", widgetXml, xmlEditor, dialogPart, model, false);
        // Number of rows used to size the preferred height; 0 (the default) leaves the height
        // automatic.
        this.rows = widgetXml.getAttrInt("rows", 0);
        this.xmlEd = xmlEditor;

        this.sourceKey = this.model.getSourceKey();

        // A generator takes precedence: sourceKey is cleared, so rowElementName stays null and the
        // root listener ignores element additions.
        this.generatorXml = widgetXml.find("xe:generator");
        if (this.generatorXml != null) {
            this.sourceKey = null;      // generator is given --> ignore sourceKey
        }
        if (!(this.sourceKey == null || this.sourceKey.length() == 0) || this.generatorXml != null) {
            // split source key into row element name and source key (which must reference an element node in tree)
            if (sourceKey != null && sourceKey.indexOf('@') >= 0) {
                // An '@' marks an attribute path, and attribute paths cannot yield row elements.
                // The constructor returns here with no listeners, filters or actions set up.
                sourceKey = null;
                logger.warning("table sourceKey must reference an element, not an attribute: " + toDebugString());
                return;
            } else if (sourceKey != null) {
                // Splits at the last dot. "orders.order" gives rowElementName "order" and
                // sourceKey "orders". A plain "order" gives rowElementName "order" and sourceKey
                // "", meaning the rows are direct children of the source root.
                int lastDot = sourceKey.lastIndexOf('.');
                if (lastDot < 0) {
                    rowElementName = sourceKey;
                    sourceKey = "";
                } else {
                    rowElementName = sourceKey.substring(lastDot+1);
                    sourceKey = sourceKey.substring(0, lastDot);
                }
            }
            // These listener instances are created once and reused across rebuilds, so
            // detachListeners can remove exactly the objects that rebuildModel and insertRow
            // registered.
            listSelectionListener = new MySelectionListener();
            this.rootEventListener = new TableDataRootEventListener();
            this.rowEventListener = new RowEventListener();

            // The row filters may be null; isVisibleRow then treats every row as passing this
            // stage.
            this.rowFilters = WidgetModel.getFilterSet(xmlEditor, widgetXml, "xe:row-filters", "xe:filter", true);

            // Each action name is null when its attribute is missing. createComponents installs
            // the mouse listener and delete keys only for names that are set.
            clickAction = widgetXml.getAttr("click-action");
            doubleClickAction = widgetXml.getAttr("double-click-action");
            keyboardDeleteAction = widgetXml.getAttr("keyboard-delete-action");
        } else {
            // Clearing the key makes the root listener ignore element additions for this table.
            sourceKey = null;
            logger.warning("neither sourceKey nor generator given for table: " + toDebugString());
        }
    }

    @Override
    protected LabelAlign getDefaultLabelAlign() {
        // Labels sit at the top left, so they line up with the first row of a tall table.
        return LabelAlign.LEFT_TOP;
    }

    @Override
    public void destroy(boolean removeFromTree) {
        // Copies a session sort (from the state slot) into the preferences before teardown, as a
        // sorting/sort-col element with key and ascending attributes. Existing elements are reused
        // and missing ones created. Listeners are then detached and the base class destroy runs.
        final String columnKey;
        final boolean isAscending;
        boolean weHaveASorting = false;
        String columnKey_ = null;
        boolean isAscending_ = false;
        // If this table widget is destroyed it may have a sorting, we have to remember this
        if (stateXmls != null && stateXmls[0].getAttr("sorted-column") != null) {
            // The sort is kept only if the saved sorted-column still matches a current column key.
            // A sort-order other than "asc" counts as descending, and a missing one as ascending.
            String[] columnKeys = table.getColumnKeys();
            for (int i = 0; i < columnKeys.length; i++) {
                if (columnKeys[i].equals(stateXmls[0].getAttr("sorted-column"))) {
                    if (stateXmls[0].getAttr("sort-order", "asc").equals("asc")) {
                        isAscending_ = true;
                    } else {
                        isAscending_ = false;
                    }
                    weHaveASorting = true;
                    columnKey_ = columnKeys[i];
                    break;

                }
            }
        }
        // The values are copied into final locals once the search is done.
        columnKey = columnKey_;
        isAscending = isAscending_;
        // normally the preferences should be not null here, as the first operation on the preferences happens in updateContent()
        if (weHaveASorting != false) {
            // May still return null; in that case nothing is stored.
            AXml preferences = getPreferenceXml(true);
            if (preferences != null) {
                AXml sortingPref = preferences.find("sorting");
                if (sortingPref == null) {
                    sortingPref = AXml.createElement("sorting");
                    preferences.appendChild(sortingPref);
                }
                AXml sortColumnXml = sortingPref.find("sort-col");
                if (sortColumnXml == null) {
                    sortColumnXml = AXml.createElement("sort-col");
                    sortingPref.appendChild(sortColumnXml);
                }
                // Overwrites any earlier preference, so the sort that was active last wins.
                sortColumnXml.setAttr("key", columnKey);
                sortColumnXml.setAttr("ascending", isAscending);
            }
        }
        // Runs before the base class destroy, so the DXml sources stop calling this widget's
        // listeners.
        if (dataModel != null) {
            dataModel.detachListeners();
        }
        super.destroy(removeFromTree);
    }

    /**
     * No forced update when the source changes; row changes are handled by listeners.
     */
    @Override
    protected boolean forceUpdateContentWhenSourceChanges() {
        // Returning false avoids rebuilding the whole table on every source change; additions
        // arrive through TableDataRootEventListener and changes through RowEventListener.
        return false;
    }

    public int getColumnCount() {
        // Relies on table, which exists only after createComponents.
        return table.getColumnCount();
    }

    public int getVisibleRowCount() {
        // Counts rows that passed filtering and the row limit, as set by getRowDataList or
        // FilterJob.updateDataModel; 0 before the model exists.
        return dataModel != null? dataModel.visibleRowCount: 0;
    }

    /*
     * Initializes element visualization and widget structure respectively.
     */
    @Override
    protected void createComponents() {
        // Picks up the selection and state that earlier instances stored under the same widget id.
        // A missing id becomes "", so all tables without an id share one slot.
        if (xmlEd.getSlot("selection#" + widgetXml.getAttr("id", "")) != null) {
            selectionXmls = xmlEd.getSlot("selection#" + widgetXml.getAttr("id", ""));
        }
        if (xmlEd.getSlot("state#" + widgetXml.getAttr("id", "")) != null) {
            stateXmls = xmlEd.getSlot("state#" + widgetXml.getAttr("id", ""));
        }
        // The model is created before the table because the table's data provider and listeners
        // reach back into it.
        dataModel = new TableWidgetModel();

        tableDefinition = new TableWidgetXMLDefinition(xmlEditor, style, widgetXml);
        dataProvider = new ColumnDataProviderWrapper(new TableWidgetColumnDataProvider());
        // Built over a dummy root; the real rows are pushed later by setElements in rebuildModel.
        table = new ETable(tableDefinition, dataProvider, AXml.createElement("dummy"));

        // Makes ETable call style() below for every cell it renders.
        table.setCellStyler(this);
        // The mouse listener is added only when at least one click action is configured, so plain
        // tables pay nothing for it.
        if (clickAction != null || doubleClickAction != null) {
            table.addMouseListener(new MyMouseListener());
        }
        if (keyboardDeleteAction != null) {
            installKeyboardDeleteAction();
        }
        table.getSelectionModel().addListSelectionListener(listSelectionListener);

        // Missing or unknown modes keep ETable's default selection mode. "selection-mode-none"
        // disables the table and swaps in NoneSelectionModel, which ignores every selection
        // change.
        if (widgetXml.getAttr("selection-mode", "").equals("selection-mode-single")) {
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        } else if(widgetXml.getAttr("selection-mode", "").equals("selection-mode-single-interval")) {
            table.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        } else if(widgetXml.getAttr("selection-mode", "").equals("selection-mode-multiple")) {
            table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        } else if(widgetXml.getAttr("selection-mode", "").equals("selection-mode-none")) {
            table.setEnabled(false);
            table.setSelectionModel(new NoneSelectionModel());
        }

        // Columns keep their own widths instead of being squeezed into the viewport, so wide
        // tables scroll horizontally.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Removes JTable's Enter binding, which otherwise moves the selection to the next row.
        UIUtilities.removeKeyBinding(table, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        if (rows > 0) {
            // Height covers rows + 1 row heights, 2 pixels for a border and the style insets. For
            // example rows=5, rowHeight=16 and insets 3/3 give 6*16+2+3+3 = 104.
            Insets insets = style.getBorderAndPaddingInsets();
            // determine preferred size of table
            constr.prefSize.height = (rows + 1)
                    * table.getRowHeight()
                    + 2             // just for border if we have one
                    + insets.top
                    + insets.bottom;
        }

        scrollPane = new EScrollPane(table);
        JScrollBar scrollBar = scrollPane.getHorizontalScrollBar();
        // When the horizontal scroll bar appears it would cover the last row, so refreshPrefSize
        // grows the height when the bar is shown and recomputes it when the bar is hidden.
        if (rows > 0 && scrollBar != null) {
            scrollBar.addComponentListener(new ComponentAdapter(){
                public void componentHidden(ComponentEvent e) {
                    refreshPrefSize(false);
                }
                public void componentShown(ComponentEvent e) {
                    refreshPrefSize(true);
                }
            });
        }

        // workaround to deselect currently selected row when user clicks on empty space in the table
        scrollPane.getViewport().addMouseListener(new MouseAdapter() {
            // The focus request comes first, so keyboard actions reach the table after the clear.
            public void mousePressed(MouseEvent e) {
                table.requestFocusInWindow();
                table.clearSelection();
            }
        });

        // The scroll pane is what the layout places, while the table is the inner component that
        // styles, focus and events apply to.
        component = scrollPane;
        widgetComponent = table;

        // Colours and font go to the table, the border to the surrounding scroll pane.
        applyColorStyles(table);
        applyFontStyle(table);
        applyBorderStyles(scrollPane);
        // Header clicks and column changes write to the state slot, so sort and layout survive a
        // rebuild.
        table.getTableHeader().addMouseListener(headerSortingListener);
        table.getColumnModel().addColumnModelListener(columnModelListener);

        // Runs last because the drag-and-drop support needs the scroll pane's viewport.
        installDnDSupport();
    }

    /**
     * Maps Delete and Shift+Delete, plus Backspace and Cmd+Backspace on Macintosh, to one "delete"
     * action. The action fires keyboardDeleteAction with a SelectionEvent built from the current
     * selection and does nothing when no row is selected.
     */
    private void installKeyboardDeleteAction() {
        Action deleteAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                int selected[] = table.getSelectedRows();
                if (selected.length > 0) {
                    TableWidgetRowData[] selectedRows = new TableWidgetRowData[selected.length];
                    for (int i = 0; i < selected.length; i++) {
                        // The selected indexes are used directly as ETable model positions to
                        // fetch the row objects.
                        selectedRows[i] = (TableWidgetRowData) table.getETableModel().getElement(selected[i]);
                    }
                    Object event = new TableWidget.SelectionEvent(TableWidget.this, selected, selectedRows);
                    xmlEditor.fireActionPerformed(TableWidget.this, keyboardDeleteAction, event);
                }
            }
        };
        if (AppEnvironment.isMacintosh()) {
            UIUtilities.setupComponentKeybordAction(table, KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "delete", deleteAction);
            UIUtilities.setupComponentKeybordAction(table, KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, KeyEvent.META_MASK), "delete", deleteAction);
        }
        UIUtilities.setupComponentKeybordAction(table, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete", deleteAction);
        UIUtilities.setupComponentKeybordAction(table, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.SHIFT_MASK), "delete", deleteAction);
    }

    /**
     * Enable support for D'n'D functionality.
     */
    private void installDnDSupport() {
        // Without an xe:dnd element the table has no drag or drop support.
        AXml dndConfig = widgetXml.find("xe:dnd");
        if (dndConfig == null) {
            return;
        }
        // Missing modes default to NONE. Support is installed when either dragging or dropping is
        // enabled.
        ETableDnDDef.DragMode dragMode = ETableDnDDef.DragMode.valueOfSloppy(dndConfig.get("xe:drag@mode", "NONE"));
        ETableDnDDef.DropMode dropMode = ETableDnDDef.DropMode.valueOfSloppy(dndConfig.get("xe:drop@mode", "NONE"));
        if (dragMode != ETableDnDDef.DragMode.NONE || dropMode != ETableDnDDef.DropMode.None) {
            new TableWidgetDnDSupport(this, table, scrollPane.getViewport(), dndConfig).install();
        }
    }

    /**
     * Uses the same formula as createComponents and adds the scroll bar height plus 2 when the bar
     * is visible. Math.max only ever grows the height. With a base of 104 and a 15-pixel bar it
     * becomes 121, and hiding the bar later recomputes 104, so it stays 121.
     */
    private void refreshPrefSize(boolean horizontalScrollBarVisible) {
        if (rows > 0) {
            Insets insets = style.getBorderAndPaddingInsets();
            int newheight = (rows + 1)
                    * table.getRowHeight()
                    + 2             // just for border if we have one
                    + insets.top
                    + insets.bottom;
            if (horizontalScrollBarVisible) {
                newheight += scrollPane.getHorizontalScrollBar().getHeight() + 2;
            }
            // only increase existing prefsize and relayout tree then
            constr.prefSize.height = Math.max(constr.prefSize.height, newheight);
            // Re-runs the layout so the changed preferred height takes effect.
            validateTree();
        }
    }

    /**
     * Adding, removing or moving a column rewrites the column layout in the state slot. Width
     * drags (margin changes) do not save by themselves; widths are captured at the next save.
     */
    TableColumnModelListener columnModelListener = new TableColumnModelListener() {
        @Override
        public void columnSelectionChanged(ListSelectionEvent e) {}

        @Override
        public void columnRemoved(TableColumnModelEvent e) {
            savePropertiesToSlot();
        }

        @Override
        public void columnMoved(TableColumnModelEvent e) {
            savePropertiesToSlot();
        }

        @Override
        public void columnMarginChanged(ChangeEvent e) {}

        @Override
        public void columnAdded(TableColumnModelEvent e) {
            savePropertiesToSlot();
        }
    };

    /**
     * Records the viewport's x offset in the state element, which is created on first use.
     * restoreStateSettings registers this listener.
     */
    AdjustmentListener scrollpaneHorizontalListener = new AdjustmentListener()  {
        @Override
        public void adjustmentValueChanged(AdjustmentEvent e) {
            if (stateXmls == null) {
                stateXmls = new AXml[] {AXml.createElement("state")};
            }
            stateXmls[0].setAttr("h-scrollbar-pos", scrollPane.getViewport().getViewPosition().x);
            savePropertiesToSlot();
        }
    };

    /**
     * Same as the horizontal listener, for the viewport's y offset.
     */
    AdjustmentListener scrollpaneVerticalListener = new AdjustmentListener()  {
        @Override
        public void adjustmentValueChanged(AdjustmentEvent e) {
            if (stateXmls == null) {
                stateXmls = new AXml[] {AXml.createElement("state")};
            }
            stateXmls[0].setAttr("v-scrollbar-pos", scrollPane.getViewport().getViewPosition().y);
            savePropertiesToSlot();
        }
    };


    /**
     * Stores the clicked column's key and the table's current sort direction in the state slot.
     * The key is kept rather than the index, so the sort can be found again after the columns
     * change.
     */
    MouseAdapter headerSortingListener = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
            if (stateXmls == null) {
                stateXmls = new AXml[] {AXml.createElement("state")};
            }
            // columnAtPoint gives the view index, meaning the position on screen after any
            // reordering.
            int sortedColumnIndex = ((ETableHeader) e.getSource()).columnAtPoint(e.getPoint());
            // check if there is a dataprovided column-key
            if (xmlEd.getSlot("state#" + widgetXml.getAttr("id", "")) != null && xmlEd.getSlot("state#" + widgetXml.getAttr("id", ""))[0].find("columns.column") != null) {

                // get the root column node
                AXml column = xmlEd.getSlot("state#" + widgetXml.getAttr("id", ""))[0].find("columns.column");

                // iterate over all columns (we look for the column number, we are searching for)
                int i = 0;
                // Walks the saved column elements, which savePropertiesToSlot writes in view
                // order, until the clicked view index is reached, so reordered columns map to the
                // right key.
                while (column != null) {
                    // get the current node in the state xml
                    if (i == sortedColumnIndex) {

                        // set the corresponding column-key to keep sorting in session
                        stateXmls[0].setAttr("sorted-column", column.getAttr("key", ""));
                        // If the index is past the last saved column, the loop ends and
                        // sorted-column keeps its previous value.
                        break;
                    }
                    column = column.getNextSiblingElement();
                    i++;
                }
            }
            // nothing in ctx, so use key from xml layout.dialogs
            else {
                // With no saved layout, the index is looked up in the table definition's column
                // order instead.
                stateXmls[0].setAttr("sorted-column", table.getTableDef().getColumns().get(sortedColumnIndex).key.getValue());
            }

            // save the sort-order (for keeping in session)
            if (table.isSortOrderAscending()) {
                // Reads the direction from the table after the click, so the stored order matches
                // what the header now shows.
                stateXmls[0].setAttr("sort-order", "asc");
            } else {
                stateXmls[0].setAttr("sort-order", "desc");
            }
            savePropertiesToSlot();
        }
    };

    /**
     * Rebuilds the "columns" child of the state element from the live column model. It writes one
     * column element per view column, in view order, with key and current width, replaces any
     * earlier columns element and stores the state under "state#" plus the widget id.
     */
    private void savePropertiesToSlot() {
        if (stateXmls == null) {
            stateXmls = new AXml[] {AXml.createElement("state")};
        }
        DefaultTableColumnModel initColumnOrder = (DefaultTableColumnModel) table.getColumnModel();
        if (initColumnOrder != null ) {
            AXml columns = AXml.createElement("columns");
            String[] columnKeys = table.getColumnKeys();
            for (int i = 0; i < initColumnOrder.getColumnCount(); i++) {
                AXml col = AXml.createElement("column");
                // Model indexes map view columns back to their keys. With keys [a, b] and b
                // dragged first, view column 0 has model index 1, so the first element gets key
                // "b".
                col.setAttr("key", columnKeys[initColumnOrder.getColumn(i).getModelIndex()]);
                col.setAttr("width", initColumnOrder.getColumn(i).getWidth());
                columns.appendChild(col);
            }
            if (stateXmls[0].find("columns") != null) {
                stateXmls[0].find("columns").remove();
            }
            stateXmls[0].appendChild(columns);
        }
        // A new one-element array is stored, but it holds the same state element, so later
        // attribute changes reach the slot content as well.
        xmlEd.putSlot("state#" + widgetXml.getAttr("id", ""), new AXml[] {stateXmls[0]});
    }

    // widget updates are handled separately
    @Override
    protected void updateContent(boolean force) { //NOSONAR: boolean argument is ok - access only from base and derived classes

        if (isEditingStarted()) {
            // if we get here the source of the table widget has changed
            logger.info("rebuild whole table: " + this);
        }
        // Rebuilds every row from the source. Sorting and state are applied afterwards.
        dataModel.rebuildModel();

        // Start filtering if needed (e.g. if filter has a value from a previous filtering action)
        FilterWidget filterWidget = (FilterWidget) xmlEditor.getNamedWidget(widgetXml.getAttr("filter-widget"), false);
        if (filterWidget != null) {
            filterWidget.startFiltering();
        }

        // The sorting initialization (from preferences or from xml definition) only happens once.
        // This is to provide the user the possibility to temporarilly change the sorting.
        if (!sortingIsInitialized) {
            // Saved preferences win over the sorting in the XML definition, and only the
            // definition's first sort entry is used. A sorting element without sort-col is logged
            // and leaves the table unsorted.
            AXml sortColumnXml;
            String sortColumn;
            boolean isAscending;
            AXml pref = getPreferenceXml(true);
            AXml sortingPref = null;
            if (pref != null) {
                sortingPref = pref.find("sorting");
            }
            if (sortingPref != null) {
                sortColumnXml = sortingPref.find("sort-col");
                if (sortColumnXml == null) {
                    logger.warning("Preferences: The element sorting must contain a sort-col element");
                } else {
                    sortColumn = sortColumnXml.getAttr("key");
                    isAscending = sortColumnXml.getAttrBoolean("ascending", true);
                    table.setSorting(sortColumn, isAscending);
                }
            }
            // No preferences found, use SortOrder from xml
            else {
                if (tableDefinition.getSorting().size() > 0) {
                    sortColumn = tableDefinition.getSorting().get(0).key;
                    isAscending = tableDefinition.getSorting().get(0).isAscending;
                    table.setSorting(sortColumn, isAscending);

                    sortingPref = AXml.createElement("sorting");
                    AXml sortCol = AXml.createElement("sort-col");
                    sortCol.setAttr("key", sortColumn);
                    sortCol.setAttr("ascending", isAscending);
                    sortingPref.appendChild(sortCol);
                }
            }
            // initialization of sorting done -> next time we don't want to do this again
            sortingIsInitialized = true;
        }
        // Sorts on every update, because rebuildModel replaced the elements in source order.
        table.doSort();

        // restore scrollbar position, selection and sorting
        restoreStateSettings();
    }

    /**
     * Restore the state settings like scroll position, selected rows and the
     * current sort order.
     */
    public void restoreStateSettings() {
        // restore the table sorting
        if (stateXmls != null && stateXmls[0].getAttr("sorted-column") != null) {
            // Applies the session sort recorded in the state slot, which overrides the initial
            // sorting chosen in updateContent.
            String[] columnKeys = table.getColumnKeys();
            for (int i = 0; i < columnKeys.length; i++) {
                if (columnKeys[i].equals(stateXmls[0].getAttr("sorted-column"))){
                    if (stateXmls[0].getAttr("sort-order", "asc").equals("asc")) {
                        table.setSorting(columnKeys[i], true);
                    }
                    else {
                        table.setSorting(columnKeys[i], false);
                    }
                    table.doSort();
                }
            }
        }
        // restore scroll bar positions
        if (stateXmls != null) {
            // Moves the viewport back to the saved scroll offsets before the selection is
            // restored.
            JViewport jvp = scrollPane.getViewport();
            jvp.setViewPosition(new Point(stateXmls[0].getAttrInt("h-scrollbar-pos"), stateXmls[0].getAttrInt("v-scrollbar-pos")));
            scrollPane.setViewport(jvp);
        }
        // restore selection
        restoreSelection();
        // The scroll listeners are attached after the position is set.
        scrollPane.getHorizontalScrollBar().addAdjustmentListener(scrollpaneHorizontalListener);
        scrollPane.getVerticalScrollBar().addAdjustmentListener(scrollpaneVerticalListener);
    }

    private void restoreSelection() {
        // Nothing to restore when no selection was saved or the saved one is empty.
        if (selectionXmls == null) {
            return;
        } else if (selectionXmls.length == 0) {
            return;
        }
        AbstractApplication application = AbstractApplication.getInstance();
        // Rows are matched by the application's key for a data object. If the first saved element
        // has no key, the current selection is left as it is.
        if (application.getKeyForDataObject(selectionXmls[0]) == null) {
            return;
        }
        // While this flag is set, MySelectionListener ignores the per-row adds, so listeners see a
        // single change event at the end instead of one per row.
        selectionRestoreActive = true;
        table.getSelectionModel().clearSelection();
        ETableModel model = table.getETableModel();
        for (AXml xml : selectionXmls) {
            Object key = application.getKeyForDataObject(xml);
            if (key == null) {
                continue;
            }
            // A linear search over all rows for each saved key, compared with equals. Saved rows
            // that no longer exist are dropped, and the slot below then holds only the rows
            // actually found.
            for (int i = 0; i < table.getRowCount(); i++) {
                Object rowKey = application.getKeyForDataObject(((TableWidgetRowData) model.getElement(i)).rowXml[0]);
                if (key.equals(rowKey)) {
                    table.getSelectionModel().addSelectionInterval(i, i);
                    break;
                }
            }
        }
        selectionRestoreActive = false;
        xmlEd.putSlot("selection#" + widgetXml.getAttr("id", ""), getSelectedXmls());
        fireSelectionChanged();
    }

    /**
     * Fires selection changed when editing starts.
     */
    @Override
    protected void startEditing() {
        // Gives listeners the current selection when editing begins, even though the user has not
        // changed it.
        fireSelectionChanged();
    }

    @Override
    protected void removeAllCXmlListeners() {
        // Unregisters from the DXml sources without touching the Swing listeners.
        if (dataModel != null) {
            dataModel.detachListeners();
        }
    }

    public ETable getETable() {
        return table;
    }


    // inner class TableWidgetModel --------------------------------------------------------------
    /**
     * Data model of the table widget.
     */
    private final class TableWidgetModel {
        /**
         * Flag, if the dxml interface of the sourceRootXml is used.
         */
        private boolean usesDxml;

        /**
         * List of all rows in the table widget, each element (type <code>TableWidgetRowData</code>)
         * contains a row of data (= one element node in the source xml)
         */
        private ArrayList<TableWidgetRowData> rows;

        /**
         * Flag, if event listener / modifier on all rows are registered.
         */
        private boolean haveListenersAttached;

        /**
         * Number of visible rows in the table widget.
         */
        private int visibleRowCount;

        /**
         * Rebuild the cache for this table widget, i.e. touch all data providers/columns.
         * Attach listeners to source objects that may change.
         */
        void rebuildModel() {
            // Listeners from the previous rows are removed first, so rebuilt or deleted rows no
            // longer call back.
            detachListeners();
            // getSourceIter also sets sourceRootXml, which the usesDxml test on the next line
            // depends on, so the order of these two steps matters.
            rows = getRowDataList(getSourceIter());
            usesDxml = sourceRootXml != null && sourceRootXml.getDataInterface() instanceof DXml;
            // Listeners are attached only for DXml sources and only when the editor has a UI;
            // otherwise the table shows a snapshot until the next rebuild.
            if (usesDxml && !xmlEditor.isHeadless()) {
                DXml dxml = DXml.cast(sourceRootXml);
                dxml.getEventManager(true).addCXmlEventListener(rootEventListener);
                // add listener to each row (possible because just the rows have been read)
                for (TableWidgetRowData rowData : rows) {
                    attachListenerToRow(rowData);
                }
                haveListenersAttached = true;
            }
            // When every row is visible, the full list is passed on as it is. Otherwise a list of
            // visible rows is built, at most currentRowLimit long, and a limit of 0 yields an
            // empty table.
            ArrayList<TableWidgetRowData> visibleRows = rows;
            if (visibleRowCount < rows.size() || visibleRowCount > currentRowLimit) {
                int count = 0;
                visibleRows = new ArrayList<TableWidgetRowData>(rows.size());
                if (currentRowLimit > 0) {
                    for (TableWidgetRowData row : rows) {
                        if (row.visible) {
                            visibleRows.add(row);
                            count++;
                            if (count >= currentRowLimit) {
                                break;
                            }
                        }
                    }
                }
            }
            table.getETableModel().setElements(visibleRows);
        }

        /**
         * Used both by rebuildModel and by insertRow, so rows added later are observed too.
         */
        private void attachListenerToRow(TableWidgetRowData rowData) {
            if (usesDxml && !xmlEditor.isHeadless()) {
                DXml dxml = DXml.cast(rowData.rowXml[0]);
                dxml.getEventManager(true).addCXmlEventListener(rowEventListener);
                haveListenersAttached = true;
            }
        }

        /**
         * Don't listen to any dxml anymore.
         */
        void detachListeners() {
            // failures while detaching are logged, not passed on to the caller
            try {
                // The flag is reset before the removals, so if one of them throws, a later call
                // does not retry them.
                if (table != null && haveListenersAttached) {
                    haveListenersAttached = false;
                    if (sourceRootXml != null && DXml.cast(sourceRootXml) != null) {
                        DXml.cast(sourceRootXml).getEventManager(true).removeCXmlEventListener(rootEventListener);
                    }
                    for (int i = 0; i < rows.size(); i++) {
                        TableWidgetRowData rowData = rows.get(i);
                        DXml dxml = DXml.cast(rowData.rowXml[0]);
                        if (dxml != null) {
                            dxml.getEventManager(true).removeCXmlEventListener(rowEventListener);
                        }
                    }
                }
            } catch (Throwable e) {
                // Failures are logged together with the source XML, but not rethrown.
                if (sourceRootXml != null) {
                    logger.log(Level.SEVERE, "Cannot detach listeners: sourceRootXml=" + sourceRootXml.cloneMutableFlat()
                            + ", isDxml=" + (DXml.cast(sourceRootXml) != null), e);
                } else {
                    logger.log(Level.SEVERE, "Cannot detach listeners: sourceRootXml=null", e);
                }
            }
            // Reset even after a failure, so the next rebuild decides afresh.
            usesDxml = false;
            // Note sourceRootXml and variables _are_ needed !
        }

        /**
         * Generate list of table widget rows (= <code>TableRowData</code>) from the source data.
         * @param rowIter iterator over all elements in source dxml
         * @return list of table widget rows<code>TableRowData</code>
         */
        private ArrayList<TableWidgetRowData> getRowDataList(Iterable<AXml> rowIter) {
            // Deleted rows are left out entirely. Every other row is kept and marked visible or
            // not.
            visibleRowCount = 0;
            ArrayList<TableWidgetRowData> rows = new ArrayList<TableWidgetRowData>();
            for (AXml rowXml : rowIter) {
                if (!DXml.isDeleted(rowXml)) {                      // filter out deleted rows
                    TableWidgetRowData twdr = new TableWidgetRowData(TableWidget.this, new AXml[] {rowXml}, true);
                    boolean visible;
                    // Once currentRowLimit rows are visible, the rest are marked invisible without
                    // running any filter. With limit 2 and rows A, B, C that all pass, C stays
                    // hidden.
                    if (visibleRowCount >= currentRowLimit) {
                        visible = false;
                    } else {
                        visible = isVisibleRow(twdr);
                    }
                    if (visible) {
                        visibleRowCount++;
                    }
                    twdr.visible = visible;
                    rows.add(twdr);
                }
            }
            return rows;
        }


        private boolean isVisibleRow(TableWidgetRowData rowData) {
            // A row must pass the XML row filters first, then the linked filter widget's test on
            // its filtered column.
            boolean visible = true;
            if (rowFilters != null) {
                visible = (Boolean) rowFilters.applyFilters(rowData.rowXml[0]);
            }

            // The filter widget is looked up by the id in the filter-widget attribute, on every
            // row check.
            String filterWidgetID = widgetXml.getAttr("filter-widget");

            if (visible && filterWidgetID != null) {
                FilterWidget filterWidget = (FilterWidget) xmlEditor.getNamedWidget(filterWidgetID, false);
                if (filterWidget != null) {
                    FilterColumnDef filteredColumn = filterWidget.getFilteredColumn();
                    if (filteredColumn != null) {
                        String theKey;
                        boolean found = false;
                        ColumnDef column = null;
                        // The loop does not stop at a match, so if several columns share the
                        // filtered key the last one is used.
                        for (ColumnDef aColumnDefinition : tableDefinition.getColumns()) {
                            theKey = aColumnDefinition.key.getValue();
                            if (theKey != null && theKey.equals(filteredColumn.columnKey)) {
                                found = true;
                                column = aColumnDefinition;
                            }
                        }
                        // The column's display value is filtered as text, with null treated as "".
                        // If the column is not found, only the XML row filters decide.
                        if (found) {
                            Object data = dataProvider.getValue(rowData, column);
                            if (data != null) {
                                visible = filterWidget.applyFilter(data.toString());
                            } else {
                                visible = filterWidget.applyFilter("");
                            }
                        } else {
                            logger.warning("Did not find column with source '" + filteredColumn + "'");
                        }
                    }
                }
            }
            return visible;
        }

        /**
         * @return iterator over all elements in source of dxml
         */
        private Iterable<AXml> getSourceIter() {
            // Without a generator the rows are the rowElementName children of the element at
            // sourceKey. With a generator the rows are whatever applyGenerator returns.
            if (TableWidget.this.generatorXml == null) {
                AXml[] sourceXmls = model.getSourceXmls();
                // Exactly one source element is required; anything else gives an empty table.
                if (sourceXmls == null || sourceXmls.length != 1) {
                    return Collections.emptySet();
                } else {
                    sourceRootXml = sourceXmls[0];
                    AXml sourceXml = sourceRootXml.find(sourceKey);
                    if (sourceXml == null) {
                        return Collections.emptySet();     // no row to insert
                    } else {
                        return sourceXml.findAll(TableWidget.this.rowElementName);
                    }
                }
            } else {
                return TableWidget.this.xmlEditor.applyGenerator(TableWidget.this.generatorXml, null);
            }
        }

        /**
         * Find the instance of <code>TableRowData</code> for a given row dxml.
         * @param xml element node in dxml (one row in table widget)
         * @return corresponding object of type <code>TableRowData</code>
         */
        private TableWidgetRowData findRowForXml(AXml xml) {
            // Rows are matched by object identity, not equals, so only the exact XML node
            // registered for a row is found.
            int n = rows.size();
            for (int i = 0; i < n; i++) {
                TableWidgetRowData rowData = rows.get(i);
                if (rowData.rowXml[0] == xml) {
                    return rowData;
                }
            }
            return null;
        }

        /**
         * The dxml data of the row has been modified - update the TableWidget.
         * @param rowXml
         */
        void updateRow(AXml rowXml) {
            // Cached cell values are cleared first, so the visibility check and redraw see the new
            // data.
            TableWidgetRowData rowData = findRowForXml(rowXml);
            if (rowData == null) {
                return;
            } else {
                rowData.clearCachedValues();
            }
            // The slot context is switched to this row while the filters run and restored in
            // finally, even if a filter throws.
            WidgetModel.SlotContext context = model.setSlotContext(rowData);
            try {
                // Compares old and new visibility: visible both times updates the row, visible
                // then hidden removes it, hidden then visible inserts it, and hidden both times
                // changes nothing.
                boolean wasVisible = rowData.visible;
                rowData.visible = dataModel.isVisibleRow(rowData);
                if (wasVisible && rowData.visible) {
                    // currently and before visible -> just update row in TableModel
                    updateRowInETableModel(rowData);
                } else if (wasVisible && !rowData.visible) {
                    // was visible before, not anymore -> delete row from TableModel
                    removeRowFromETableModel(rowData);
                } else if (!wasVisible && rowData.visible){
                    // wasn't visible before, is now -> insert into TableModel
                    insertRowInETableModel(rowData);
                }
            } finally {
                model.restoreSlotContext(context);
            }
        }

        /**
         * Find the instance of <code>TableRowData</code> for a given row dxml.
         * @param xml element node in dxml (one row in table widget)
         * @return corresponding object of type <code>TableRowData</code>
         */
        private TableWidgetRowData findRow(AXml xml) {
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).rowXml[0] == xml) {
                    return rows.get(i);
                }
            }
            return null;
        }

        private int findIndexOfRow(AXml xml) {
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).rowXml[0] == xml) {
                    return i;
                }
            }
            return -1;
        }


        /**
         * The row content changed, update only this one row in ETableModel.
         * @param rowData TablwWidgetRowData to update
         */
        private void updateRowInETableModel(TableWidgetRowData rowData) {
            // The row must already be in the table model, because it was visible before this
            // change.
            ETableModel eModel = table.getETableModel();
            int index = eModel.getIndexOf(rowData);
            Check.isTrue(index >= 0, "visible row not found in table model (index={0}): {1}", index, rowData);
            eModel.elementChanged(index);
        }

        private void insertRowInETableModel(TableWidgetRowData rowData) {
            Check.isTrue(rowData.visible, "attempt to insert invisible row in ETableModel: {0}", rowData);
            ETableModel eModel = table.getETableModel();
            // Unsorted tables keep source order: the row goes before the next visible row that
            // follows it in rows. With rows A (visible), B (new), C (hidden), D (visible), B goes
            // in at D's position, and insertAt stays -1 when no later row is visible.
            int insertAt = -1;
            int index = rows.indexOf(rowData);
            Check.isTrue(index >= 0, "row not found in list of all rows: {0}", rowData);
            if (!table.isSorted()) {
                for (int i = index + 1; i < rows.size(); i++) {
                    if (rows.get(i).visible) {
                        insertAt = eModel.getIndexOf(rows.get(i));
                        break;
                    }
                }
                eModel.insert(insertAt, rowData);
            } else {
                // Sorted tables let the table's comparator pick the position, so the sort holds
                // without a full re-sort.
                eModel.insertSorted(rowData, table.getElementComparator());
            }
        }

        /**
         * The row was deleted, delete corresponding row in TableWidget.
         * @param rowData TablwWidgetRowData to delete
         */
        private void removeRowFromETableModel(TableWidgetRowData rowData) {
            ETableModel eModel = table.getETableModel();
            int index = eModel.getIndexOf(rowData);
            Check.isTrue(index >= 0, "row not found in table model (index={0}): {1}", index, rowData);
            eModel.delete(index);
        }

        /**
         * A new row has been inserted. Create a new row object and insert into data model.
         * @param rowXml DXml for new row
         */
        void insertRow(AXml rowXml) {
            // Visibility is judged with the slot context set to the new row, as in updateRow.
            TableWidgetRowData rowData = new TableWidgetRowData(TableWidget.this, new AXml[] {rowXml}, true);
            WidgetModel.SlotContext context = model.setSlotContext(rowData);
            try {
                rowData.visible = dataModel.isVisibleRow(rowData);

                // The new row goes before the next sibling with the same tag in rows, mirroring
                // its place in the XML; without such a sibling it is appended.
                int index = -1;
                AXml sibblingXml = rowXml.findNext(rowElementName);
                if (sibblingXml != null) {
                    index = findIndexOfRow(sibblingXml);
                }
                if (index == -1) {
                    rows.add(rowData);
                } else {
                    rows.add(index, rowData);
                }

                // attach listeners
                attachListenerToRow(rowData);

                // insert into table model
                if (rowData.visible) {
                    // The row is listened to even when hidden, so a later change can make it
                    // visible.
                    insertRowInETableModel(rowData);
                }
            } finally {
                model.restoreSlotContext(context);
            }
        }


        /**
         * A row has been deleted. Remove row from data model.
         * @param   rowXml DXml of the removed row
         */
        void removeRow(AXml rowXml) {
            // Unknown rows are ignored, which also covers removals that have already been handled.
            TableWidgetRowData rowData = findRow(rowXml);
            if (rowData == null) {
                return;
            }

            // remove listeners
            if (usesDxml) {
                // Stops listening to the removed row so no further updates arrive for it.
                DXml dxml = DXml.cast(rowData.rowXml[0]);
                dxml.getEventManager(true).removeCXmlEventListener(rowEventListener);
            }

            // remove from table model
            if (rowData.visible) {
                removeRowFromETableModel(rowData);
            }
            // Removed from the full list last, after the table model no longer holds it.
            rows.remove(rowData);
        }

        /**
         * We need the root for detecting if an element has been added.
         */
        private AXml sourceRootXml;
    }

    // inner class TableWidgetDataRootEventListener -------------------------------------------------
    /**
     * Listens to events on the root of the dxml.
     */
    private final class TableDataRootEventListener implements CXmlEventListener {

        /**
         * Only additions are handled here; changes inside rows come through RowEventListener.
         */
        public void attributeModified(AXml observable, AXml element, String qName) { /*unused*/ }

        public void elementContentModified(AXml observable, AXml element) { /*unused*/ }

        public void elementStateChanged(AXml observable, AXml element) { /*unused*/ }

        public void elementAdded(AXml observable, AXml element, AXml parent) {
            // With a generator, or after a rejected source key, sourceKey is null and additions
            // are ignored.
            if (sourceKey == null) {    // no link to source, updateContent will not be called - allow silent ignore
                return;
            }
            // Only direct children of the row parent element count. Additions deeper in the tree are
            // reported through the row listeners.
            AXml rowParentXml = sourceKey.length() == 0 ? observable : observable.find(sourceKey);
            // Only direct children of the row parent count. An empty sourceKey means the rows sit
            // directly under the observed root.
            if (parent != rowParentXml) {     // we are only interested in rootXml relevant events
                return;
            }
            // Only elements whose tag equals rowElementName become rows.
            if (!rowElementName.equals(element.getNodeName())) {    // element is not of tag "row"
                return;
            }
            // Inserts just this row instead of rebuilding the table.
            dataModel.insertRow(element);
        }

        /**
         * Row removals arrive through RowEventListener, where the removed element is the row
         * itself.
         */
        public void elementRemoved(AXml observable, AXml element, AXml parent) { /*unused*/ }

    }

    // inner class TableWidgetRowEventListener ---------------------------------------------------
    /**
     * Listener for row events.
     */
    private final class RowEventListener implements CXmlEventListener {

       /**
        * Any change inside a row re-evaluates that row; observable is the row XML the listener was
        * registered on.
        */
       public void attributeModified(AXml observable, AXml element, String qName) {
           dataModel.updateRow(observable);
       }

       public void elementAdded(AXml observable, AXml element, AXml parent) {
           dataModel.updateRow(observable);
       }

       public void elementContentModified(AXml observable, AXml element) {
           dataModel.updateRow(observable);
       }

       public void elementRemoved(AXml observable, AXml element, AXml parent) {
           // If the row element itself is removed, the row is dropped; if only a child of the row
           // is removed, the row is updated instead.
           if (element == observable) {
               dataModel.removeRow(observable);
           } else {
               dataModel.updateRow(observable);
           }
       }

       public void elementStateChanged(AXml observable, AXml element) {
           dataModel.updateRow(observable);
       }

    };

    /* (non-Javadoc)
     * @see com.evtator.client.uisupport.etable.CellStyler#style(com.evtator.client.uisupport.etable.StyledCell, java.lang.Object, com.evtator.support.util.dialogdef.ColumnDef, java.lang.Object, boolean, int)
     */
    @Override
    public void style(StyledCell cell, Object element, ColumnDef column, Object value, boolean isSelected, int rowIndex) {
        // Selected cells are left untouched, so the selection colours are not hidden by a
        // highlight border.
        if (isSelected) {
            return;
        }
        TableWidgetRowData rowData = (TableWidgetRowData) element;
        Value columnValue = rowData.getColumnValue(column);
        if (columnValue != null) {
            // Cells whose value has a background highlight colour get a 2-pixel line border in
            // that colour.
            Color color = xmlEditor.getBackgroundHighlightColor(columnValue, null);
            if (color != null) {
                cell.setBorder(getCellBorder(color));
            }
        }
    }

    /**
     * One cached border per distinct colour, found by a linear search. The cache grows with every
     * new colour and is never cleared.
     */
    private final ArrayList<Border> cellBorders = new ArrayList<Border>(3);

    private Border getCellBorder(Color color) {
        for (int i = 0; i < cellBorders.size(); i++) {
            // The cast works because every entry is a LineBorder created below.
            LineBorder border = (LineBorder) cellBorders.get(i);
            if (border.getLineColor().equals(color)) {
                return border;
            }
        }
        Border border = BorderFactory.createLineBorder(color, 2);
        cellBorders.add(border);
        return border;
    }

    /* (non-Javadoc)
     * @see com.evtator.client.uisupport.xmleditor2.widgets.FilterableWidget#getFilterableColumns()
     */
    public List<FilterColumnDef> getFilterableColumns() {
        // Reads the column definitions from the widget XML, not from the live table, so the list
        // follows the configuration even after columns are reordered.
        XmlIterator<AXml> columnIterator = this.widgetXml.findAll("xe:columns.xe:column");
        List<FilterColumnDef> filterableColumns = new ArrayList<FilterColumnDef>();
        for (AXml columnDefinition : columnIterator) {
            // Only columns marked filterable="true" are offered; a column without the attribute is
            // not offered.
            if (columnDefinition.getAttrBoolean("filterable", false)) {
                filterableColumns.add(new FilterColumnDef(columnDefinition.getAttr("key"), columnDefinition.getAttr("label")));
            }
        }
        return filterableColumns;

    }

    /* (non-Javadoc)
     * @see com.evtator.client.uisupport.xmleditor2.widgets.FilterableWidget#setRowLimit(int)
     */
    public void setRowLimit(int rowLimit) {
        // Only stores the limit. It takes effect at the next rebuildModel or the next FilterJob
        // start.
        this.currentRowLimit = rowLimit;
    }

    /**
     * Integer.MAX_VALUE means no limit.
     */
    private int currentRowLimit = Integer.MAX_VALUE;

    /* (non-Javadoc)
     * @see com.evtator.client.uisupport.xmleditor2.widgets.FilterableWidget#doFiltering()
     */
    public void doFiltering() {
        // Before any rows exist there is nothing to filter, so any pending jobs are discarded.
        if (dataModel == null || dataModel.rows == null) {
            activeFilterJob = null;
            waitingFilterJob = null;
            return;
        }
        FilterJob filterJob = new FilterJob();

        // having a running job means filter feature is asking continuosly for rows to filter
        if (activeFilterJob != null) {
            // While a job runs, the newest request replaces any waiting one, so three calls during
            // one run lead to a single follow-up job.
            waitingFilterJob = filterJob;
            return;
        }
        // filter is starting to get all the rows and filter them asynchronously
        activeFilterJob = filterJob;
        // The first chunk is filtered at once on the calling thread; later chunks are queued.
        activeFilterJob.start();
    }

    /**
     * The running job; a non-null value means doFiltering only queues new requests.
     */
    private FilterJob activeFilterJob;
    /**
     * The job to start after the active one finishes; null if none is pending.
     */
    private FilterJob waitingFilterJob;
    /**
     * The buffer is static, so one array serves every TableWidget instance. It is grown in start
     * and cleared after each updateDataModel.
     */
    private static TableWidgetRowData[] visibleRows = new TableWidgetRowData[100];

    private final class FilterJob implements Runnable {

        private boolean isStarted;
        /**
         * The row limit is read once when the job starts, so setRowLimit calls during a run do not
         * affect it.
         */
        private int currentRowLimit;
        /**
         * Index of the next row to filter. Each chunk picks up where the previous one stopped.
         */
        private int currentRowIndex;
        /**
         * Number of rows accepted so far; it is also the next free slot in visibleRows.
         */
        private int visibleRowCount;
        /**
         * Counts run calls for the timing log.
         */
        private int invokationCount;
        private long startTime;

        FilterJob() {
        }

        /**
         * Marks the job as started, so filterFinished does not start it a second time.
         */
        void start() {
            startTime = System.currentTimeMillis();
            isStarted = true;
            currentRowLimit = TableWidget.this.currentRowLimit;
            // The buffer must hold the most rows that can become visible, which is the smaller of
            // the row count and the limit.
            int n = Math.min(dataModel.rows.size(), currentRowLimit);
            if (visibleRows.length < n) {
                visibleRows = new TableWidgetRowData[n];
            }
            run();
        }

        /**
         * Exits quietly once the widget is destroyed, so queued chunks do not touch a dead table.
         */
        public void run() {
            if (isDestroyed()) {
                return;
            }
            invokationCount++;
            boolean hasMoreRows = filterNextRows();
            if (hasMoreRows == false) {
                filterFinished();
            } else {
                // Requeues itself so the event thread can handle other events between chunks.
                // 25000 rows take three calls: 0-9999, 10000-19999 and 20000-24999.
                SwingUtilities.invokeLater(this);
            }
        }

        /**
         * Promotes the waiting job, applies this job's result to the table, then starts the next
         * job later on the event thread.
         */
        private void filterFinished() {
            if (isDestroyed()) {
                return;
            }
            if (logger.isLoggable(Level.INFO)) {
                logger.info("filter finished in " + (System.currentTimeMillis() - startTime) + " ms and "
                        + invokationCount + " invokations: #visible rows=" + visibleRowCount);
            }

            activeFilterJob = waitingFilterJob;
            waitingFilterJob = null;
            updateDataModel();
            if (activeFilterJob != null) {
                // start next filter action in event thread
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // The check skips a job that has already started.
                        if (activeFilterJob != null && activeFilterJob.isStarted == false) {
                            activeFilterJob.start();
                        }
                    }
                });
            }
        }

        /**
         * Filters up to 10000 rows per call and returns true while rows remain. It returns false
         * early once the limit is reached, which ends the job.
         */
        private boolean filterNextRows() {
            int nRows = dataModel.rows.size();
            int toRowIndex = Math.min(nRows, currentRowIndex + 10000);
            for (int row = currentRowIndex; row < toRowIndex; row++) {
                if (visibleRowCount >= currentRowLimit) {
                    return false;
                }
                TableWidgetRowData rowData = dataModel.rows.get(row);
                if (rowData != null) {
                    if (dataModel.isVisibleRow(rowData)) {
                        visibleRows[visibleRowCount++] = rowData;
                    }
                }
            }
            currentRowIndex = toRowIndex;
            return toRowIndex < nRows;
        }

        /**
         * Applies the result: rows in visibleRows are marked visible, all others hidden, and the
         * table gets the visible list.
         */
        void updateDataModel() {
            ArrayList<TableWidgetRowData> result = dataModel.rows;
            // modify rows lazy; only modify existing collection if any filtering does happen at all
            if (visibleRowCount < dataModel.rows.size()) {
                // Visible rows are collected in their original order. Slots are cleared as they
                // are read, so the static buffer holds no stale rows.
                result = new ArrayList<TableWidgetRowData>(visibleRowCount);
                for (TableWidgetRowData row : dataModel.rows) {
                    row.visible = false;
                }
                for (int i = 0; i < visibleRowCount; i++) {
                    TableWidgetRowData row = visibleRows[i];
                    row.visible = true;
                    result.add(row);
                    visibleRows[i] = null;
                }
            } else {
                // When nothing was filtered out, the full list is reused and every row is marked
                // visible.
                for (TableWidgetRowData row : dataModel.rows) {
                    row.visible = true;
                }
            }
            Arrays.fill(visibleRows, null);
            // Updates the count that getVisibleRowCount reports.
            dataModel.visibleRowCount = visibleRowCount;
            table.getETableModel().setElements(result);

            // also restore state settings like selection, scroll position etc.
            restoreStateSettings();
        }
    }

    /**
     * Flag, if the sorting has been initialized.
     */
    private boolean sortingIsInitialized = false;

    // overall
    private ETable table;
    /**
     * After construction this is the parent path of the rows ("" for children of the source root),
     * or null with a generator or an unusable source.
     */
    private String sourceKey;
    private String rowElementName;              // tag name of the row elements
    private TableWidgetModel dataModel;
    private EScrollPane scrollPane;
    private CXmlEventListener rootEventListener;
    private CXmlEventListener rowEventListener;
    private FilterSet rowFilters;
    private String clickAction;
    private String doubleClickAction;
    private String keyboardDeleteAction;

    // cell data
    private ColumnDataProvider dataProvider;
    private TableDef tableDefinition;
    private MySelectionListener listSelectionListener;
    /**
     * Number of rows of the table. Default is "0" = automatic size.
     */
    private final int rows;

    private XMLEditor xmlEd;
    /**
     * A one-element array. Element 0 holds sorted-column, sort-order and the scroll offsets as
     * attributes, plus a columns child for the column layout.
     */
    private AXml[] stateXmls;
    /**
     * The selection saved under "selection#" plus the widget id when the components were created;
     * restoreSelection matches it against the rows.
     */
    private AXml[] selectionXmls;
    /**
     * Set when the widget XML has an xe:generator child; it then replaces sourceKey as the row
     * source.
     */
    private AXml generatorXml;

    /**
     * True only while restoreSelection adds rows, so MySelectionListener stays silent.
     */
    private boolean selectionRestoreActive;

    /**
     * Returns element 0 of each selected row's rowXml. An empty selection gives an empty array.
     */
    public AXml[] getSelectedXmls() {
        Object[] selectedRows = table.getSelectedElements();
        AXml[] result = new AXml[selectedRows.length];
        for (int i = 0; i < selectedRows.length; i++) {
            TableWidgetRowData rowData = (TableWidgetRowData) selectedRows[i];
            result[i] = rowData.rowXml[0];
        }
        return result;
    }
    // for internal use --------------------------------------------------------------

    // inner class MyMouseListener ---------------------------------------------------
    private final class MyMouseListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            // Clicks outside any cell are ignored.
            int row = table.rowAtPoint(e.getPoint());
            int column = table.columnAtPoint(e.getPoint());
            if (row < 0 || column < 0) {
                return;
            }
            int clickCount = e.getClickCount();
            Event event = new Event(row, column,
                    (TableWidgetRowData) table.getETableModel().getElement(row));
            // A single click fires clickAction and a double click fires doubleClickAction. AWT
            // reports a double click first as a click with count 1, so the click action also runs
            // before the double-click action.
            if (clickCount == 1 && TableWidget.this.clickAction != null) {
                xmlEditor.fireActionPerformed(TableWidget.this, clickAction, event);
            } else if (clickCount == 2 && TableWidget.this.doubleClickAction != null) {
                xmlEditor.fireActionPerformed(TableWidget.this, doubleClickAction, event);
            }
        }
    }
    
    // Selection handling ------------------------------------------------------------
    // inner class MySelectionListener
    private final class MySelectionListener implements ListSelectionListener {

        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Adjusting events (such as a drag in progress) and events during restoreSelection are
            // skipped. Listeners are notified first, then the selection is stored in its slot.
            if (!selectionRestoreActive && !e.getValueIsAdjusting()) {
                fireSelectionChanged();
                xmlEd.putSlot("selection#" + widgetXml.getAttr("id", ""), getSelectedXmls());
            }
        }
    }

    /**
     * With the "selection-mode-none" model this has no visible effect.
     */
    public void selectAll() {
        table.selectAll();
    }

    /**
     * Every mutator is empty and listeners are never stored, so the selection never changes and no
     * one is notified of changes.
     */
    class NoneSelectionModel implements ListSelectionModel {
        public void addListSelectionListener(ListSelectionListener x) {}
        public void addSelectionInterval(int index0, int index1) {}
        public void clearSelection() {}
        public int getAnchorSelectionIndex() {return 0;}
        public int getLeadSelectionIndex() {return 0;}
        public int getMaxSelectionIndex() {return 0;}
        public int getMinSelectionIndex() {return 0;}
        public int getSelectionMode() {return 0;}
        public boolean getValueIsAdjusting() {return false;}
        public void insertIndexInterval(int index, int length, boolean before) {}
        /**
         * Always false, so no row is ever drawn as selected.
         */
        public boolean isSelectedIndex(int index) {return false;}
        public boolean isSelectionEmpty() {return false;}
        public void removeIndexInterval(int index0, int index1) {}
        public void removeListSelectionListener(ListSelectionListener x) {}
        public void removeSelectionInterval(int index0, int index1) {}
        public void setAnchorSelectionIndex(int index) {}
        public void setLeadSelectionIndex(int index) {}
        public void setSelectionInterval(int index0, int index1) {}
        public void setSelectionMode(int selectionMode) {}
        public void setValueIsAdjusting(boolean valueIsAdjusting) {}
    }
}
