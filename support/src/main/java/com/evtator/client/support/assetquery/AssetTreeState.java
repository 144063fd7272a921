package com.evtator.client.support.assetquery;

import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.misc.TreeNode;
import com.evtator.client.support.misc.TreeState;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Selected and expanded nodes of an asset query's tree. The selection keeps the order in which
 * nodes were selected.
 */
public class AssetTreeState extends TreeState<AssetQueryModelInterface, AssetRef> {

    public AssetTreeState(AssetQueryModelInterface model) {
        super(model);
    }

    /** A copy that keeps the selection order. */
    @Override
    public AssetTreeState cloneState() {
        AssetTreeState clone = new AssetTreeState(model);
        // A LinkedHashSet keeps the selection order in the copy. Expanded nodes go into a plain
        // HashSet because their order is not used.
        clone.selectedNodes = new LinkedHashSet<TreeNode<? extends AssetRef>>(selectedNodes);
        clone.expandedNodes = new HashSet<TreeNode<? extends AssetRef>>(expandedNodes);
        return clone;
    }

    /**
     * Orders this selection (of a new tree) like the selection of the old tree's state: nodes
     * whose peers were selected there come first, in that order, then the others.
     */
    public void restoreSelectionOrder(AssetTreeState oldState) {
        Set<TreeNode<? extends AssetRef>> ordered = new LinkedHashSet<TreeNode<? extends AssetRef>>();
        for (TreeNode<? extends AssetRef> oldNode : oldState.selectedNodes) {
            // Each old node takes the first new node that is its peer and is not taken yet. The
            // contains check stops two old nodes from claiming the same new node.
            for (TreeNode<? extends AssetRef> node : selectedNodes) {
                if (!ordered.contains(node) && isPeer(node, oldNode)) {
                    ordered.add(node);
                    break;
                }
            }
        }
        // Appends the nodes that had no peer. Nodes already added keep their place, because adding
        // to a LinkedHashSet does not move an existing element.
        ordered.addAll(selectedNodes);
        selectedNodes = ordered;
    }

    private static boolean isPeer(TreeNode<?> node, TreeNode<?> oldNode) {
        TreeNode<?> parent = node.getParent();
        // A root node is the peer of any old root node.
        if (parent == null)
            return oldNode.getParent() == null;
        return parent instanceof AssetTreeNode && oldNode instanceof AssetTreeNode
            && ((AssetTreeNode) parent).findPeerNode((AssetTreeNode) oldNode) == node;
    }

    @Override
    public AssetTreeNode[] getSelectedNodes() {
        // Every selected node must be an AssetTreeNode, or toArray throws ArrayStoreException.
        return selectedNodes.toArray(new AssetTreeNode[selectedNodes.size()]);
    }

    /** The selected nodes that stand for an asset. */
    @Override
    public AssetTreeNode[] getSelectedDataNodes() {
        TreeNode<AssetRef>[] nodes = super.getSelectedDataNodes();
        AssetTreeNode[] result = new AssetTreeNode[nodes.length];
        // Throws ArrayStoreException if a data node is not an AssetTreeNode.
        System.arraycopy(nodes, 0, result, 0, nodes.length);
        return result;
    }

    @Override
    public AssetTreeNode[] getExpandedNodes() {
        return expandedNodes.toArray(new AssetTreeNode[expandedNodes.size()]);
    }
}
