package com.evtator.client.javaclient.importwindow;

/**
 * Interface for the selection of a directory in the view tree of the ImportComponent.
 */
public interface SelectionListener {
    
    /**
     * Informs the import action, which files have been selected in the GUI.
     * 
     * @param fileNodes the selected nodes
     */
    void filesSelected(FileNode[] fileNodes);
    
    /**
     * Informs that the file tree has changed in the import preferences panel.
     * 
     * @param fileTree the current file tree
     */
    void fileTreeChanged(FileTree fileTree);
}
