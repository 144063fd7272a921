/*
 * Gives every AssetViewerEventHandler method an empty body, so a subclass overrides only the
 * events it reacts to. The class is declared abstract even though it has no abstract method, so it
 * cannot be created directly.
 */
package com.evtator.client.javaclient.assettable;

import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.assetquery.AssetTreeNode;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.support.util.dialogdef.ColumnDef;

import java.awt.Component;
import java.awt.event.KeyEvent;

import javax.swing.JPopupMenu;

/**
 * empty implementation of interface
 */
abstract public class AssetViewerEventHandlerAdapter implements
        AssetViewerEventHandler {

    @Override
    public void checkOutSelectedAssets(AssetTreeNode[] assetRefs, int modifiers) {

    }

    @Override
    public void debugSelectedAssets(AssetTreeNode[] assetRefs, int modifiers) {

    }

    @Override
    public void handleColumnWidthChanged(ColumnDef columnDef, int width) {

    }

    /**
     * The immediate and deferred selection hooks are separate no-ops, and overriding one does not
     * route calls to the other.
     */
    @Override
    public void handleSelectionChanged(AssetTreeNode[] nodes) {

    }

    @Override
    public void handleSelectionChangedLater(AssetTreeNode[] nodes) {

    }

    @Override
    public void handleKeyPressed(KeyEvent e, ComponentContext context) {

    }

    @Override
    public void showChildAssets(AssetRef[] assetRefs, int modifiers) {

    }

    @Override
    public void showParentAssets(AssetRef[] assetRefs, int modifiers) {

    }

    @Override
    public JPopupMenu showContextMenu(Component parentForDialogs,
            AssetTreeNode[] nodes, int x, int y) {
        // Returns null, so no popup menu is produced unless a subclass overrides this.
        return null;
    }


}
