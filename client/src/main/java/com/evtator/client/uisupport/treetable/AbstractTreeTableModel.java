package com.evtator.client.uisupport.treetable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * Base class of a TreeTableModel: holds the root and the listeners and fires the events.
 * Subclasses give the children, the columns and the values.
 */
public abstract class AbstractTreeTableModel implements TreeTableModel {

    protected Object root;

    protected final EventListenerList listenerList = new EventListenerList();

    private final List<ColumnsChangeListener> columnsChangeListeners = new CopyOnWriteArrayList<ColumnsChangeListener>();

    public AbstractTreeTableModel(Object root) {
        this.root = root;
    }

    public Object getRoot() {
        return root;
    }

    public boolean isLeaf(Object node) {
        return getChildCount(node) == 0;
    }

    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    public int getIndexOfChild(Object parent, Object child) {
        for (int i = 0; i < getChildCount(parent); i++) {
            if (getChild(parent, i).equals(child)) {
                return i;
            }
        }
        return -1;
    }

    public Class<?> getColumnClass(int column) {
        return Object.class;
    }

    /** Cells are not edited by default; the tree column handles its clicks in the JTreeTable. */
    public boolean isCellEditable(Object node, int column) {
        return false;
    }

    public void setValueAt(Object aValue, Object node, int column) {
    }

    public void addTreeModelListener(TreeModelListener l) {
        listenerList.add(TreeModelListener.class, l);
    }

    public void removeTreeModelListener(TreeModelListener l) {
        listenerList.remove(TreeModelListener.class, l);
    }

    public void addColumnsChangeListener(ColumnsChangeListener l) {
        columnsChangeListeners.add(l);
    }

    public void removeColumnsChangeListener(ColumnsChangeListener l) {
        columnsChangeListeners.remove(l);
    }

    /** Tells the ColumnsChangeListeners that the column names or classes changed. */
    public void fireColumnsChanged() {
        for (ColumnsChangeListener l : columnsChangeListeners) {
            l.columnsChanged();
        }
    }

    protected void fireTreeNodesChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
        TreeModelEvent e = new TreeModelEvent(source, path, childIndices, children);
        for (TreeModelListener l : treeModelListeners()) {
            l.treeNodesChanged(e);
        }
    }

    protected void fireTreeStructureChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
        TreeModelEvent e = new TreeModelEvent(source, path, childIndices, children);
        for (TreeModelListener l : treeModelListeners()) {
            l.treeStructureChanged(e);
        }
    }

    /** The tree model listeners, last added first (as the Swing models notify them). */
    private TreeModelListener[] treeModelListeners() {
        return listenerList.getListeners(TreeModelListener.class);
    }
}
