package com.evtator.client.uisupport.etreetable;

import com.evtator.client.support.applet.misc.IdentifiableElement;
import com.evtator.client.support.applet.util.Key;
import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.client.support.misc.MutableTreeNode;
import com.evtator.client.support.misc.TreeNode;
import com.evtator.client.support.util.DesktopRenderingHints;
import com.evtator.client.uisupport.dnd.CueMarker;
import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.client.uisupport.dnd.DragItemContainer;
import com.evtator.client.uisupport.dnd.DummyJTableTransferHandler;
import com.evtator.client.uisupport.etable.CellStyler;
import com.evtator.client.uisupport.etable.DefaultEditorFactory;
import com.evtator.client.uisupport.etable.DefaultRendererFactory;
import com.evtator.client.uisupport.etable.ETableContextMenuHandler;
import com.evtator.client.uisupport.etable.ETableHeader;
import com.evtator.client.uisupport.etable.ETableUtil;
import com.evtator.client.uisupport.etable.EditorFactory;
import com.evtator.client.uisupport.etable.ElementComparator;
import com.evtator.client.uisupport.etable.ItemActionHandler;
import com.evtator.client.uisupport.etable.SortedTable;
import com.evtator.client.uisupport.treetable.JTreeTable;
import com.evtator.client.uisupport.util.RestoreManager;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.util.dialogdef.SortOrder;
import com.evtator.support.xml.AXml;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.JTableHeader;
import javax.swing.tree.TreePath;

/**
 * Tree table whose children are sorted by the current sort column and whose expanded and selected
 * states can survive a child replacement, matched by IdentifiableElement.
 */
@SuppressWarnings("serial")
public class ETreeTable<T> extends JTreeTable implements SortedTable {

    /**
     * DataFlavor for drag&drop of ETreeTable objects.<br>
     * Mime type is <b>application/x-java-jvm-local-objectref</b>.<br>
     * Human name is <b>ETreeTableObjects</b>.
     */
    public static final DataFlavor ETREETABLE_FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType, "ETreeTableObjects"); //$NON-NLS-1$

    private ColumnDataProvider dataProvider;
    private ETreeTableModel<T> model;
    private AXml preferenceElement;

    private String sortColumn;
    private boolean isSortOrderAscending;
    private NodeComparator nodeComparator;
    private ElementComparator elementComparator;

    private DefaultRendererFactory rendererFactory;

    private ItemActionHandler<T> itemActionHandler;
    private JPopupMenu contextMenu;
    private ETableContextMenuHandler contextMenuHandler;
    private Map<Object, Map<Object, Object>> elementValueCache;

    private CueMarker cueMarker;

    /** Restore manager for backup/restore of the cue marker rectangle. */
    private RestoreManager restoreManager;

    private boolean dropEnabled = true;

    /**
     * @param model model with the data
     * @param dataProvider column data provider implementation
     * @param preferenceElement preference element for column state
     */
    public ETreeTable(ETreeTableModel<T> model, ColumnDataProvider dataProvider, AXml preferenceElement) {
        super(model);

        this.model = model;
        this.dataProvider = dataProvider;
        this.preferenceElement = preferenceElement;
        init();

        // Only the first sort order of the table definition is applied at construction; any
        // further entries are ignored.
        if (model.getTableDef().getSorting().size() > 0) {
            SortOrder sortOrder = model.getTableDef().getSorting().get(0);
            setSorting(sortOrder.key, sortOrder.isAscending);
        }
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        // Stretches to the viewport only while the preferred width is smaller; otherwise the table
        // keeps its width and scrolls horizontally.
        return getPreferredSize().width < getParent().getWidth();
    }

    @SuppressWarnings("unchecked")
    public ETreeTableModel<T> getETreeTableModel() {
        return model;
    }

    /**
     * Set handler for item actions, e.g. double-click.<br>
     * You might consider using {@link ETableContextMenuHandler} / {@link #setContextMenuHandler(ETableContextMenuHandler)}.
     *
     * @param itemActionHandler item action handler
     */
    public void setItemActionHandler(ItemActionHandler<T> itemActionHandler) {
        this.itemActionHandler = itemActionHandler;
    }

    /**
     * Set context menu handler. Handler will be called in MouseListener before a context menu will be opened.<br>
     * Handler can add/remove items to the context menu.
     *
     * @param contextMenuHandler context menu handler
     */
    public void setContextMenuHandler(ETableContextMenuHandler contextMenuHandler) {
        this.contextMenuHandler = contextMenuHandler;
        if (contextMenuHandler != null) {
            contextMenu = new JPopupMenu();
        } else {
            contextMenu = null;
        }
    }

    private void init() {
        rendererFactory = new DefaultRendererFactory(dataProvider);
        rendererFactory.setTableModel(getModel());
        EditorFactory editorFactory = new DefaultEditorFactory(dataProvider);
        ETableUtil.setupColumns(this, model.getTableDef(), rendererFactory, editorFactory, preferenceElement);
        setCellSelectionEnabled(false);
        setColumnSelectionAllowed(false);
        setRowSelectionAllowed(true);

        JTableHeader header = new ETableHeader(this, model.getTableDef().getColumns(), this);
        setTableHeader(header);
        setRowHeight(model.getTableDef().rowHeight.getPx(this.getFont(), 20));

        elementComparator = new ElementComparator(dataProvider, model.getTableDef());
        nodeComparator = new NodeComparator();

        JTree tree = getTree();
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.putClientProperty("JTree.lineStyle", "None"); //$NON-NLS-1$ //$NON-NLS-2$

        addMouseListener(new MouseListenerImpl());

        getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                fireSelectionChanged();
            }
        });

        // Support for cue marker rectangle restore.
        restoreManager = new RestoreManager(this);

        tree.addTreeExpansionListener(new TreeExpansionListenerImpl());
    }

    /**
     * Invoke ItemActionHandler.handleSelectionChanged with the infos of the currently selected nodes.
     * Triggered by the ListSelectionListener of this table.
     */
    public void fireSelectionChanged() {
        if (itemActionHandler == null) {
            return;
        }
        List<TreeNode<T>> selectedElements = getSelectedElements();
        ArrayList<T> selectedItems = new ArrayList<T>(selectedElements.size());
        for (TreeNode<T> node : selectedElements) {
            if (node.getInfo() != null) {
                selectedItems.add(node.getInfo());
            }
        }
        itemActionHandler.handleSelectionChanged(selectedItems);
    }

    /**
     * Children are copied into a list and sorted before being handed to the model, so the model
     * never sees unsorted children while a sort column is set.
     */
    public void setChildren(MutableTreeNode<T> parent, Iterable<? extends MutableTreeNode<T>> children, boolean keepState) {

        List<MutableTreeNode<T>> childrenList = new ArrayList<MutableTreeNode<T>>();
        for (MutableTreeNode<T> c : children) {
            childrenList.add(c);
        }
        if (sortColumn != null) {
            Collections.sort(childrenList, nodeComparator);
        }
        children = childrenList;

        // Without keepState the old expansion, selection and value cache are discarded together
        // with the old children.
        if (keepState == false) {
            model.setChildren(parent, children);
            repaint();
            return;
        }

        // The state snapshot must run before model.setChildren, because it reads the old children
        // that the call replaces; the value cache is then remapped to the equivalent new children.
        NodeStateTree<T> nodeStateTree = getNodeStateTree(parent);
        model.setChildren(parent, children);
        updateElementValueCache(parent);

        TreePath parentPath = new TreePath(parent.getPath());
        boolean parentWasSelected = tree.getSelectionModel().isPathSelected(parentPath);
        // Selection is cleared and rebuilt from the snapshot; the parent is re-added afterwards
        // only if it was selected before.
        tree.getSelectionModel().clearSelection();
        restoreTreeState(nodeStateTree, children);
        if (parentWasSelected) {
            tree.getSelectionModel().addSelectionPath(parentPath);
        }

        repaint();
    }

    /**
     * Expansion is restored first; selecting a path inside a collapsed branch would not show the
     * row.
     */
    private void restoreTreeState(NodeStateTree<T> parentStateTree, Iterable<? extends TreeNode<T>> children) {
        restoreExpandedStates(parentStateTree, children);
        restoreSelectionStates(parentStateTree, children);
    }

    private void restoreSelectionStates(NodeStateTree<T> parentStateTree, Iterable<? extends TreeNode<T>> children) {

        for (TreeNode<T> newChild : children) {

            T newChildInfo = newChild.getInfo();
            // Only children whose info is an IdentifiableElement can be matched to their old
            // state; others come back collapsed and unselected.
            if (!(newChildInfo instanceof IdentifiableElement)) {
                continue;
            }

            IdentifiableElement newChildIdentifiableElement = (IdentifiableElement) newChildInfo;
            for (NodeStateTree<T> childState : parentStateTree.children) {

                T oldChildInfo = childState.info;
                // The first old state that isSameElement accepts wins; recursion then continues
                // only inside that matched pair.
                if (newChildIdentifiableElement.isSameElement(oldChildInfo)) {
                    TreePath treePath = new TreePath(newChild.getPath());
                    if (childState.isSelected) {
                        tree.getSelectionModel().addSelectionPath(treePath);
                    }
                    restoreSelectionStates(childState, newChild.getChildren());
                    break;
                }
            }
        }
    }

    private void restoreExpandedStates(NodeStateTree<T> parentStateTree, Iterable<? extends TreeNode<T>> children) {

        for (TreeNode<T> newChild : children) {

            T newChildInfo = newChild.getInfo();
            if (!(newChildInfo instanceof IdentifiableElement)) {
                continue;
            }

            IdentifiableElement newChildIdentifiableElement = (IdentifiableElement) newChildInfo;
            for (NodeStateTree<T> childState : parentStateTree.children) {

                T oldChildInfo = childState.info;
                if (newChildIdentifiableElement.isSameElement(oldChildInfo)) {
                    TreePath treePath = new TreePath(newChild.getPath());
                    if (childState.isExpanded) {
                        tree.expandPath(treePath);
                    }
                    restoreExpandedStates(childState, newChild.getChildren());
                    break;
                }
            }
        }
    }

    /**
     * Recursively snapshots the selected and expanded flags of the node and all its loaded
     * children.
     */
    private NodeStateTree<T> getNodeStateTree(TreeNode<T> node) {

        T info = node.getInfo();
        TreePath treePath = new TreePath(node.getPath());

        boolean isSelected = tree.getSelectionModel().isPathSelected(treePath);
        boolean isExpanded = tree.isExpanded(treePath);

        List<NodeStateTree<T>> children = new ArrayList<NodeStateTree<T>>();
        for (int i = 0; i < node.getChildCount(); i++) {
            children.add(getNodeStateTree(node.getChild(i)));
        }
        return new NodeStateTree<T>(info, isSelected, isExpanded, children);
    }

    private static class NodeStateTree<T> {
        T info;
        boolean isSelected;
        boolean isExpanded;
        List<NodeStateTree<T>> children;

        public NodeStateTree(T info, boolean isSelected, boolean isExpanded, List<NodeStateTree<T>> children) {
            this.info = info;
            this.isSelected = isSelected;
            this.isExpanded = isExpanded;
            this.children = children;
        }
    }

    private class MouseListenerImpl extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent evt) {
            if ((evt.getButton() == MouseEvent.BUTTON1) && (evt.getClickCount() == 2)) {
                if (itemActionHandler != null) {
                    TreePath treePath = tree.getPathForLocation(evt.getPoint().x, evt.getPoint().y);
                    if (treePath == null) {
                        return;
                    }
                    int index = tree.getRowForPath(treePath);
                    TreeNode<T> node = castNode(treePath.getLastPathComponent());
                    itemActionHandler.handleDoubleClick(node.getInfo(), index);
                }
            }
        }

        @Override
        public void mousePressed(MouseEvent evt) {
            handleContextMenu(evt);
        }

        @Override
        public void mouseReleased(MouseEvent evt) {
            handleContextMenu(evt);
        }

        private void handleContextMenu(MouseEvent evt) {
            // Runs on both press and release because the platform decides which one counts as the
            // popup trigger.
            if ((!UIUtilities.isPopupEvent(evt)) || (contextMenu == null) || (contextMenuHandler == null)) {
                return;
            }
            int rowAtPoint = rowAtPoint(evt.getPoint());
            if (rowAtPoint < 0) {
                return;
            }
            ListSelectionModel selectionModel = getSelectionModel();
            // Right-clicking an unselected row selects only that row; an existing multi-selection
            // under the cursor is kept.
            if (!selectionModel.isSelectedIndex(rowAtPoint)) {
                // Setting valueIsAdjusting is meant to keep listeners from reacting to the
                // intermediate selection.
                selectionModel.setValueIsAdjusting(true); // do not fire
                selectionModel.clearSelection();
                selectionModel.addSelectionInterval(rowAtPoint, rowAtPoint);
            }

            contextMenuHandler.handleContextMenuWillOpen(contextMenu, evt);
            // The handler may leave the menu empty, in which case nothing is shown.
            if (contextMenu.getComponentCount() > 0) {
                UIUtilities.showPopupMenu(contextMenu, ETreeTable.this, evt.getX(), evt.getY());
            }
        }

    }

    /**
     * Show the context menu, for example when pressing the context menu key. If menu is not set for this table returns immediately.<br>
     * c is the component from which the menu should be opened (also for the owner), e is the MouseEvent used for determining the location.
     *
     * @param c the component (also for owner ref)
     * @param e the MouseEvent (only used for location)
     */
    public void showContextMenu(Component c, MouseEvent e) {
        // Only the menu is checked; contextMenuHandler is non-null whenever contextMenu is set
        // through setContextMenuHandler.
        if (contextMenu == null) {
            return;
        }
        MouseEvent e2 = SwingUtilities.convertMouseEvent(c, e, this);
        contextMenuHandler.handleContextMenuWillOpen(contextMenu, e2);
        if (contextMenu.getComponentCount() > 0) {
            // The popup uses the original event coordinates relative to c, while the handler sees
            // the event converted to this table.
            UIUtilities.showPopupMenu(contextMenu, c, e.getX(), e.getY());
        }
    }

    @SuppressWarnings("unchecked")
    public TreeNode<T> castNode(Object node) {
        return (TreeNode<T>) node;
    }

    @SuppressWarnings("unchecked")
    public TreeNode<T> getNodeForPath(TreePath path) {
        if ((path == null) || (path.getPathCount() == 0)) {
            return null;
        }
        return castNode(path.getLastPathComponent());
    }

    /**
     * @param key value group key
     * @param element element in the value group
     * @param value value for key and element
     */
    public void putValue(Object key, Object element, Object value) {
        // Two-level weak map: group key, then element, to value. Entries vanish once their key or
        // element is no longer referenced elsewhere.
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

    /**
     * @param key value group key
     * @param element element for value
     * @return value for key and element, null if no value has been set
     */
    public Object getValue(Object key, Object element) {
        if (elementValueCache == null) {
            return null;
        }
        Map<Object, Object> map = elementValueCache.get(key);
        if (map == null) {
            return null;
        }
        return map.get(element);
    }

    /**
     * Update the element value cache, set new objects for value cache if an equivalent object has been found in the tree. Updates the
     * value cache recursively for all value groups.
     *
     * @param parent parent node defining the start of the tree which will be used to search for equivalent objects
     */
    private void updateElementValueCache(TreeNode<T> parent) {
        // Remaps every group's entries to equivalent elements found anywhere below parent
        // (findElement searches the whole subtree).
        if (elementValueCache == null) {
            return;
        }
        for (Map.Entry<Object, Map<Object, Object>> entry : elementValueCache.entrySet()) {
            updateElementValueCache(parent, entry.getValue());
        }
    }

    /**
     * @param parent parent node defining the start of the tree which will be used to search for equivalent objects
     * @param map value map which will be updated with new objects if they are equivalent to the old ones in the value cache
     */
    private void updateElementValueCache(TreeNode<T> parent, Map<Object, Object> map) {
        // Iterate over a copy, the map is modified inside the loop
        for (Map.Entry<Object, Object> entry : new ArrayList<Map.Entry<Object, Object>>(map.entrySet())) {
            Object origElement = entry.getKey();
            // Each entry is removed first; it is re-added only under an equivalent element found
            // in the new tree, so values of vanished elements are dropped.
            map.remove(origElement);
            Object newElement = findElement(parent, origElement);
            if (newElement == null) {
                continue;
            }
            map.put(newElement, entry.getValue());
        }
    }

    /**
     * @param node search start node
     * @param element old element which we try to find in the tree as an equivalent element
     * @return equivalent element in the tree (the first newly build element as seen in pre-order search of the tree) or null if the element
     *         could not be found in the tree (is no longer in the tree)
     */
    private Object findElement(TreeNode<T> node, Object element) {
        Object newElement = node.getInfo();
        // Assumes every visited node has non-null info; a node without info throws here.
        if (newElement.equals(element)) {
            return newElement;
        }
        // Falls back to isSameElement so a rebuilt object representing the same element inherits
        // the cached value.
        if ((newElement instanceof IdentifiableElement) && ((IdentifiableElement) newElement).isSameElement(element)) {
            return newElement;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            Object childElement = findElement(node.getChild(i), element);
            if (childElement != null) {
                return childElement;
            }
        }
        return null;
    }

    /**
     * Set drag item container. This method includes the setting of the DragGestureListener and the DropTargetListener.
     *
     * @param itemContainer drag item container
     */
    public void setDragItemContainer(DragItemContainer itemContainer) {
        // We need to set this to get drag actions at all
        setDragEnabled(true);
        // JTable and ETable have their own DragGestureListener implementation which starts just a move of the elements, we have to reset
        // it here.
        setTransferHandler(new DummyJTableTransferHandler());
        // Now set our own drag handler with the drag item container.
        DnDUtil.createDragGestureRecognizer(itemContainer);
        DnDUtil.setDropContainer(itemContainer.getComponent(), itemContainer);
    }

    /**
     * Get the currently selected elements.
     *
     * @return selected elements
     */
    @SuppressWarnings("unchecked")
    public List<TreeNode<T>> getSelectedElements() {
        int[] selectedRows = getSelectedRows();
        List<TreeNode<T>> selectedObjects = new ArrayList<TreeNode<T>>();
        for (int i = 0; i < selectedRows.length; i++) {
            // Assumes every selected table row has a tree path; row indices map one to one to tree
            // rows.
            selectedObjects.add(castNode(tree.getPathForRow(selectedRows[i]).getLastPathComponent()));
        }
        return selectedObjects;
    }

    /**
     * Get TreeNode at point.
     *
     * @param x x-coordinate
     * @param y y-coordinate
     * @return TreeNode or <code>null</code>
     */
    public Object getItemAt(int x, int y) {
        // The row check excludes points below the last row before the tree lookup.
        int row = rowAtPoint(new Point(x, y));
        if (row < 0) {
            return null;
        }
        TreePath path = tree.getPathForLocation(x, y);
        if (path == null) {
            return null;
        }
        return castNode(path.getLastPathComponent());
    }

    /**
     * Convenience method to get row index for a tree path. {@link JTree#getRowForPath(TreePath)}
     *
     * @param path tree path
     * @return row index for path
     */
    public int getRowForPath(TreePath path) {
        return tree.getRowForPath(path);
    }

    /**
     * Get bounding rectangle for row, width of the first cell's rectangle changed to table's width.
     *
     * @param rowIndex row index
     * @return bounding rectangle
     */
    public final Rectangle getRowBounds(int rowIndex) {
        Rectangle r = getCellRect(rowIndex, 0, true);
        // Width covers the whole table, e.g. for a drop cue across all columns.
        r.width = getWidth();
        return r;
    }

    /**
     * Get the node displayed in the given row.
     *
     * @param row row index
     * @return node or <code>null</code> if there is no node for the row
     */
    public TreeNode<T> getNodeAtRow(int row) {
        TreePath path = tree.getPathForRow(row);
        if (path == null) {
            return null;
        }
        return castNode(path.getLastPathComponent());
    }

    /**
     * Set cue marker. Used in e.g. drag n drop drop operation to display current drop target.
     *
     * @param cueMarker cue marker
     */
    public void setCueMarker(CueMarker cueMarker) {
        this.cueMarker = cueMarker;
        Rectangle bounds = cueMarker == null ? null : cueMarker.getBounds();
        // Repaints the area of the previous and new cue marker through the restore manager; a null
        // marker clears it.
        restoreManager.restore(bounds);
    }

    /**
     * @param dropEnabled the dropEnabled to set
     */
    public void setDropEnabled(boolean dropEnabled) {
        this.dropEnabled = dropEnabled;
    }

    /**
     * @return the dropEnabled
     */
    public boolean getDropEnabled() {
        return dropEnabled;
    }

    @Override
    public void paint(Graphics g) {
        DesktopRenderingHints.setHints(g);
        // The cue marker is painted after the table so it lies on top of the cells.
        super.paint(g);
        if (cueMarker != null) {
            cueMarker.paint(g);
        }
    }

    /**
     * Check if the given node is expanded.
     *
     * @param node node to check
     * @return <code>true</code> if node is expanded
     */
    public boolean isExpaned(TreeNode<T> node) {
        return tree.isExpanded(new TreePath(node.getPath()));
    }

    /**
     * Fires the selection change, invoked later after expanding or collapsing a node.
     */
    private final Runnable fireSelectionChangedRunnable = new Runnable() {
        public void run() {
            fireSelectionChanged();
        }
    };

    private static Key<Boolean> IS_EXPANDED_KEY = Key.create("is-expanded"); //$NON-NLS-1$

    private class TreeExpansionListenerImpl implements TreeExpansionListener {

        public void treeExpanded(TreeExpansionEvent evt) {
            TreeNode<T> node = model.cast((evt.getPath().getLastPathComponent()));
            // Children are queried only on the first expansion; the flag stays set after a later
            // collapse is reset to false, so re-expanding queries again.
            if (node.getPropertySet().getBoolean(IS_EXPANDED_KEY) == false) {
                node.getPropertySet().put(IS_EXPANDED_KEY, Boolean.TRUE);
                getTree().getSelectionModel().setSelectionPath(evt.getPath());
                // Holding Alt while expanding queries the whole subtree instead of one level.
                boolean recursive = (expandEventModifiers & InputEvent.ALT_MASK) != 0;
                model.queryChildren(node, recursive, false);
            }
            // Deferred so the selection handler runs after the expansion and any selection change
            // have been processed.
            SwingUtilities.invokeLater(fireSelectionChangedRunnable);
        }

        public void treeCollapsed(TreeExpansionEvent evt) {
            TreeNode<T> node = model.cast((evt.getPath().getLastPathComponent()));
            node.getPropertySet().put(IS_EXPANDED_KEY, Boolean.FALSE);
            SwingUtilities.invokeLater(fireSelectionChangedRunnable);
        }
    }

    /**
     * Set the cell styler used by the renderer factory.
     *
     * @param cellStyler cell styler
     */
    public void setCellStyler(CellStyler cellStyler) {
        rendererFactory.setCellStyler(cellStyler);
    }

    /**
     * @see com.evtator.client.uisupport.etable.SortedTable#getSecondarySortColumnKey()
     */
    public String getSecondarySortColumnKey() {
        return null;
    }

    /**
     * @see com.evtator.client.uisupport.etable.SortedTable#getSortColumnKey()
     */
    public String getSortColumnKey() {
        return sortColumn;
    }

    /**
     * @see com.evtator.client.uisupport.etable.SortedTable#isSecondarySortOrderAscending()
     */
    public boolean isSecondarySortOrderAscending() {
        return false;
    }

    /**
     * @see com.evtator.client.uisupport.etable.SortedTable#isSortOrderAscending()
     */
    public boolean isSortOrderAscending() {
        return isSortOrderAscending;
    }

    /**
     * @see com.evtator.client.uisupport.etable.SortedTable#isSortable()
     */
    public boolean isSortable() {
        return true;
    }

    /**
     * @see com.evtator.client.uisupport.etable.SortedTable#setSorting(String, boolean)
     */
    public void setSorting(String sortColumn, boolean isAscending) {
        this.sortColumn = sortColumn;
        this.isSortOrderAscending = isAscending;
        // A null column turns sorting off without touching the current order of the nodes.
        if (sortColumn == null) {
            // sorting is off
            return;
        }
        // Guarded because the constructor's init creates the comparator; both are set before the
        // first sort.
        if (elementComparator != null) {
            elementComparator.setSortColumn(sortColumn);
            elementComparator.setSortOrderAscending(isAscending);
        }
        doSort();
    }

    public void doSort() {
        if (sortColumn == null) {
            return;
        }
        doSortInternal((MutableTreeNode<T>) model.getRoot());
    }

    private void doSortInternal(MutableTreeNode<T> root) {
        ArrayList<MutableTreeNode<T>> childrenArray = new ArrayList<MutableTreeNode<T>>();
        for (MutableTreeNode<T> child : root.getChildren()) {
            childrenArray.add(child);
        }

        // keepState is false here, so sorting drops the snapshot logic and the model simply
        // receives the sorted list; recursion then sorts every level.
        setChildren(root, childrenArray, false);

        for (MutableTreeNode<T> child : root.getChildren()) {
            doSortInternal(child);
        }
    }

    /**
     * Compare ETree nodes.
     */
    private class NodeComparator implements Comparator<TreeNode<T>> {

        public int compare(TreeNode<T> o1, TreeNode<T> o2) {
            // With no sort column every pair compares equal, which leaves the stable sort order
            // unchanged.
            if (sortColumn == null) {
                return 0;
            }
            return elementComparator.compare(o1, o2);
        }
    }

}
