/*
 * Edits the annotation or description text of the selected elements. Which of the two is edited is
 * fixed at construction from the action XML's type attribute. Enabling depends on the usual
 * planning guards plus a planning preference that can switch editing off separately for parent and
 * child selection mode. When performed, each selected asset is deep-cloned once, and the matching
 * elements of those clones are collected. An EditElementAttributesAction is then run through the
 * ActionManager with a progress dialog. It creates a new version only when that text kind is
 * versioned and at least one collected element has an actual element.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.javaclient.planning.PlanningPanel;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.planning.EditElementAttributesAction;
import com.evtator.client.support.planning.PlanningUtil;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Edit the text of assets sections. Opens an edit dialog and updates the asset section with the edited text. The
 * sections of temporary copies of the selected assets are updated.
 */
public class EditElementTextUIAction extends EditElementsUIAction {

	/**
	 * The constructor accepts only these two values for type and throws IllegalArgumentException
	 * for anything else, including a missing attribute. After construction, type is always one of
	 * them.
	 */
	private static String TYPE_ANNOTATION = "annotation";
	private static String TYPE_DESCRIPTION = "description";
	private String type;


	public EditElementTextUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
		type = actionXml.get("@type");

		if (TYPE_ANNOTATION.equals(type) || TYPE_DESCRIPTION.equals(type)) {
			// ok
		}
		else {
			throw new IllegalArgumentException("Illegal action type '" + type + "'. Must be either '" + TYPE_ANNOTATION + "'  or '" + TYPE_DESCRIPTION + "'");
		}

		// The enabled state is computed only after type is set, because the preference key checked
		// there is built from type.
		setEnabled(calculateEnabledState());
	}


	@Override
	public boolean calculateEnabledState() {
		PlanningModel planningModel = planningModelRef.getService();
		if (appSession.isOnline() && planningModel != null && !planningModel.isReadOnlyPlanning()
			&& planningModel.hasPermissionPlanningDescription() && planningModel.isTargetPlanning()
			&& !planningModel.isUpdateInProgess() && tileSelection.size() > 0) {
			String prefKey;
			// For example, type "description" in main selection mode gives the key
			// editable_parent_description. A preference that is not set counts as editable,
			// because of the default true.
			if (planningModel.getPlanningCanvas().isPrefMainSelectionMode()) {
				prefKey = "editable_parent_" + type;
			}
			else {
				prefKey = "editable_child_" + type;
			}
			boolean isDescriptionEditable = PlanningUtil.getPlanningPreferences(appSession).getAttrBoolean(prefKey, true);
			if (!isDescriptionEditable) {
				return false;
			}
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public void uiActionPerformed(ActionEvent e) throws Exception {
		logger.finer(getClass().getName() + ".uiActionPerformed:" + e);

		final PlanningModel planningModel = planningModelRef.getService();
		if (planningModel == null) {
			return;
		}

		Tile[] selection;
		// When triggered from a planning text menu item, only that item's tile is edited, whatever
		// the current tile selection is.
		if (e.getSource() instanceof PlanningPanel.PlanningTextMenuItem) {
			selection = new Tile[] { ((PlanningPanel.PlanningTextMenuItem) e.getSource()).getTile() };
		}
		else {
			selection = tileSelection.getTiles();
		}

		if (selection == null || selection.length == 0) {
			return;
		} // nothing selected

		Set<AssetRef> assetSet = new HashSet<AssetRef>();

		List<AssetElement> elements = new ArrayList<AssetElement>();

		// find selected elements either from main or children
		boolean hasActualElements = false;
		for (int ii = 0; ii < selection.length; ii++) {
			if (selection[ii].getElement() != null) {
				Asset asset = selection[ii].getAsset();
				// One clone is reused per asset, so several tiles on the same asset edit the same
				// temporary copy.
				AssetRef assetRef = getTempAssetRef(asset, assetSet);

				AssetElement el = selection[ii].getElement();

				if (el != null) {
					// The element with the same type and index is looked up in the clone, so the
					// edit never touches the tile's own asset.
					AssetElement el2 = assetRef.getAsset().struct().getAssetElementByIndexEx(el.getType(), el.getIdx());
					elements.add(el2);

					// One element with an actual element is enough to make the whole batch
					// eligible for a new version.
					AssetElement actualEl = el2.struct().getActualElement();
					if (actualEl != null) {
						hasActualElements = true;
					}
				}
			}
		}

		// determine versioning state
		boolean isVersioned;
		if (TYPE_ANNOTATION.equals(type)) {
			isVersioned = planningModel.isElementAnnotationVersioned();
		}
		else {
			isVersioned = planningModel.isElementDescriptionVersioned();
		}

		// For example, if annotations are versioned but no collected element has an actual
		// element, the annotations are edited without a new version.
		boolean createNewVersion = isVersioned && hasActualElements;

		// execute the action
		AssetRef[] assetRefs = assetSet.toArray(new AssetRef[assetSet.size()]);
		EditElementAttributesAction action = new EditElementAttributesAction(appSession, assetRefs, elements, type, createNewVersion);
		action.setOwner(window);
		action.setActionController(defaultActionController);

		// The action runs under ActionManager with a progress dialog titled by the action's
		// description. Its outcome goes to defaultActionStateListener.
		Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(window, action.getDescription(), action, false);
		ActionManager.execute(action, progressDialog, defaultActionStateListener);
	}

	/**
	 * Gets a temporary asset ref from the list of given asset refs. A temp asset ref that contains the given asset
	 * is returned or a new temp asset ref is created. The list of temporary asset refs is updated if a new one has
	 * been created.
	 */
	private AssetRef getTempAssetRef(Asset asset, Set<AssetRef> assetRefSet) {
		// The stored asset is the deep clone, so a later tile on the same asset finds it only if
		// Asset.equals treats the clone as equal to the original. Otherwise a second clone is
		// created and added to the set.
		AssetRef tempAssetRef;
		for (Iterator<AssetRef> iterator = assetRefSet.iterator(); iterator.hasNext();) {
			tempAssetRef = iterator.next();
			if (tempAssetRef.getAsset().equals(asset)) {
				return tempAssetRef;
			}
		}
		tempAssetRef = new AssetRef(asset.cloneDeep());
		assetRefSet.add(tempAssetRef);
		return tempAssetRef;
	}

	/**
	 * Returns true where EditElementsUIAction returns false.
	 */
	@Override
	protected boolean performReload() {
		return true;
	}

}
