/*
 * Lets the user pick an asset to place into a layout box and applies the choice to a cloned copy
 * of the document. execute takes the model lock and runs executeInternal. That method queries the
 * checked-out assets, turns them into possible placements for the target box with
 * getAssetPlacements, and shows either an info dialog or the selection dialog built by
 * selectPlacement. Only after a placement has been made is the clone installed with
 * model.setDocument and flagged as dirty, modified and uncommitted. A cancel, or an empty result,
 * leaves the model's document as it was.
 */
package com.evtator.client.support.layouteditor.actions;

import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.asset.placement.AssetPlacementUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.layouteditor.LayoutEditorManager;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.support.fj.IterableFj;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

public class SelectPlaceableAssetAction extends LayoutEditorAction {

	/**
	 * Starts as the caller's box and is replaced in executeInternal by its counterpart in the
	 * cloned document, or by that box's first text box; getAssetPlacements reads this field, so it
	 * must be replaced before that call.
	 */
	private Box targetBox;
	private Document document;

	public SelectPlaceableAssetAction(ApplicationSession appSession, LayoutEditorModel model,
			Box targetBox) {
		super(appSession, model);
		this.targetBox = targetBox;
	}

	@Override
	public String getDescription() {
		return appSession.getLocalizedString("layout-editor-action-select-placeable-asset");
	}

	@Override
	protected void execute() throws UserCancelledException, Throwable {
		if (model.isReadonly()) {
			throw new IllegalStateException(getClass().getName() + " called on readonly model");
		}

		// The finally block releases the lock whether executeInternal returns, throws an error or
		// throws UserCancelledException.
		model.lockModel(this, 60000);
		try {
			executeInternal();
		} finally {
			model.unlockModel(this, true);
		}
	}

	private void executeInternal() throws UserCancelledException, Throwable {
		// All edits go to this clone, so a cancelled dialog or an empty search discards them; the
		// model only sees them at setDocument below.
		document = model.cloneDocument(model.getDocument());
		// Resolves the caller's box inside the clone; null means the box no longer exists there,
		// and the action ends without any change.
		targetBox = document.findComponent(targetBox);
		if (targetBox == null) {
			return;
		}
		// For a text box the placement goes into the first text box that getFirstTextBox returns.
		if (targetBox.isTextBox()) {
			targetBox = targetBox.getFirstTextBox();
		}

		LayoutEditorModel.OrderDef orderDef[] = { new LayoutEditorModel.OrderDef("@name", true) };
		// The query results come back ordered ascending by "@name".
		List<AssetRef> assetRefs = model.executeCheckedOutQuery(this, orderDef);
		Iterable<AssetPlacement> possiblePlacements = getAssetPlacements(assetRefs, documentAssetRef);
		if (logger.isLoggable(Level.INFO)) {
			logger.info("found " + IterableFj.toList(possiblePlacements).size() + " possible placements for the target box " + targetBox.toDebugString());
		}
		// With no candidates the user only gets an info message, and the clone is dropped.
		if (!IterableFj.exists(possiblePlacements)) {
			ActionData data = new ActionData();
			data.setInfoDialog(appSession.getLocalizedString("info"), appSession.getLocalizedString("layout-editor-searchplacement-noresult-msg"));
			data = pauseAction(data);
		} else {
			AssetPlacement newPlacement = selectPlacement(possiblePlacements);
			// This parent-relation check runs before placeChildPlacement, so a failure here stops
			// the action before anything is placed in the clone.
			LayoutSupport.checkMoreActualParentRelsAllowed(documentAssetRef, newPlacement.getAssetRef());

			LayoutEditorManager.PlacementProperties props = new LayoutEditorManager.PlacementProperties().setManualPlacement(true);
			manager.placeChildPlacement(targetBox, newPlacement, props);
			targetBox.setPreview(null);
			targetBox.getPage().setStateBits(new Integer [] { 2 });
			
			// The other boxes in the target's group are revalidated locally because one box in the
			// group has just received a new placement.
			model.validatePlacementAlternativesOfGroupLocal(document.getBoxesOfSameGroup(targetBox));
			
			model.setDocument(document);
			model.setDirty(true);
			model.setModified(true);
			model.setHasUncommittedChanges(true);
		}
	}

	/**
	 * Frame assets are skipped; every other asset adds its STRICT-validated placements for the
	 * current targetBox to one shared list. An empty collection gives an empty result.
	 */
	private Iterable<AssetPlacement> getAssetPlacements(Collection<AssetRef> assetRefs, AssetRef documentAssetRef) {
		List<AssetPlacement> result = new LinkedList<AssetPlacement>();
		for (AssetRef assetRef : assetRefs) {
			if (LayoutSupport.isFrameAsset(assetRef)) {
				// Not allowed to place frame assets
				continue;
			}
			LayoutSupport.getAssetPlacements(assetRef, documentAssetRef, targetBox, model, AssetPlacement.ValidationPolicy.STRICT, result);
		}
		return result;
	}

	/**
	 * Sorts by name and keeps that array, so the index the dialog returns points into the same
	 * order the user saw. A cancel or a negative index throws UserCancelledException, and the
	 * clone is then never installed.
	 */
	private AssetPlacement selectPlacement(Iterable<AssetPlacement> placements) throws UserCancelledException {
		ActionData data = new ActionData();
		String title = appSession.getLocalizedString("asset-placement-dialog-title-place-asset", documentAssetRef.getName());
		
		AssetPlacement[] placementsArr = IterableFj.sort(placements, AssetPlacementUtil.getComparatorByName()).toList().toArray(new AssetPlacement [0]);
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
