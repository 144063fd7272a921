/*
 * A tree-table model whose columns are described by a TableDef while TreeNode objects supply the
 * tree structure. Every column's value is the node itself, and column names are just the index
 * strings. The column flagged isTree reports TreeTableModel.class as its class and all other
 * columns report TreeNode.class. setChildren replaces a node's children and fires structure-change
 * events so views refresh.
 */
package com.evtator.client.uisupport.etreetable;

import com.evtator.client.support.misc.DefaultTreeNode;
import com.evtator.client.support.misc.MutableTreeNode;
import com.evtator.client.support.misc.TreeNode;
import com.evtator.client.uisupport.etable.ETableUtil;
import com.evtator.client.uisupport.treetable.AbstractTreeTableModel;
import com.evtator.client.uisupport.treetable.TreeTableModel;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.TableDef;

/**
 * A TreeTableModel implementation. Uses a TableDef as DialogDef to create the table.
 */
public class ETreeTableModel<T> extends AbstractTreeTableModel {

    private TableDef tableDef;

    public ETreeTableModel(TableDef tableDef) {
        // Starts with an empty root whose user object is null.
        this(new DefaultTreeNode<T>(null), tableDef);
    }

    public ETreeTableModel(TreeNode<T> rootNode, TableDef tableDef) {
        super(rootNode);
        this.tableDef = tableDef;
    }

    public TableDef getTableDef() {
        return tableDef;
    }

    @Override
    public int getItemDefCount() {
        return tableDef.getColumns().size();
    }

    /**
     * For example, column 2 is named "2".
     */
    public String getColumnName(int column) {
        return "" + column;
    }

    /**
     * Returns the whole node regardless of column.
     */
    public Object getValueAt(Object currentNode, int column) {
        return currentNode;
    }

    public TreeNode<T> getChild(Object parent, int index) {
        return cast(parent).getChild(index);
    }

    public int getChildCount(Object parent) {
        return cast(parent).getChildCount();
    }

    /**
     * Replaces the root without firing any event.
     */
    public void setRoot(TreeNode<T> node) {
        root = node;
    }

    public TreeNode<T> getRoot() {
        return cast(root);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        // The column index must be within the TableDef's column list.
        if (tableDef.getColumns().get(column).isTree.getValue()) return TreeTableModel.class;
        return TreeNode.class;
    }

    /**
     * One structure event is fired for the parent. When the parent is the root, one more event is
     * fired for each new child, so children is iterated twice and must be re-iterable.
     */
    public void setChildren(MutableTreeNode<T> parent, Iterable<? extends MutableTreeNode<T>> children) {
        parent.setChildren(children);
        fireTreeStructureChanged(this, parent.getPath(), null, null);

        if (parent.getParent() == null) { // is root node
            for (MutableTreeNode<T> child : children) {
                fireTreeStructureChanged(this, child.getPath(), null, null);
            }
        }
    }

    public void nodeChanged(TreeNode<T> node) {
        fireTreeNodesChanged(this, node.getPath(), null, null);
    }

    /**
     * Unchecked cast; a node of another type fails only when it is first used as a TreeNode.
     */
    public TreeNode<T> cast(Object node) {
        return (TreeNode<T>)node;
    }

    @Override
    public boolean isCellEditable(Object node, int column) {
        return ETableUtil.isEditableColumn(tableDef.getColumns().get(column));
    }

    @Override
    public boolean isLeaf(Object node) {
        return cast(node).isLeaf();
    }

    /**
     * Empty here; the model itself loads no children.
     */
    public void queryChildren(TreeNode<T> node, boolean partialCollection, boolean expanding) {
    }
}
