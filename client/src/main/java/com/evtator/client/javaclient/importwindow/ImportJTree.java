package com.evtator.client.javaclient.importwindow;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;

import java.awt.Color;
import java.awt.Component;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

/**
 * ImportWindow tree which stores expansion state by {@link FileNode} keys.
 */
public class ImportJTree extends JTree {

    private ApplicationSession appSession;


    public ImportJTree(DefaultTreeModel treeModel, ApplicationSession appSession) {
        super(treeModel);
        setCellRenderer(new FileNodeRenderer());
        // Lets users pick several files that are not next to each other for removal or editing.
        getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        this.appSession = appSession;
    }


    /**
     * Save the tree's expanded state in a {@link TreeState} object, using node keys.
     * @param root Root node to save state for, must not be null.
     * @return TreeState object that describes the tree's expanded state
     */
    public TreeState saveTreeState(FileNode root) {
        TreeState treeState = new TreeState(root);
        // Keys are used instead of TreePaths because nodeStructureChanged replaces paths, while
        // the key of a node can still be matched after the rebuild.
        Set<String> expandedSet = treeState.expandedSet;
        Enumeration<?> nodeIter = root.depthFirstEnumeration();
        while (nodeIter.hasMoreElements()) {
            FileNode node = (FileNode)nodeIter.nextElement();
            if (isExpanded(node.getTreePath())) {
                // Collapsed nodes are not stored; restoreTreeState collapses every non-root node
                // whose key is missing.
                expandedSet.add(node.getNodeKey());
            }
        }
        return treeState;
    }


    /**
     * Restore tree's expanded state from a {@link TreeState} object.
     * @param treeState TreeState that describes a tree's expanded state (from previous call to {@link #saveTreeState(FileNode)})
     */
    public void restoreTreeState(TreeState treeState) {
        Set<String> expandedSet = treeState.expandedSet;
        // Depth-first order visits children before their parents, so expanding a parent comes last
        // and collapsed children stay collapsed beneath it.
        Enumeration<?> nodeIter = treeState.root.depthFirstEnumeration();
        while (nodeIter.hasMoreElements()) {
            FileNode node = (FileNode)nodeIter.nextElement();
            // the root node is always expanded
            if (node.getParent() == null) {
                expandPath(node.getTreePath());
            }
            else {
                if(expandedSet.contains(node.getNodeKey())) {
                    expandPath(node.getTreePath());
                }
                else{
                    collapsePath(node.getTreePath());
                }
            }
        }
    }


    /**
     * Tree state information as a set of expanded node keys and root node.
     */
    public static class TreeState {
        FileNode root;
        Set<String> expandedSet = new HashSet<>();

        TreeState(FileNode root) {
            this.root = root;
        }
    }


    private final class FileNodeRenderer extends DefaultTreeCellRenderer {

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int rowIndex, boolean hasFocus) {
            FileNode fileNode = (FileNode)value;
            super.getTreeCellRendererComponent(tree, toString(fileNode), selected, expanded, leaf, rowIndex, hasFocus);

            // The hidden root has no ImportFile, so the icon and color steps below would fail on
            // it.
            if (fileNode.getParent() == null)
                return this;

            //
            // set icon
            //
            AssetRef assetRef = fileNode.getImportFile().getAssetRef();
            setIcon(ApplicationSession.getSession().getAssetIcon(assetRef.getAsset()));

            //
            // set font color
            //
            if (fileNode.getImportFile().existsInDatabase()) {
                // Gray marks files that already have a database asset, however it was identified.
                setForeground(Color.GRAY);
            }
            else {
                setForeground(selected ? Colors.getListSelectionForeground() : Colors.getListForeground());
            }

            return this;
        }

        private String toString(FileNode node) {
            ImportFile importFile = node.getImportFile();
            if (importFile == null) {
                return "Root";
            }

            if (!importFile.existsInDatabase()) {
                return importFile.getFile().getName();
            }
            else {
                StringBuilder builder = new StringBuilder();
                builder.append("[");
                builder.append(importFile.getAssetRef().getAsset().getId());
                builder.append("] ");
                builder.append(importFile.getFile().getName());

                int identifiedBy = importFile.getIdentifiedBy();
                // Shows the reason only for placement matches; identifiedBy 0 (own import) and -1
                // get no suffix.
                if (identifiedBy > 0) {
                    builder.append(" (");
                    builder.append(importFile.getAssetPlacement().getIdentifiedByString(appSession));
                    builder.append(")");
                }

                return builder.toString();
            }
        }
    }


    public FileNode getRootNode() {
        return (FileNode)getModel().getRoot();
    }

}
