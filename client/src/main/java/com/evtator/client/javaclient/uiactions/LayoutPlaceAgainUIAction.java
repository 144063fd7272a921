/*
 * Places the content of selected child rows again, with one LayoutUpdateContentAction per run of
 * consecutive rows that share the same document and parent. Level 1 rows use their parent asset
 * and no document. Level 2 rows also take the document from the grandparent node, and any other
 * level throws. Rows whose actual relation to the parent is missing are left out. Every action
 * built is forced, shows config dialogs and runs under its own progress dialog.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.layout.LayoutRTException;
import com.evtator.client.javaclient.layout.LayoutUIAction;
import com.evtator.client.javaclient.layout.actions.LayoutUpdateContentAction;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelectionNode;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Objects;

public class LayoutPlaceAgainUIAction extends LayoutUIAction {

	public LayoutPlaceAgainUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml, false);
	}

	@Override
	public void uiActionPerformed(ActionEvent ae) {
		logger.finer("uiActionPerformed");
		AssetRef documentAssetRef = null;
		AssetRef parentAssetRef = null;
		ArrayList<AssetRef>	childAssetRefs = new ArrayList<>();

		// This is the same enabled check as the menu uses; a disabled state ends the call before
		// any row is read.
		if (!calculateEnabledState()) {
			return;
		}
		AssetSelectionNode[] selectedNodes = getAssetSelection().getSelectedNodes();
		if (selectedNodes.length == 0) {
			return;
		}
		// This is only checked with assertions enabled: a lone selected row must have a parent
		// node.
		assert selectedNodes.length != 1 || selectedNodes[0].getParent() != null : "place again action called for document asset";
		ArrayList<LayoutUpdateContentAction> actions = new ArrayList<>();
		for (int i = 0; i < selectedNodes.length; ++i) {
			AssetSelectionNode selectedNode = selectedNodes[i];
			AssetRef assetRef;
			AssetRef rowDocumentAssetRef;
			AssetRef rowParentAssetRef;
			switch (selectedNode.getLevel()) {
			case 1:
				rowDocumentAssetRef = null;
				rowParentAssetRef = selectedNode.getParentAsset();
				assetRef = selectedNode.getAsset();
				break;
			case 2:
				rowDocumentAssetRef = selectedNode.getParent().getParentAsset();
				rowParentAssetRef = selectedNode.getParentAsset();
				assetRef = selectedNode.getAsset();
				break;
			default:
				throw new LayoutRTException("LayoutUpdateContentUIAction.10", "level of selected row out of range: {0}", selectedNode.getLevel());
			}
			// A change of document or parent closes the current group of refs.
			if (!childAssetRefs.isEmpty() && (!Objects.equals(rowDocumentAssetRef, documentAssetRef) || !Objects.equals(rowParentAssetRef, parentAssetRef))) {
				// Grouping compares only with the previous row, so rows under parents P, P, Q, P
				// yield three actions: P with two refs, then Q, then P.
				actions.add(createUpdateAction(documentAssetRef, parentAssetRef, childAssetRefs));
				childAssetRefs.clear();
			}
			// The keys are updated even when this row is skipped below, so the next row is
			// compared against this row's document and parent.
			documentAssetRef = rowDocumentAssetRef;
			parentAssetRef = rowParentAssetRef;
			// When the parent has no actual relation to the row's asset, the row adds no ref and
			// silently drops out of the update.
			ChildAssetRel assetRel = parentAssetRef.getAsset().struct().getChildAssetRel(assetRef.getAsset(), AssetTyping.AssetRelType.ACTUAL);
			if (assetRel != null) {
				childAssetRefs.add(AssetFactory.createTempAsset(assetRef.getAsset().getDBName(), assetRef.getAsset().getId(),-1,0));
			}
		}
		// This flushes the last open group, which the loop never closes itself.
		if (!childAssetRefs.isEmpty()) {
			actions.add(createUpdateAction(documentAssetRef, parentAssetRef, childAssetRefs));
		}

		// With a mixed selection, each group of refs goes into its own parent.
		for (LayoutUpdateContentAction action : actions) {
			Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(window, action.getDescription(), action, false);
			ActionManager.execute(action, progressDialog, defaultActionStateListener);
		}
	}

	/**
	 * The refs are copied into an array, so the caller may clear the list afterwards.
	 */
	private LayoutUpdateContentAction createUpdateAction(AssetRef documentAssetRef, AssetRef parentAssetRef, ArrayList<AssetRef> childAssetRefs) {
		AssetRef[] assetRefs = childAssetRefs.toArray(new AssetRef[childAssetRefs.size()]);
		LayoutUpdateContentAction action = new LayoutUpdateContentAction(appSession, layoutApplication, documentAssetRef, parentAssetRef, assetRefs);
		action.setForce(true);
		action.setShowConfigDialogs(true);
		// Confirm dialogs depend on this UI action's force flag, while the content action itself
		// is always forced.
		action.setShowConfirmDialogs(!isForce());
		action.setOwner(window);
		action.setActionController(defaultActionController);
		return action;
	}

	@Override
	protected boolean calculateEnabledStateSub() {
		if (getAssetSelection().isEnabled() && getAssetSelection().isOnline() && !getAssetSelection().isEmpty() && layoutApplication.isOnline() &&  !isLocked()) {
			return permissionManager.isAllowedToPlaceContentOfAssetsAgain(getAssetSelection());
		}
		return false;
	}
}
