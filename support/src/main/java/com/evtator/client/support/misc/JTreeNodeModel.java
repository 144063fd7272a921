package com.evtator.client.support.misc;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * A Swing tree model showing a {@link TreeNode} tree as it is; the tree is not changed through the
 * model, so it fires no events.
 */
public class JTreeNodeModel implements javax.swing.tree.TreeModel {
    private final TreeNode<?> root;

    public JTreeNodeModel(TreeNode<?> root) {
        this.root = root;
    }

    @Override
    public Object getRoot() {
        return root;
    }

    @Override
    public Object getChild(Object parent, int index) {
        return ((TreeNode<?>) parent).getChild(index);
    }

    @Override
    public int getChildCount(Object parent) {
        return ((TreeNode<?>) parent).getChildCount();
    }

    @Override
    public boolean isLeaf(Object node) {
        return ((TreeNode<?>) node).isLeaf();
    }

    /**
     * Ignored: the tree is never changed through this model.
     */
    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public int getIndexOfChild(Object parent, Object child) {
        // Returns -1 for null, as the TreeModel contract asks.
        return parent == null || child == null ? -1 : ((TreeNode) parent).getIndex((TreeNode) child);
    }

    /**
     * Listeners are not kept, since this model never fires an event.
     */
    @Override
    public void addTreeModelListener(TreeModelListener l) {
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
    }
}
