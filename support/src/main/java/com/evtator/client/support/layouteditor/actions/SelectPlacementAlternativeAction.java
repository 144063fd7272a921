/*
 * Offers the alternative placements produced by a box group's layout transformation and replaces
 * the placement of one placeholder box. execute locks the model and runs executeInternal, which
 * finds the group transformation URL, resolves the placed asset and the transformation, and asks
 * it for place commands for just this box. The current placement is filtered out, the user picks
 * from the rest, and the new placement is written directly into the model's live document. Missing
 * data at any step ends the action after a logged warning, or silently, without changes.
 */
package com.evtator.client.support.layouteditor.actions;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layout.commands.LayoutCommandPlace;
import com.evtator.client.support.layouteditor.LayoutEditorManager;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.client.support.transformation.AssetTransformation;
import com.evtator.client.support.transformation.AssetTransformationUtil;
import com.evtator.client.support.transformation.TransformationInput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectPlacementAlternativeAction extends LayoutEditorAction {

	private Box targetPlaceholder;

	public SelectPlacementAlternativeAction(ApplicationSession appSession, LayoutEditorModel model, Box targetPlaceholder) {
		super(appSession, model);
		// The assert message requires documentAssetRef to be the checked-out version, marked by
		// getCurrversion() == -2.
		assert documentAssetRef.getCurrversion() == -2 : "documentAssetRef must be the checkedout version";
		this.targetPlaceholder = targetPlaceholder;
	}

	@Override
	public String getDescription() {
		return appSession.getLocalizedString("placeholder-planning-action-select-alternative");
	}

	@Override
	protected void execute() throws UserCancelledException, Throwable {
		if (model.isReadonly()) {
			throw new IllegalStateException(getClass().getName() + " called on readonly model");
		}

		model.lockModel(this, 60000);
		try {
			executeInternal();
		} finally {
			model.unlockModel(this, true);
		}
	}

	/**
	 * Unlike SelectPlaceableAssetAction, this method edits the model's current document in place
	 * rather than a clone.
	 */
	private void executeInternal() throws UserCancelledException, Throwable {
		List<Box> boxesOfGroup = model.getDocument().getBoxesOfSameGroup(targetPlaceholder);
		assert !boxesOfGroup.isEmpty();

		String transformationUrl = null;
		// A placed target uses its own group transformation URL, even if that is null. An empty
		// target takes the URL from the first placed box in its group whose URL is non-null.
		if (!targetPlaceholder.hasPlacement()) {
			// Find first box in group with a transformation, then use that transformation
			for (Box b : boxesOfGroup) {
				if (b.hasPlacement()) {
					transformationUrl = b.getPlacement().getGroupTransformationUrl();
					if (transformationUrl != null) {
						break;
					}
				}
			}
		} else {
			// Current placement has transformation, use that one
			transformationUrl = targetPlaceholder.getPlacement().getGroupTransformationUrl();
		}
		// Without a group transformation there is nothing to offer, so the action ends with no
		// change.
		if (transformationUrl == null) {
			return;
		}

		// The URL embeds the id of the placed asset, which must still exist for the transformation
		// to be run.
		long childAssetId = AssetTransformationUtil.extractAssetIdFromUrl(transformationUrl);
		AssetRef childAssetRef = model.getAsset(this, childAssetId);
		if (childAssetRef == null) {
			logger.warning("Placed collection asset with id " + childAssetId + " does no longer exist");
			return;
		}
		AssetTransformation transformation = AssetTransformationUtil.getTransformationByUrl(transformationUrl);
		if (transformation == null) {
			logger.warning("Layout group transformation does no longer exist: " + transformationUrl);
			return;
		}
		if (!transformation.isForLayoutGroup()) {
			logger.warning("Transformation is not a layout group transformation: " + transformationUrl);
			return;
		}

		// The properties ask the transformation to include alternatives and to target only this
		// placeholder, so the first command returned is taken as the place command for it.
		TransformationInput input = new TransformationInput(childAssetRef, documentAssetRef, null);
		input.setProperty("evtator.modules.transformation.layout-group.include-alternatives", true);
		input.setProperty("evtator.modules.transformation.layout-group.target-boxes", Collections.singleton(targetPlaceholder));
		LayoutCommandPlace placeCommand = (LayoutCommandPlace) transformation.createCommands(this, input).get(0);
		assert placeCommand.getTargetBox() == targetPlaceholder : "wrong box returned: " + placeCommand.getTargetBox();
		AssetPlacement currentPlacement = null;
		if (targetPlaceholder.hasPlacement()) {
			currentPlacement = targetPlaceholder.getPlacement().getAssetPlacement();
		}
		// This count still includes the current placement. Example: 4 possibilities, one equal to
		// the current placement, so the dialog shows 3. After the choice the box records 3
		// alternatives: the 2 not chosen plus the former placement.
		int countAlternatives = placeCommand.getPossiblePlacements().size();

		// filter out current placement
		List<AssetPlacement> possiblePlacements = new ArrayList<>(countAlternatives);
		for (AssetPlacement pl : placeCommand.getPossiblePlacements()) {
			if (!pl.isEqualTo(currentPlacement, false)) {
				possiblePlacements.add(pl);
			}
		}
		// When filtering leaves nothing, no dialog is shown and the box keeps its placement.
		if (possiblePlacements.isEmpty()) {
			return;	// no alternatives -> bye
		}

		AssetPlacement newPlacement = selectPlacement(this, possiblePlacements);
		// The transformation URL is stored with the new placement, so a later run of this action
		// finds it on the box itself.
		LayoutEditorManager.PlacementProperties props = new LayoutEditorManager.PlacementProperties().setGroupTransformationUrl(transformationUrl).setManualPlacement(true);
		manager.placeChildPlacement(targetPlaceholder, newPlacement, props);
		targetPlaceholder.setPreview(null);
		targetPlaceholder.getPage().setStateBits(new Integer [] { 2 });

		targetPlaceholder.setPlacementAlternativesCount(countAlternatives - 1);	// excl. selected placement
		model.setDirty(true);
		model.setModified(true);
		model.setHasUncommittedChanges(true);
	}

	/**
	 * Shows the placements in the order the transformation returned them, without sorting. A
	 * cancel or a negative index raises UserCancelledException before any change is made.
	 */
	private AssetPlacement selectPlacement(Action action, List<AssetPlacement> placements) throws UserCancelledException {
		ActionData data = new ActionData();
		String title = action.getSession().getLocalizedString("asset-placement-dialog-title-place-asset", documentAssetRef.getName());

		AssetPlacement[] placementsArr = placements.toArray(new AssetPlacement [placements.size()]);
		data.setSelectPlacementDialog("asset-placement-dialog", "table-layout-editor-select-placement", title, null, placementsArr);
		data = pauseAction(data);

		if (data.isCanceled()) {
			throw new UserCancelledException();
		}
		int selectedIndex = data.getSelectedOptionIndex();
		if (selectedIndex < 0) {
			throw new UserCancelledException();
		}
		return placementsArr[selectedIndex];
	}

}
