/*
 * Edits the placement relations of the selected planning tiles in an XML editor dialog. Enabling
 * requires an online, writable planning with element permission, no running update, a root asset
 * ref, a selection mode other than main, and at least one selected tile. Every selected tile must
 * also have an element relation. When performed, the parent-side relation matching each tile's
 * child relation is looked up in the asset from the planning model's asset ref map. That
 * relation's version is raised and it is marked for a geometry update. The relations are then
 * shown as XML: OK passes the touched assets to updateAssets, while any other result calls
 * restoreAssetTree on the planning model.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.XMLDialogDescription;
import com.evtator.client.uisupport.application.XmlEditorAppDialog2;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.ParentAssetElementRel;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EditElementRelUIAction extends PlanningUIAction {

	public EditElementRelUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
	}

	@Override
	public boolean calculateEnabledState() {
		PlanningModel planningModel = planningModelRef.getService();
		if (!appSession.isOnline() || planningModel == null) {
			return false;
		}

		if (planningModel.isReadOnlyPlanning() || planningModel.isUpdateInProgess()) {
			return false;
		}
		if (!planningModel.hasPermissionPlanningElement()) {
			return false;
		}
		if (tileSelection.isMainSelectionMode()) {
			return false;
		}
		AssetRef rootAssetRef = planningModel.getRootAssetRef();
		if (rootAssetRef == null) {
			return false;
		}

		if (tileSelection.size() == 0) {
			return false;
		}

		// A single tile without an element relation disables the action for the whole selection.
		boolean hasNoPlacement = false;
		for (Tile tile : tileSelection.getTiles()) {
			hasNoPlacement |= tile.getElementRel() == null;
		}
		if (hasNoPlacement) {
			return false;
		}

		return true;
	}

	@Override
	public void planningUIActionPerformed(ActionEvent e, ActionStateListener stateListener) throws Exception {
		logger.finer(getClass().getName() + ".uiActionPerformed:" + e);

		final PlanningModel planningModel = planningModelRef.getService();
		if (planningModel == null) {
			return;
		}

		Tile[] selection = tileSelection.getTiles();
		if (selection == null || selection.length == 0) {
			return;
		} // nothing selected

		// assetMap caches refs by asset id, so each asset is looked up in the model only once.
		// assetSet collects the distinct refs to update. These refs come straight from the
		// planning model, so the changes below go into the assets the model holds, which is why a
		// cancelled dialog restores the asset tree.
		Set<AssetRef> assetSet = new HashSet<AssetRef>();
		Map<Long, AssetRef> assetMap = new HashMap<Long, AssetRef>();

		List<ParentAssetElementRel> elementRels = new ArrayList<ParentAssetElementRel>();

		// find selected elements
		for (int ii = 0; ii < selection.length; ii++) {
			// Tiles without an element are skipped entirely, and their assets are not added to the
			// update set.
			if (selection[ii].getElement() != null) {
				Asset asset = selection[ii].getAsset();
				AssetRef assetRef = assetMap.get(asset.getIdO());
				if (assetRef == null) {
					Long assetId = selection[ii].getAsset().getIdO();
					assetRef = planningModel.getAssetRefTreeMap().get(assetId);
					assetMap.put(asset.getIdO(), assetRef);
				}

				assetSet.add(assetRef);

				// only elements that have a placement line are edited
				ChildAssetElementRel rel = selection[ii].getElementRel();
				if (rel != null) {
					// Finds, in the selected asset, the parent-side relation that corresponds to
					// the tile's child relation. The version bump and geometry flag are applied
					// before the dialog opens, so on cancel only restoreAssetTree undoes them.
					ParentAssetElementRel tmpRel = AssetUtil.getParentAssetElementRel(assetRef.getAsset(),
						rel.getChildIdx(), rel.getParentAsset(), rel.getParentCurrversion(), rel.getParentIdx(), rel.getType(), rel.getRelIdx());
					elementRels.add(tmpRel);
					tmpRel.increaseVersion();
					tmpRel.getAssetRelEx().setHasUpdateGeometry(true);
				}
			}
		}

		// If no tile had a relation, nothing has been changed, so the method returns without
		// updating or restoring.
		if (elementRels.size() == 0) {
			return;
		}

		boolean isOk = editElementRels(elementRels);
		if (isOk) {
			updateAssets(assetSet, stateListener);
		}
		else {
			planningModel.restoreAssetTree();
		}
	}

	/**
	 * Shows the relations' XML in the relation-edit dialog, with the session's table generators,
	 * and returns true only if the dialog reports OK.
	 */
	public boolean editElementRels(List<ParentAssetElementRel> elementRels) throws XMLEditorException {
		AXml[] elXml = new AXml[elementRels.size()];
		for (int ii = 0; ii < elementRels.size(); ii++) {
			elXml[ii] = elementRels.get(ii).xml();
		}

		XMLDialogDescription desc = new XMLDialogDescription();
		desc.type = "dialog-planning-edit-asset-element-relation";
		desc.content = elXml;
		desc.cachedTableGenerator = appSession.getCachedTableGenerator();
		// Unlike EditElementsUIAction.editElements, the table filter uses only the session's own
		// domain access, not the domains of the edited assets.
		desc.filteredCachedTableGenerator = appSession.getFilteredCachedTableGenerator(new DomainAccess[] { appSession.getDomainAccess() },
			true, false);
		desc.isModal = true;
		desc.owner = window.getWindowComponent();
		boolean isOk = XmlEditorAppDialog2.showDialog(desc);
		return isOk;
	}
}
