/*
 * Shows the elements of an ETableModel as table rows, with columns, renderers and editors set up
 * from a TableDef. An inner adapter serves the whole element as the value of every cell. It turns
 * model events into table events, and around element replacement it saves the selection, remaps
 * the value cache, re-sorts and restores the selection. Sorting reorders the model itself through
 * RowComparator and ElementComparator, so view rows and model rows keep the same indices. A mouse
 * listener handles double clicks, clearing the selection and context menus. Row height is
 * cellRowHeight times the number of visible cell rows.
 */
package com.evtator.client.uisupport.etable;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.IdentifiableElement;
import com.evtator.client.support.applet.misc.ScrollableComponent;
import com.evtator.client.support.applet.util.JTableUtils;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.client.support.util.DesktopRenderingHints;
import com.evtator.client.uisupport.dnd.CueMarker;
import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.client.uisupport.dnd.DragItemContainer;
import com.evtator.client.uisupport.dnd.DummyJTableTransferHandler;
import com.evtator.client.uisupport.util.RestoreManager;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.util.LogErrorHandler;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.SortOrder;
import com.evtator.support.util.dialogdef.TableDef;
import com.evtator.support.xml.AXml;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * Table widget for ETableModels with built-in defaults for column layout, renderers and editors
 * based on a column configuration defined in an XML dialog definition file.
 */
public class ETable extends JTable implements SortedTable, ElementValueCache, Scrollable {

  /**
   * Shared by the LogErrorHandler that the convenience constructors pass to each TableDef they
   * build.
   */
  private static final Logger logger = MiscUtil.getLogger();

  public static final String QUAQUA_TABLE_STYLE = "Quaqua.Table.style";
  public static final String QUAQUA_TABLE_STYLE_STRIPED = "striped";

  /**
   * Uses the JVM-local object MIME type, so a transfer carries object references within the same
   * JVM.
   */
  public static final DataFlavor ETABLE_FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType, "ETableObjects");

  public ColumnDataProvider dataProvider;

  private AXml preferenceXml;

  private TableDef tableDef;
  protected ETableModel model;
  private ETableModelAdapter modelAdapter;

  private DefaultRendererFactory rendererFactory;
  private DefaultEditorFactory editorFactory;

  /**
   * init sets this to true on every call, so a value set before setETableModel is overwritten.
   */
  private boolean sortable = false;
  /**
   * Key of the current sort column; null means unsorted, and then RowComparator treats all rows as
   * equal.
   */
  private String sortColumn = null;
  private boolean isSortOrderAscending = true;

  private ElementComparator elementComparator;
  private RowComparator rowComparator;

  private ItemActionHandler itemActionHandler;

  private MouseListener mouseListener;

  /**
   * Pixel height of one cell row; a table row stacks cellRowCount of them, minus hidden ones.
   */
  private int cellRowHeight = 20;
  private int cellRowCount = 1;
  private Set<String> invisibleCellRowIDs = new HashSet<>();

  private JPopupMenu contextMenu;
  private ETableContextMenuHandler contextMenuHandler;

  private ETableContextMenuHandler2 contextMenuHandler2;

  /**
   * Maps key to (element to value); both levels are WeakHashMaps, created lazily by putValue.
   */
  private Map<Object, Map<Object, Object>> elementValueCache;

  private CueMarker cueMarker;
  private RestoreManager restoreManager;

  private boolean dropEnabled = true;

  /**
   * NO keeps the table at its preferred height inside a viewport unless changed by
   * setTrackViewportHeight.
   */
  private ScrollableComponent.TrackViewportSize trackViewportHeight = ScrollableComponent.TrackViewportSize.NO;


  public ETable(ETableModel model, AXml dialogXml, String tableKey, ColumnDataProvider dataProvider, AXml preferenceXml) {
    // The TableDef is read from dialogXml under tableKey, and parse errors go to the logger.
    this(model, new TableDef(dialogXml, tableKey, new LogErrorHandler(logger)), dataProvider, preferenceXml);
  }

  public ETable(AXml dialogXml, String tableKey, ColumnDataProvider dataProvider, AXml preferenceXml) {
    this(new ETableModel(), new TableDef(dialogXml, tableKey, new LogErrorHandler(logger)), dataProvider, preferenceXml);
  }

  public ETable(ETableModel model, TableDef tableDef, ColumnDataProvider dataProvider, AXml preferenceXml) {
    this.tableDef = tableDef;
    this.dataProvider = dataProvider;
    this.preferenceXml = preferenceXml;
    this.model = model;

    // The factories must exist before init, because setupColumns installs renderers and editors
    // from them.
    rendererFactory = new DefaultRendererFactory(this, dataProvider);
    editorFactory = new DefaultEditorFactory(dataProvider);
    init();

    rendererFactory.setModel(model);

    // Only the first SortOrder of the TableDef is applied; setSorting also sorts the model right
    // away.
    if(tableDef.getSorting().size()>0) {
      SortOrder sortOrder = tableDef.getSorting().get(0);
      setSorting(sortOrder.key, sortOrder.isAscending);
    }
  }

  public ETable(TableDef tableDef, ColumnDataProvider dataProvider, AXml preferenceXml) {
    this(new ETableModel(), tableDef, dataProvider, preferenceXml);
  }


  public TableDef getTableDef() {
    return tableDef;
  }

  /**
   * Called from the constructor and again from setETableModel, so it rebuilds the adapter,
   * columns, header and comparators; the mouse and selection listeners are added on the first call only.
   */
  private void init() {
    // The configured row height is converted to pixels against the current font.
    cellRowHeight = tableDef.rowHeight.getPx(getFont(), 20);
    cellRowCount = tableDef.cellRowCount.getValue();

    // The adapter being replaced stays registered as a listener on its model.
    if (modelAdapter != null) {
      // The previous adapter stays registered on its model, so it is kept from acting on this table.
      modelAdapter.handleSortingChanges = false;
      modelAdapter.disableRestoreSelectionAndSorting = true;
    }
    modelAdapter = new ETableModelAdapter(model);
    setModel(modelAdapter);

    ETableUtil.setupColumns(this, tableDef, rendererFactory, editorFactory, preferenceXml);
    setTableHeader(new ETableHeader(this, tableDef.getColumns(), this));

    // For example, cellRowHeight 20 and cellRowCount 3 give 60 px rows. Hidden cell rows are not
    // subtracted here, unlike in setCellRowHeight.
    setRowHeight(cellRowHeight*cellRowCount);

    elementComparator = new ElementComparator(dataProvider, tableDef);
    rowComparator = new RowComparator();

    // Columns keep the widths from setupColumns; a table wider than its viewport scrolls
    // horizontally.
    setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    putClientProperty(QUAQUA_TABLE_STYLE, QUAQUA_TABLE_STYLE_STRIPED);

    setSortable(true);

    // On later init calls mouseListener is already set, which stops duplicate listeners from being
    // added.
    if (mouseListener == null) {
      mouseListener = new ETableMouseListener();
      addMouseListener(mouseListener);

      getSelectionModel().addListSelectionListener(new ListSelectionListener() {
        // Fires on every selection event, including adjusting ones, and passes the selected
        // elements rather than row indices.
        public void valueChanged(ListSelectionEvent e) {
          if (itemActionHandler != null) {
            Object[] selectedElements = getSelectedElements();
            itemActionHandler.handleSelectionChanged(Arrays.asList(selectedElements));
          }
        }
      });
    }

    restoreManager = new RestoreManager(this);
  }

  /**
   * Gets the key for all columns even hidden ones.
   *
   * @return all keys as array
   */
  public String[] getColumnKeys() {
    // Indices follow tableDef column order; a null column definition yields an empty key.
    String[] keys = new String[tableDef.getColumns().size()];
    for(int i=0; i< keys.length; i++) {
      if (tableDef.getColumns().get(i) != null) {
        keys[i] = tableDef.getColumns().get(i).key.getValue("");
      } else {
        keys[i] = "";
      }
    }
    return keys;
  }

  /**
   * Gets the ETableModel of this table.
   *
   * @return the ETableModel
   */
  public ETableModel getETableModel() {
    return model;
  }

  /**
   * Sets a new ETableModel and reinitializes the table for it.
   *
   * @param model the ETableModel
   */
  public void setETableModel(ETableModel model) {
    this.model = model;
    init();
    rendererFactory.setModel(model);
  }

  public void setCellStyler(CellStyler cellStyler) {
    rendererFactory.setCellStyler(cellStyler);
    editorFactory.setCellStyler(cellStyler);
  }

  public void setContextMenuHandler(ETableContextMenuHandler contextMenuHandler) {
    this.contextMenuHandler = contextMenuHandler;

    if (contextMenuHandler != null) {
      contextMenu = new JPopupMenu();
    }
    else {
      contextMenu = null;
    }
  }

  /**
   * Can be set as alternative context menu handler; if set, it takes precedence
   * over the handler set by {@link #setContextMenuHandler}.
   */
  public void setContextMenuHandler2(ETableContextMenuHandler2 contextMenuHandler2) {
    this.contextMenuHandler2 = contextMenuHandler2;
  }

  /**
   * Gets all selected elements from the current selection.
   */
  public Object[] getSelectedElements() {
    // View rows are used directly as model indices, because no RowSorter is installed and sorting
    // reorders the model.
    int[] selectedRows = getSelectedRows();
    Object[] selectedObjects = new Object[selectedRows.length];
    for(int i=0;  i < selectedRows.length; i++) {
      selectedObjects[i] = model.getElement(selectedRows[i]);
    }
    return selectedObjects;
  }

  /**
   * Enables or disables table header click sorting.
   */
  public void setSortable(boolean sortable) {
    this.sortable = sortable;
  }

  public boolean isSortable() {
    return sortable;
  }

  public boolean isSorted() {
    return sortColumn != null;
  }

  public Comparator<Object> getElementComparator() {
    return elementComparator;
  }

  public void setItemActionHandler(ItemActionHandler<?> itemActionHandler) {
    this.itemActionHandler = itemActionHandler;
  }

  public Object getItemAt(int x, int y) {
    // A point below the last row or outside the table gives -1, hence null.
    int row = rowAtPoint(new Point(x, y));
    if (row < 0) {
      return null;
    }
    return getETableModel().getElement(row);
  }

  /**
   * For a drop operation at coordinates x,y this method returns the target row.
   * The result is either one of the visible rows or one more than the last row
   * if the drop is to happen at the end of the table.
   */
  public final int getInsertAtRow(int x, int y) {
    // Probes half a row plus one pixel above and below y to find which half of the row was hit.
    final int rowHeight = getRowHeight();

    int row = rowAtPoint(new Point(x, y));

    if (row == -1) {
      return -1;
    }

    // For example, with rowHeight 20 and y=25 in row 1: above is y=14 (row 0), below is y=36 (row
    // 1), so row 1 is returned (insert before row 1). With y=35, below is y=46 (row 2), so 2 is
    // returned.
    int rowAbove = rowAtPoint(new Point(x, y - ((rowHeight/2)+1)));
    int rowBelow = rowAtPoint(new Point(x, y + ((rowHeight/2)+1)));

    if (rowBelow != -1 && rowBelow != row) {
      // if upper half of a row, insert before
      return rowBelow;  // before this row
    }
    else if (rowAbove != -1 && rowAbove != row) {
      // if lower half of a row, insert after
      return row;  // after this row => before next row
    }

    // no rows above or below mean either drop before the first row or after the last row
    if (y > rowHeight/2) {
      return getRowCount(); // below the last row
    }
    else {
      return 0; // above the first row
    }
  }

  /**
   * Registers itself on its model in the constructor and never unregisters, which is why init
   * turns off the old adapter's flags.
   */
  private class ETableModelAdapter extends AbstractTableModel implements ETableModel.ETableModelListener {
    private ETableModel listModel;
    boolean handleSortingChanges = true;
    private boolean disableRestoreSelectionAndSorting;
    private Object[] savedSelection;

    public ETableModelAdapter(ETableModel listModel) {
      this.listModel = listModel;
      listModel.addETableModelListener(this);
    }

    @Override
    public int getColumnCount() {
      return tableDef.getColumns().size();
    }

    @Override
    public boolean isCellEditable(int row, int column) {
      // The column index is taken as a position in the tableDef column list.
      if(ETableUtil.isEditableColumn(tableDef.getColumns().get(column))) {
        return true;
      }
      return false;
    }

    @Override
    public int getRowCount() {
      return listModel.getSize();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      // Every column gets the whole element; renderers and editors pick out the column's value
      // from it.
      Object element = listModel.getElement(rowIndex);

      return element;
    }

    /**
     * Passes an edited value to the data provider for the element and column.
     */
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
      // The edit is dropped when there is no data provider, the element is null, or the column has
      // no definition.
      if (dataProvider != null) {
        Object element = listModel.getElement(rowIndex);

        List<ColumnDef> columns = getColumns();
        if (element != null && columns.size() > columnIndex) {
          dataProvider.setValue(aValue, element, columns.get(columnIndex));
        }
      }
    }

    @Override
    public void elementsChanged(int startIndex, int endIndex) {
      // Model index ranges are passed on unchanged as inclusive table row ranges.
      fireTableRowsUpdated(startIndex, endIndex);
    }

    @Override
    public void elementsDeleted(int startIndex, int endIndex) {
      fireTableRowsDeleted(startIndex, endIndex);
    }

    @Override
    public void elementsInserted(int startIndex, int endIndex) {
      fireTableRowsInserted(startIndex, endIndex);
    }

    @Override
    public void sortingChanged() {
      // The model's order changed from outside this table, so the sort column is cleared. doSort
      // and elementsReplaced turn this off while they sort.
      if (handleSortingChanges) {
        sortColumn = null;
        getTableHeader().repaint(); // to clear sort marker
      }
    }

    @Override
    public void willReplaceElements() {
      if (disableRestoreSelectionAndSorting) {
        return;
      }
      // The selection is kept as elements, because row indices are meaningless after replacement.
      savedSelection = getSelectedElements();
    }


    @Override
    public void elementsReplaced() {
      // Steps run in this order: remap the cache, re-sort, then reselect, so restored rows match
      // their sorted positions. This relies on willReplaceElements having filled savedSelection.
      if (disableRestoreSelectionAndSorting) {
        return;
      }
      updateElementValueCache();
      if (sortColumn != null) {
        handleSortingChanges = false;
        try {
          model.sort(rowComparator);
        }
        finally {
          handleSortingChanges = true;
        }
      }

      ListSelectionModel selectionModel = getSelectionModel();
      // Listeners get one final selection event when adjusting is set back to false in the finally
      // block.
      selectionModel.setValueIsAdjusting(true);

      try {
        clearSelection();
        for(int i=0; i<model.getSize(); i++) {
          Object element = model.getElement(i);
          for(int j=0; j<savedSelection.length; j++) {
            // Matches by isSameElement rather than identity, since replaced elements are usually
            // new objects.
            if(MiscUtil.isSameElement(element, savedSelection[j])) {
              selectionModel.setValueIsAdjusting(true);
              addRowSelectionInterval(i, i);
              break;
            }
          }
        }
      }
      finally {
        selectionModel.setValueIsAdjusting(false);
      }
      // Cleared so the old elements are not kept reachable.
      savedSelection = null;
    }
  }

  private class RowComparator implements Comparator<Integer> {
    /**
     * The model's sort passes row indices; elements are looked up and compared by the column and
     * direction held in elementComparator.
     */
    public int compare(Integer index1, Integer index2) {
      if(sortColumn == null) {
        return 0;
      }
      Object element1 = model.getElement(index1);
      Object element2 = model.getElement(index2);

      return elementComparator.compare(element1, element2);
    }
  }

  @Override
  public String getSortColumnKey() {
    return sortColumn;
  }

  @Override
  public boolean isSortOrderAscending() {
    return isSortOrderAscending;
  }

  @Override
  public void setSorting(String sortColumn, boolean isAscending) {
    // A null key is ignored, so this cannot clear sorting.
    if (sortColumn == null) {
      return;
    }

    // Keys are compared by reference; an equal string in a different instance still causes a
    // re-sort.
    if (sortColumn == this.sortColumn && isSortOrderAscending == isAscending) {
      return;
    }

    this.sortColumn = sortColumn;
    isSortOrderAscending = isAscending;
    elementComparator.setSortColumn(sortColumn);
    elementComparator.setSortOrderAscending(isAscending);

    // The repaint refreshes the rows and the header's sort marker.
    doSort();

    repaint();
  }


  /**
   * Re-sorts the model and reselects the previously selected objects by identity, since sorting
   * keeps the same instances.
   */
  public void doSort() {
    if(sortColumn == null) {
      return;
    }
    Object[] selectedObjects = getSelectedElements();

    // Stops the model's sortingChanged callback from clearing sortColumn during this sort.
    modelAdapter.handleSortingChanges = false;
    try {
      model.sort(rowComparator);
    }
    finally {
      modelAdapter.handleSortingChanges = true;
    }
    // No adjusting flag is set here, so each addRowSelectionInterval fires its own selection
    // event.
    clearSelection();
    for(int i=0; i<model.getSize(); i++) {
      Object element = model.getElement(i);
      for(int j=0; j<selectedObjects.length; j++) {
        if(element == selectedObjects[j]) {
          addRowSelectionInterval(i, i);
          break;
        }
      }
    }
  }

  private class ETableMouseListener extends MouseAdapter {

    @Override
    public void mouseClicked(MouseEvent e) {
      // Only a left-button click with a click count of exactly 2 triggers; triple clicks are
      // ignored.
      if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2 && itemActionHandler != null) {
        int index = rowAtPoint(e.getPoint());
        if (index < 0) {
          return;
        }
        Object element = model.getElement(index);

        itemActionHandler.handleDoubleClick(element, index);
      }
    }

    @Override
    public void mousePressed(MouseEvent e) {
      // A single left press below the last row clears the selection.
      if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 1 && rowAtPoint(e.getPoint()) < 0) {
        getSelectionModel().clearSelection();
      }
      // Checked on press and on release, because isPopupTrigger is true on press on some platforms
      // and on release on others.
      handleContextMenu(e);
    }


    @Override
    public void mouseReleased(MouseEvent e) {
      handleContextMenu(e);
    }


    private void handleContextMenu(MouseEvent e) {
      // A menu needs handler2, or both a menu and the first handler; a popup over an empty area
      // shows nothing.
      if (e.isPopupTrigger() && ((contextMenu != null && contextMenuHandler != null) || contextMenuHandler2 != null)) {
        int rowAtPoint = rowAtPoint(e.getPoint());
        if (rowAtPoint < 0) {
          return;
        }

        ListSelectionModel selectionModel = getSelectionModel();
        // A row that is already selected keeps the whole selection, so a multi-row selection
        // survives a right click.
        if (!selectionModel.isSelectedIndex(rowAtPoint)) {
          selectionModel.setValueIsAdjusting(true);
          selectionModel.clearSelection();
          selectionModel.addSelectionInterval(rowAtPoint, rowAtPoint);
          selectionModel.setValueIsAdjusting(false);
        }

        if (contextMenuHandler2 != null) {
          contextMenuHandler2.showContextMenu(e);
          return;
        }

        // The handler fills the menu; it is shown only if the handler left at least one item in
        // it.
        contextMenuHandler.handleContextMenuWillOpen(contextMenu, e);

        if (contextMenu.getComponentCount() > 0) {
          UIUtilities.showPopupMenu(contextMenu, ETable.this, e.getX(), e.getY());
        }
      }
    }
  }

  final public int getCellRowHeight() {
    return cellRowHeight;
  }

  final public void setCellRowHeight(int cellRowHeight) {
    this.cellRowHeight = cellRowHeight;

    // For example, cellRowCount 3, one hidden id and height 18 give 2×18=36 px; the max keeps at
    // least one cell row.
    int cellRows = Math.max(cellRowCount - invisibleCellRowIDs.size(), 1);

    setRowHeight(cellRows*cellRowHeight);
  }

  /**
   * Rectangle of row (over multiple rows if cellRows > 1).
   */
  final public Rectangle getRowBounds(int row) {
    // The column 0 cell rectangle, widened to the full table width.
    Rectangle cellRect = getCellRect(row, 0, true);

    cellRect.width = getWidth();

    return cellRect;
  }

  public void setCellRowVisible(String id, boolean visible) {
    if (visible) {
      // Duplicate hides are absorbed by the Set, but any hidden id counts, whether or not it names
      // a real cell row.
      invisibleCellRowIDs.remove(id);
    }
    else {
      invisibleCellRowIDs.add(id);
    }

    int cellRows = Math.max(cellRowCount - invisibleCellRowIDs.size(), 1);

    setRowHeight(cellRows*cellRowHeight);

    repaint();
  }

  public boolean isCellRowVisible(String id) {
    return !invisibleCellRowIDs.contains(id);
  }

  public void fitColumnWidths(int padding) {
    final int nColumns = getColumnCount();
    // The header width counts only when headerRowCount is 1, which is also the fallback value.
    final boolean includeHeader = getTableDef().headerRowCount.getValue(1)==1;
    for(int i=0; i<nColumns; i++) {
      // View column i is paired with tableDef column i; the minimum width falls back to 10 and -1
      // is passed as the maximum.
      ColumnDef columnDef = tableDef.getColumns().get(i);
      JTableUtils.fitColumnWidth(this, i,
          padding,
          columnDef.minWidth.getPx(getFont(), 10),
          -1,
          includeHeader);
    }
  }

  @Override
  public void paint(Graphics g) {
    // Hints are set before super.paint, and the cue marker is drawn on top afterwards.
    DesktopRenderingHints.setHints(g);
    super.paint(g);

    if (cueMarker != null) {
      cueMarker.paint(g);
    }
  }

  public void setElements(List<?> elements, boolean keepState) {
    // Turns off the adapter's own restore during replacement; the finally block turns it back on,
    // even after the early return.
    modelAdapter.disableRestoreSelectionAndSorting = true;

    try {
      if (!keepState) {
        // Without keepState, the selection, sort and value cache are not restored.
        model.setElements(elements);
        return;
      }

      // The cache must be remapped after the model is replaced, because findElement looks up
      // matches in the model that is current at that moment.
      Object[] selectedObjects = getSelectedElements();
      ListSelectionModel selectionModel = getSelectionModel();
      model.setElements(elements);
      updateElementValueCache();
      selectionModel.setValueIsAdjusting(true);

      try {
        clearSelection();
        for (int i = 0; i < model.getSize(); i++) {
          Object element = model.getElement(i);
          for (int j = 0; j < selectedObjects.length; j++) {
            if (MiscUtil.isSameElement(element, selectedObjects[j])) {
              selectionModel.setValueIsAdjusting(true);
              addRowSelectionInterval(i, i);
              break;
            }
          }
        }
      } finally {
        selectionModel.setValueIsAdjusting(false);
      }

      // The sort runs after reselection, and doSort keeps those selected rows by identity.
      doSort();
    }
    finally {
      modelAdapter.disableRestoreSelectionAndSorting = false;
    }
  }

  public List<ColumnDef> getColumns() {
    return tableDef.getColumns();
  }

  public void setDragItemContainer(DragItemContainer dragItemContainer) {
    setDragEnabled(true);
    // The dummy transfer handler enables Swing dragging, while the gestures and drops go through
    // DnDUtil and the container.
    setTransferHandler(new DummyJTableTransferHandler());

    DnDUtil.createDragGestureRecognizer(dragItemContainer);
    DnDUtil.setDropContainer(dragItemContainer.getComponent(), dragItemContainer);
  }

  /**
   * Shows this table's menu for an event from another component c, using only the first handler.
   * Precondition: setContextMenuHandler was given a non-null handler.
   */
  public void showContextMenu(Component c, MouseEvent e) {
    if (contextMenu == null) {
      return;
    }

    Component source = null;
    if (e.getSource() instanceof Component) {
      source = (Component)e.getSource();
    }

    // The handler sees coordinates converted into table space, while the popup is placed at the
    // original coordinates in c.
    MouseEvent mouseEvent = new MouseEvent(source,
        e.getID(),
        e.getWhen(),
        e.getModifiers(),

        SwingUtilities.convertPoint(c, e.getX(), e.getY(), this).x,
        SwingUtilities.convertPoint(c, e.getX(), e.getY(), this).y,

        e.getClickCount(),
        e.isPopupTrigger(),
        e.getButton());

    contextMenuHandler.handleContextMenuWillOpen(contextMenu, mouseEvent);

    if (contextMenu.getComponentCount() > 0) {
      UIUtilities.showPopupMenu(contextMenu, c, e.getX(), e.getY());
    }
  }

  /**
   * Entries for an element disappear once nothing else strongly references that element.
   */
  public void putValue(Object key, Object element, Object value) {
    if (elementValueCache == null) {
      elementValueCache = new WeakHashMap<Object, Map<Object, Object>>();
    }

    Map<Object, Object> map = elementValueCache.get(key);
    if (map == null) {
      map = new WeakHashMap<Object, Object>();
      elementValueCache.put(key, map);
    }
    map.put(element, value);
  }

  public Object getValue(Object key, Object element) {
    if (elementValueCache == null) {
      return null;
    }

    Map<Object, Object> map = elementValueCache.get(key);
    if (map == null)
      return null;

    return map.get(element);
  }

  /**
   * Runs after element replacement, to move cached values from old element objects to their
   * replacements.
   */
  private void updateElementValueCache() {
    if (elementValueCache == null)
      return;

    for (Map.Entry<Object, Map<Object, Object>> entry : elementValueCache.entrySet()) {
      updateElementValueCache(entry.getValue());
    }
  }

  private void updateElementValueCache(Map<Object, Object> map) {
    // iterate over a copy since the map is modified in the loop
    for (Map.Entry<Object, Object> entry : new HashMap<Object, Object>(map).entrySet()) {
      Object origElement = entry.getKey();
      map.remove(origElement);

      Object newElement = findElement(origElement);
      if (newElement != null) {
        map.put(newElement, entry.getValue());
      }
    }
  }

  /**
   * Linear scan returning the first match, by equals or by the new element's isSameElement; the
   * cost grows with cache size times row count.
   */
  private Object findElement(Object element) {
    for (int i = 0; i < model.getSize(); i++) {
      Object newElement = model.getElement(i);
      if (element.equals(newElement)) {
        return newElement;
      }
      if (newElement instanceof IdentifiableElement && ((IdentifiableElement)newElement).isSameElement(element)) {
        return newElement;
      }
    }
    return null;
  }

  public void setCueMarker(CueMarker cueMarker) {
    this.cueMarker = cueMarker;

    // The RestoreManager gets the new marker's bounds, or null when the marker is cleared.
    Rectangle bounds = cueMarker == null ? null : cueMarker.getBounds();
    restoreManager.restore(bounds);
  }

  public void setDropEnabled(boolean dropEnabled) {
    this.dropEnabled = dropEnabled;
  }

  public boolean getDropEnabled() {
    return this.dropEnabled;
  }

  @Override
  public String getSecondarySortColumnKey() {
    return null;
  }

  @Override
  public boolean isSecondarySortOrderAscending() {
    return false;
  }

  public void installKeyboardDeleteAction(final ActionListener listener) {
    Action deleteAction = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        listener.actionPerformed(e);
      }
    };

    // On Mac, Backspace and Cmd-Backspace are bound; Delete and Shift-Delete are bound everywhere,
    // all under the "delete" action key.
    if(AppEnvironment.isMacintosh()) {
      UIUtilities.setupComponentKeybordAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "delete", deleteAction);
      UIUtilities.setupComponentKeybordAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, InputEvent.META_MASK), "delete", deleteAction);
    }

    UIUtilities.setupComponentKeybordAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete", deleteAction);
    UIUtilities.setupComponentKeybordAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_MASK), "delete", deleteAction);
  }

  /**
   * Set <code>trackViewportHeight</code> to FILL_VIEWPORT if you want the ETable to behave more like a
   * JTable, i.e. it will fill the viewport and the area below the rows will also be clickable. This
   * means that the vertical scrollbar may not appear on the right side like it usually does. It is located
   * on the right side of the table header though.
   *
   * @param trackViewportHeight can't be <code>null</code>
   * @see javax.swing.Scrollable#getScrollableTracksViewportHeight
   */
  public void setTrackViewportHeight(ScrollableComponent.TrackViewportSize trackViewportHeight) {
    if (trackViewportHeight == null) {
      throw new IllegalArgumentException("trackViewportHeight must not be null");
    }
    this.trackViewportHeight = trackViewportHeight;
  }

  @Override
  public boolean getScrollableTracksViewportHeight() {
    // With FILL_VIEWPORT the table stretches only while its rows are shorter than the viewport, so
    // the empty area stays clickable; taller content scrolls normally.
    switch (trackViewportHeight) {
      case NO:
        return false;
      case YES:
        return true;
      case FILL_VIEWPORT:
        if (getParent() instanceof JViewport) {
          return getPreferredSize().height < ((JViewport)getParent()).getHeight();
        }
        return false;
    }
    return false;
  }

  /**
   * Returns the column index for the given column key, or -1 if there is no such column.
   */
  public int getColumnIndex(String key) {
    // Returns the first match in tableDef order, which is a model column index; key must not be
    // null.
    int idx = -1;
    for (int i = 0; i < tableDef.getColumns().size(); i++) {
      if (key.equals(tableDef.getColumns().get(i).key.getValue())) {
        idx = i;
        break;
      }
    }

    if (idx < 0) {
      return -1;
    }

    return idx;
  }
}
