package com.evtator.client.support.misc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class TreeState<M, N> {
    protected M model;
    /**
     * Insertion-ordered so getSelectedNodes returns nodes in the order they were selected.
     */
    protected Set<TreeNode<? extends N>> selectedNodes = new LinkedHashSet<TreeNode<? extends N>>();
    /**
     * Membership relies on the nodes' equals and hashCode.
     */
    protected Set<TreeNode<? extends N>> expandedNodes = new HashSet<TreeNode<? extends N>>();

    public TreeState(M model) {
        this.model = model;
    }

    /**
     * Sets the new selection state for the tree node
     * @param node
     * @param isSelected
     */
    public void setSelectedState(TreeNode<? extends N> node, boolean isSelected) {
        if (isSelected) {
            selectedNodes.add(node);
        } else {
            selectedNodes.remove(node);
        }
    }

    /**
     * Sets a new selection, old one will be cleared
     * @param selection  The new selection.
     */
    public void setSelection(List<? extends TreeNode<? extends N>> selection) {
        // Clears before adding; an empty list just clears the selection.
        clearSelection();
        for (int i = 0; i < selection.size(); i++) {
            setSelectedState(selection.get(i), true);
        }
    }

    public boolean isSelected(TreeNode<? extends N> node) {
        return selectedNodes.contains(node);
    }

    public TreeNode<N>[] getSelectedNodes() {
        @SuppressWarnings("unchecked")
        TreeNode<N>[] selected_nodes_array = selectedNodes.toArray(new TreeNode[selectedNodes.size()]);
        return selected_nodes_array;
    }

    /**
     * Get selected data nodes. Nodes without info are not counted.
     */
    public TreeNode<N>[] getSelectedDataNodes() {
        List<TreeNode<? extends N>> l = new ArrayList<TreeNode<? extends N>>();
        for (Iterator<TreeNode<? extends N>> i = selectedNodes.iterator(); i.hasNext(); ) {
            TreeNode<? extends N> node = i.next();
            // Nodes without info are skipped, so the result can be shorter than getSelectedNodes.
            if (node.getInfo() != null) {
                l.add(node);
            }
        }
        @SuppressWarnings("unchecked")
        TreeNode<N>[] result = l.toArray(new TreeNode[l.size()]);
        return result;
    }

    public void setExpandedState(TreeNode<? extends N> node, boolean isExpanded) {
        if (isExpanded) {
            expandedNodes.add(node);
        } else {
            expandedNodes.remove(node);
        }
    }

    public boolean isExpanded(TreeNode<? extends N> node) {
        // A root node counts as always expanded, whether or not it is in the set.
        return node.getParent() == null || expandedNodes.contains(node);
    }

    public void clear() {
        expandedNodes.clear();
        selectedNodes.clear();
    }

    public void clearSelection() {
        selectedNodes.clear();
    }

    /**
     * Remove all expanded and selected state entries for the subtree teh node is root of.
     * @param node The subtree root. If null the method effects nothing.
     */
    public void disposeStatesForSubtree(TreeNode<? extends N> node) {
        if (node == null) {
            return;
        }
        expandedNodes.remove(node);
        selectedNodes.remove(node);

        // Recurses through every child, so very deep trees risk stack overflow.
        for (int i = 0; i < node.getChildCount(); i++) {
            disposeStatesForSubtree(node.getChild(i));
        }
    }

    /**
     * Removes the selected and expanded state of a node that was removed from the tree.
     *
     * @param model
     * @param treeNode
     */
    public void nodeDisposed(M model, TreeNode<? extends N> treeNode) {
        this.selectedNodes.remove(treeNode);
        this.expandedNodes.remove(treeNode);
    }

    /**
     * Clones the selected and expanded states
     * @return the cloned state
     */
    public TreeState<M, N> cloneState() {
        TreeState<M, N> clone = new TreeState<M, N>(model);
        // The clone uses a LinkedHashSet, so its selection keeps the selection order kept here.
        clone.selectedNodes = new LinkedHashSet<TreeNode<? extends N>>(selectedNodes);
        clone.expandedNodes = new HashSet<TreeNode<? extends N>>(expandedNodes);
        return clone;
    }

    public TreeNode<N>[] getExpandedNodes() {
        @SuppressWarnings("unchecked")
        TreeNode<N>[] expanded_nodes_array = expandedNodes.toArray(new TreeNode[expandedNodes.size()]);
        return expanded_nodes_array;
    }
}
