/*
 * Places the content of a document's child assets again, for a selection made of one top-level
 * document node. It collects the document's actual child relations and keeps only those children
 * for which the extra lookup finds no relation. It wraps each kept child as a temporary asset ref.
 * The refs go into one forced LayoutUpdateContentAction with the document as parent, which runs
 * under a progress dialog.
 */
package com.evtator.client.javaclient.uiactions;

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

public class LayoutPlaceAgainAllChildrenUIAction extends LayoutUIAction {

	public LayoutPlaceAgainAllChildrenUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml, false);
	}

	@Override
	public void uiActionPerformed(ActionEvent ae) {
		logger.finer("uiActionPerformed");
		AssetRef						parentAssetRef = null;
		ArrayList<AssetRef>	childAssetRefs = new ArrayList<>();

		// The enabled state is computed again here, so a disabled state ends the call before the
		// selection is read.
		if (!calculateEnabledState()) {
			return;
		}
		AssetSelectionNode[] selectedNodes = getAssetSelection().getSelectedNodes();

		// This is only checked when assertions are enabled; otherwise the first selected node is
		// used as the document whatever the selection holds.
		assert selectedNodes.length == 1 && selectedNodes[0].getParent() == null : "place again action must be called for document asset only";
		parentAssetRef = selectedNodes[0].getAsset();
		for(ChildAssetRel childRel:	parentAssetRef.getAsset().struct().getChildAssetRelIter(AssetTyping.AssetRelType.ACTUAL)) {
			long childAssetId = childRel.getChildAsset();
			// A child is kept only when the lookup by its id with -2 returns no actual relation.
			if(parentAssetRef.getAsset().struct().getChildAssetRel(childAssetId, -2, AssetTyping.AssetRelType.ACTUAL) == null) {
				childAssetRefs.add(AssetFactory.createTempAsset(parentAssetRef.getAsset().getDBName(), childAssetId,-1,0));
			}
		}

		// If no child qualifies there is nothing to place, so neither an action nor a progress
		// dialog is created.
		if (childAssetRefs.isEmpty()) {
			return;
		}

		AssetRef[] assetRefs = childAssetRefs.toArray(new AssetRef[childAssetRefs.size()]);
		// The document slot is null because the parent here is the document itself.
		LayoutUpdateContentAction action = new LayoutUpdateContentAction(appSession, layoutApplication, null, parentAssetRef, assetRefs);
		action.setForce(true);
		action.setShowConfigDialogs(true);
		action.setOwner(window);
		action.setActionController(defaultActionController);

		Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(window, action.getDescription(), action, false);
		ActionManager.execute(action, progressDialog, defaultActionStateListener);
	}

	@Override
	protected boolean calculateEnabledStateSub() {
		if (getAssetSelection().isEnabled() && getAssetSelection().isOnline() && !getAssetSelection().isEmpty() && layoutApplication.isOnline() && !isLocked()) {
			return permissionManager.isAllowedToPlaceContentOfAllChildAssetsAgain(getAssetSelection());
		}
		return false;

	}
}
