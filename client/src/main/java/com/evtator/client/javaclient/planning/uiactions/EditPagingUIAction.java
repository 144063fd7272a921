/*
 * Edits the paging data of one selected issue tile. The enabled state requires online, a writable
 * target planning with element permission, no running update, and exactly one tile in main
 * selection mode whose asset has the issue main type. On perform, the tile's element XML is shown
 * in a modal XML editor dialog. On OK the element is marked modified, the planning model's
 * checkPaging receives the temp asset ref and an update set, and then every ref in that set is
 * updated. On cancel the asset tree is restored.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.XMLDialogDescription;
import com.evtator.client.uisupport.application.XmlEditorAppDialog2;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Set;

public class EditPagingUIAction extends PlanningUIAction {

	public EditPagingUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
	}

	@Override
	public boolean calculateEnabledState() {
		PlanningModel planningModel = planningModelRef.getService();
		{
			// The size-one check also guards the indexing below: with an empty selection the
			// method returns false before getTiles()[0] is read.
			boolean retVal = appSession.isOnline() && planningModel != null && !planningModel.isReadOnlyPlanning()
				&& planningModel.hasPermissionPlanningElement() && planningModel.isTargetPlanning()
				&& !planningModel.isUpdateInProgess() && tileSelection.size() == 1 && tileSelection.isMainSelectionMode();
			if (!retVal) {
				return false;
			}
			Tile selTile = tileSelection.getTiles()[0];
			// Enabled only for a single main-mode tile whose asset has the issue main type.
			return selTile.getAsset() != null && Asset.AssetType.ISSUE.hasMainType(selTile.getAsset().getType());
		}
	}

	@Override
	public void planningUIActionPerformed(ActionEvent e, ActionStateListener stateListener) throws Exception {
		logger.finer(getClass().getName() + ".uiActionPerformed:" + e);

		final PlanningModel planningModel = planningModelRef.getService();
		if (planningModel == null) {
			return;
		}

		Tile[] selection = tileSelection.getTiles();
		// Exactly one tile is required, matching the enabled rule; zero or several tiles end the
		// action silently.
		if (selection == null || selection.length != 1) {
			return;
		} // nothing selected, or more than 1

		Tile tile = selection[0];
		AssetElement element = tile.getElement();
		if (element == null) {
			return;
		}

		// The tile's asset ref must be a temporary, unregistered ref; the element is edited
		// directly in it.
		AssetRef tempAssetRef = (AssetRef) tile.getAsset().getRef();
		// These checks run only when JVM assertions are enabled.
		assert tempAssetRef != null : "asset in tile selection has no assetRef attached";
		assert !tempAssetRef.isRegistered() : "assetRef in tile selection must be a temp assetRef";

		AXml elXml = element.xml();
		XMLDialogDescription desc = new XMLDialogDescription();
		desc.type = "dialog-planning-edit-paging";
		desc.content = new AXml[] { elXml };
		desc.isModal = true;
		desc.owner = window.getWindowComponent();
		boolean ok = XmlEditorAppDialog2.showDialog(desc);
		if (ok) {
			// mark the edited section as modified
			element.setModified(true);
			// The set starts with the edited ref and is handed to checkPaging before updateAssets
			// sends every ref it then holds.
			Set<AssetRef> updAssets = new HashSet<AssetRef>();
			updAssets.add(tempAssetRef);
			planningModel.checkPaging(tempAssetRef, updAssets);

			updateAssets(updAssets, stateListener);
		}
		else {
			// Cancelling restores the asset tree, discarding any changes made to the element.
			planningModel.restoreAssetTree();
		}
	}
}
