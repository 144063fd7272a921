/*
 * Removes the actual parent-child relation between each selected asset and the parent it is shown
 * under, then saves the changed parents in one transaction. calculateEnabledState allows this only
 * if every selected node has a parent whose current version is -2 and an actual parent relation.
 * uiActionPerformed skips nodes that fail the first two checks and edits temporary copies of the
 * parents, one per parent id, so several children of the same parent end up in a single update.
 */
package com.evtator.client.javaclient.contenteditor.uiactions;

import com.evtator.client.javaclient.assetcontrol.DefaultAssetAction;
import com.evtator.client.javaclient.assetcontrol.DefaultAssetApplication;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelectionNode;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Map;

/**
 * An action to detach/remove parent asset relations from currently selected assets.
 */
public class DetachPlacedAssetUIAction extends AssetUIAction {
	
	public DetachPlacedAssetUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
		// The window is needed later for the progress and action-state listeners when the update
		// runs.
		if (window == null) {
			throw new IllegalArgumentException("No window");			
		}
	}
	
	@Override
	public boolean calculateEnabledState() {
		if (!super.calculateEnabledState()) {
			return false;
		}
		if (getAssetSelection() == null) {
			return false;
		}
		AssetSelectionNode[] selectedNodes = getAssetSelection().getSelectedNodes();
		if (selectedNodes == null || selectedNodes.length == 0) {
			return false;
		}
		// A single failing node disables the action for the whole selection.
		for (AssetSelectionNode sn : selectedNodes) {
			if (sn.getParentAsset() == null) {
				return false;
			}
			if (sn.getParentAsset().getCurrversion() != -2) {
				return false;
			}
			// check if we have an actual relation, if not no detaching is possible/needed
			ParentAssetRel parentAssetRel = sn.getAsset().struct().getParentAssetRel(sn.getParentAsset().getAsset(), AssetTyping.AssetRelType.ACTUAL);
			if (parentAssetRel == null) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void uiActionPerformed(ActionEvent event) throws Exception {
		if (getAssetSelection() == null) {
			return;
		}
		AssetSelectionNode[] selectedNodes = getAssetSelection().getSelectedNodes();
		if (selectedNodes == null || selectedNodes.length == 0) {
			return;
		}
		
		Map<Long, AssetRef> changedAssetRefs = MiscUtil.newHashMap();
		for (AssetSelectionNode sn : selectedNodes) {
			if (sn.getParentAsset() == null) {
				continue;
			}
			if (sn.getParentAsset().getCurrversion() != -2) {
				continue;
			}
			// remove rel on parent asset
			ChildAssetRel childAssetRel = sn.getParentAsset().getAsset().struct().getChildAssetRel(sn.getAsset().getAsset(), AssetTyping.AssetRelType.ACTUAL);
			// The relation is found on the parent's own asset first. A temp copy is made only when
			// it exists, so parents with nothing to remove get no copy and no update.
			if (childAssetRel != null) {
				AssetRef tempAssetRef = getTempAssetRef(sn.getParentAsset(), changedAssetRefs);
				// search again in the temp instance
				childAssetRel = tempAssetRef.getAsset().struct().getChildAssetRel(sn.getAsset().getAsset(), AssetTyping.AssetRelType.ACTUAL);
				// remove together with the element relations
				childAssetRel.removeWithElementRels();
			}
		}
		// update parent assets
		if (changedAssetRefs.size() > 0) {
			// Each changed parent gets one DefaultAssetAction with code 11 in a shared
			// transaction, run through ActionManager with the window's progress and default state
			// listeners.
			AssetTransaction t = new AssetTransaction();
			for (AssetRef assetRef : changedAssetRefs.values()) {
				AssetAction updateAssetAction = new DefaultAssetAction(appSession, DefaultAssetApplication.getInstance(), assetRef, 11);
				t.add(updateAssetAction);
			}
			ActionManager.execute(t, window.getProgressListener(t, false), window.getDefaultActionStateListener());
		}
	}
	
	private AssetRef getTempAssetRef(AssetRef assetRef, Map<Long, AssetRef> map) {
		AssetRef tempAssetRef = map.get(assetRef.getId());
		// The first request for a parent id creates and caches its temp copy. A later request, for
		// example for a second child of parent 7, reuses that copy so both removals land in one
		// asset.
		if (tempAssetRef == null) {
			tempAssetRef = assetRef.createTempAssetRef();
			map.put(assetRef.getId(), tempAssetRef);
		}
		return tempAssetRef;
	}

}
