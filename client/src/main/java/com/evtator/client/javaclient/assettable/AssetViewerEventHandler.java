package com.evtator.client.javaclient.assettable;

import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.assetquery.AssetTreeNode;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.support.util.dialogdef.ColumnDef;

import java.awt.Component;
import java.awt.event.KeyEvent;

import javax.swing.JPopupMenu;

/**
 * Defines methods for handling events in this viewer
 */
public interface AssetViewerEventHandler {

	/**
	 * Checks out the given nodes
	 *
	 * @param nodes
	 * @param modifiers
	 */
	public void checkOutSelectedAssets(AssetTreeNode[] nodes, int modifiers);

	/**
	 * Shows debug info of given nodes
	 *
	 * @param nodes
	 * @param modifiers
	 */
	public void debugSelectedAssets(AssetTreeNode[] nodes, int modifiers);

	/**
	 * Shows the parents of the given assets
	 *
	 * @param assetRefs
	 * @param modifiers
	 */
	public void showParentAssets(AssetRef[] assetRefs, int modifiers);

	/**
	 * Shows the children of the given assets
	 *
	 * @param assetRefs
	 * @param modifiers
	 */
	public void showChildAssets(AssetRef[] assetRefs, int modifiers);

	/**
	 * Handles a selection changed event
	 *
	 * @param nodes
	 */
	public void handleSelectionChangedLater(AssetTreeNode[] nodes);

	/**
	 * Handles a selection changed event
	 *
	 * @param nodes
	 */
	public void handleSelectionChanged(AssetTreeNode[] nodes);

	/**
	 * Handles a key pressed event
	 *
	 * @param e
	 * @param context
	 */
	public void handleKeyPressed(KeyEvent e, ComponentContext context);

	/**
	 * Handles a column width changed event
	 *
	 * @param columnDef
	 * @param width
	 */
	public void handleColumnWidthChanged(ColumnDef columnDef, int width);

	/**
	 * Shows a context menu for the given nodes and the given event
	 *
	 * @param parentForDialogs
	 * @param nodes
	 * @param x
	 * @param y
	 * @return
	 */
	public JPopupMenu showContextMenu(Component parentForDialogs, AssetTreeNode[] nodes,
			int x, int y);
}
