package com.evtator.client.javaclient.importwindow;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.importexport.ImportPreferences;
import com.evtator.support.xml.AXml;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Tree node of FileTree.
 *
 */
class FileNode extends DefaultMutableTreeNode {

    /**
     * Tree node for one import file; the root node has a null importFile.
     */
    private ImportFile importFile;

    private boolean isPlacedAsset;

    private String nodeKey;

    /**
     * Cleared by AssetImporter.findPlacedFiles once this node's placed files have been read.
     */
    boolean mustCheckForPlacedFiles = true;


    /**
     * @param importFile the import file of this node, null for the root node
     */
    public FileNode(
        ApplicationSession      appSession,
        ImportFile              importFile
    ) {
        this.importFile = importFile;
    }

    /**
     * If true then this file is a placed asset of one of the assets and the import process must not
     * create a asset rel between this file and the parent asset node.
     * @param isPlacedAsset
     */
    public void setPlacedAsset(boolean isPlacedAsset) {
        this.isPlacedAsset = isPlacedAsset;
    }

    public boolean isPlacedAsset() {
        return this.isPlacedAsset;
    }

    /**
     * @return unique key of this file node.
     */
    public String getNodeKey() {
        // The key is cached on first use, so it assumes the node is not moved to another parent
        // afterwards.
        if (this.nodeKey == null) {
            String name = importFile == null ? "/" : importFile.getFile().getName();
            FileNode parentNode = this.getParentNode();
            // Keys join parent names, e.g. root "/" with child "a.txt" gives "//a.txt".
            this.nodeKey = parentNode != null ? parentNode.getNodeKey() + "/" + name : name;
        }
        return this.nodeKey;
    }

    public ImportFile getImportFile() {
        return this.importFile;
    }

    public FileNode getParentNode() {
        return (FileNode)getParent();
    }

    public FileNode[] getChildNodes() {
        FileNode childs[] = new FileNode[this.getChildCount()];
        for (int i = 0; i < childs.length; i++) {
            childs[i] = (FileNode)this.getChildAt(i);
        }
        return childs;
    }

    public void addChild(FileNode child) {
        add(child);
    }

    public TreePath getTreePath() {
        return new TreePath(this.getPath());
    }

    /**
     * Return whether this node can be removed.
     * For refcount > 1 return true.
     * when isPlacedAsset()==true you can remove this node if no included files should be imported.
     *
     * @param importPrefs
     * @return true if this node can be removed
     */
    public boolean canRemoveNode(ImportPreferences importPrefs) {
        // A placed node is removable only when included files are not imported.
        if (isPlacedAsset) {
            return !importPrefs.isImportIncludedFiles();
        }

        // A file reached from more than one place can lose this node and stay in the tree; the
        // root node, with a null importFile, must not reach here.
        return this.importFile.getRefCounter() > 1;
    }

    /* (non-Javadoc)
     * @see javax.swing.tree.DefaultMutableTreeNode#toString()
     */
    @Override
    public String toString() {
        return this.importFile == null ? "Root" : this.importFile.toString();
    }

    public AXml toDebugXml() {
        AXml nodeXml = AXml.createElement("node");
        nodeXml.setAttr("name", toString());
        nodeXml.setAttr("isPlacedAsset", isPlacedAsset);
        // Shows null until getNodeKey has been called once.
        nodeXml.setAttr("nodeKey", nodeKey);
        if (importFile != null) {
            nodeXml.appendChild(importFile.toDebugXml());
        }
        for (int i = 0; i < this.getChildCount(); i++) {
            AXml childNd = ((FileNode)this.getChildAt(i)).toDebugXml();
            nodeXml.appendChild(childNd);
        }
        return nodeXml;
    }

}
