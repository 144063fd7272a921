/*
 * Provides the window-bound dialogs and execution that the inherited relation-creation logic calls
 * on when assets are dropped onto an asset. Dropped selection trees are first flattened into the
 * set of their selected nodes, and then the shared handling runs. Resulting transactions run under
 * a progress dialog owned by the window. Confirmation, button, selection and error prompts all
 * open over that same window.
 */
package com.evtator.client.javaclient.util;

import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.applet.misc.ItemInfo;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.applet.util.Pair;
import com.evtator.client.support.application.AssetSelectionNode;
import com.evtator.client.support.asset.control.AbstractAssetRelCreator;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.misc.TreeNode;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.DefaultActionStateListener;
import com.evtator.client.uisupport.dialogs.SelectAssetRelDialog;
import com.evtator.client.uisupport.util.DialogFactory;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

public class AssetRelCreator extends AbstractAssetRelCreator {

	private static final Logger logger = MiscUtil.getLogger();

	/**
	 * Owner of every transaction, progress dialog and prompt this class opens.
	 */
	private final AppWindow appWindow;


	public AssetRelCreator(AppWindow appWindow) {
		super();
		this.appWindow = appWindow;
	}
	
	/**
	 * Replaces the selection trees with a flat array of selected nodes before delegating. A null
	 * tree array gives an empty node array.
	 */
	public void handleDroppedAssets(List<AssetRef> dragAssetRefLIst, AssetSelectionNode[] assetSelectionNodes, AssetRef dropAssetRef, RelCreatorOptions options) {
		TreeNode<AssetRef>[] selectedAssetNodes = getSelectedNodes(assetSelectionNodes);
		super.handleDroppedAssets(dragAssetRefLIst, selectedAssetNodes, dropAssetRef, options);
	}
	
	/**
	 * The set keeps each node only once, even when several roots lead to it. The array's order is
	 * therefore not defined.
	 */
	private TreeNode<AssetRef>[] getSelectedNodes(AssetSelectionNode[] assetSelectionNodes) {
		Set<TreeNode<AssetRef>> resultSet = new HashSet<TreeNode<AssetRef>>();
		if (assetSelectionNodes != null) {
			for (AssetSelectionNode node : assetSelectionNodes) {
				collectMovableNodes(node, resultSet);
			}
		}
		return resultSet.toArray(new TreeNode[resultSet.size()]);
	}	
	
	/**
	 * Depth-first walk. A selected node is added and its children are still visited, so selected
	 * descendants of a selected node are included too. An unselected node contributes only through
	 * its children.
	 */
	private void collectMovableNodes(AssetSelectionNode node, Set<TreeNode<AssetRef>> set) {
		if (node.isSelected()) {
			set.add(node);
		}
		for (AssetSelectionNode subNode : node.getChildren()) {
			collectMovableNodes(subNode, set);
		}
	}
	
	
	/**
	 * Makes the window the transaction's owner. It then hands the transaction to ActionManager
	 * with a progress dialog over the window and a DefaultActionStateListener that reports through
	 * this class's logger.
	 */
	@Override
	protected void executeAssetAction(AssetTransaction assetTransaction) {
		assetTransaction.setOwner(appWindow);
        Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(appWindow, 
       		 assetTransaction.getDescription(), assetTransaction, false);
        ActionManager.execute(assetTransaction, progressDialog, 
               new DefaultActionStateListener(appWindow, logger));	} 


	/**
	 * appSession is inherited, and it supplies the localized confirm title.
	 */
	@Override
	protected boolean showConfirmDialog(String message) {
    	String title = appSession.getLocalizedString("confirm");
		return DialogFactory.showConfirmDialog(title, message, appWindow.getWindowComponent());
	}         

	/**
	 * The options list is turned into an array, and DialogFactory's result is returned unchanged.
	 */
	@Override
    protected int showButtonDialog(String title, String message, List<String> options) {       
		return DialogFactory.showButtonDialog(title, message, appWindow.getWindowComponent(), options.toArray(new String[options.size()]));
	}       
	
	/**
	 * Reads the chosen item and the move flag right after setVisible returns, and returns them
	 * together as one pair.
	 */
	@Override
	protected <T> Pair<ItemInfo<T>, Boolean> showSelectDialog(String title, String message, List<ItemInfo<T>> selectItems, ItemInfo<T> defaultItem, HashSet<T> moveableRelTypes) {		
		SelectAssetRelDialog<T> dialog = new SelectAssetRelDialog<T>(title, message, selectItems, defaultItem, moveableRelTypes, appWindow.getWindowComponent());
        dialog.setVisible(true);
        return new Pair<ItemInfo<T>, Boolean>(dialog.getResult(), dialog.move());
	}

	/**
	 * The title is the localized error text, and the dialog is parented on the window.
	 */
	@Override
	protected void showErrorDialog(String message) {
    	String title = appSession.getLocalizedString("error");
        DialogFactory.showErrorDialog(title, message, appWindow.getWindowComponent());
	}
}
