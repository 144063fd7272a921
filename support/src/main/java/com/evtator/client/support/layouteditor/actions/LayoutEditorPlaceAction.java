package com.evtator.client.support.layouteditor.actions;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.asset.placement.AssetPlacementUtil;
import com.evtator.client.support.exception.MessageException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.layouteditor.LayoutEditorManager;
import com.evtator.client.support.layouteditor.PlacementMode;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.model.corpus.generated.AssetBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Action to place assets into a layout editor document.
 */
public class LayoutEditorPlaceAction extends LayoutEditorAction {

	/**
	 * Create a Layout Editor placeholder-planning action to place assets into one box. 
	 * Uses the default {@link PlacementMode#NORMAL normal} placement mode.
	 * @param appSession		the application session
	 * @param model				the Layout Editor model
	 * @param childAssetRef		the child asset to place
	 * @param targetBox			the box to place onto
	 */
	public LayoutEditorPlaceAction(ApplicationSession appSession, LayoutEditorModel model, AssetRef childAssetRef, Box targetBox) {
		super(appSession, model);
		
		// 0 denotes the current version
		assert childAssetRef.getCurrversion() == 0 : "childAssetRef must be the current version";
		this.childAssetRef = childAssetRef;
		// A single box is wrapped so both constructors share the same loop over targetBoxes.
		this.targetBoxes = Collections.singleton(targetBox);
	}

	/**
	 * Create a Layout Editor placeholder-planning action to place assets into boxes of the document.
	 * Uses the default {@link PlacementMode#NORMAL normal} placement mode.
	 * @param appSession		the application session
	 * @param model				the Layout Editor model
	 * @param childAssetRef		the child asset to place
	 * @param targetBoxes		the boxes to place onto
	 */
	public LayoutEditorPlaceAction(ApplicationSession appSession, LayoutEditorModel model, AssetRef childAssetRef, Collection<Box> targetBoxes) {
		super(appSession, model);
		
		assert childAssetRef.getCurrversion() == 0 : "childAssetRef must be the current version";
		this.childAssetRef = childAssetRef;
		this.targetBoxes = targetBoxes;
	}

	public void setMode(PlacementMode mode) {
		// Null falls back to NORMAL, so mode is never null when passed to the placement
		// properties.
		this.mode = mode != null ? mode : PlacementMode.NORMAL;
	}

	// -------------------------------------------------------------------------------------------------------------------

	@Override
	public String getDescription() {
		return appSession.getLocalizedString("placeholder-planning-action-place");
	}

	/**
	 * {@inheritDoc Action#execute()}<p>
	 */
	@Override
	protected void execute() throws UserCancelledException, Throwable {

		if (model.isReadonly()) {
			throw new IllegalStateException(getClass().getName() + " called on readonly model");
		}
		// The model stays locked through any placement selection dialog, bounded at 60000 ms.
		model.lockModel(this, 60000L);
		try {
			executeInternal();
		} finally {
			model.unlockModel(this, true);
		}
	}

	private void executeInternal() throws UserCancelledException, Throwable {
		
		// clone model's document
		this.document = model.cloneDocument(model.getDocument());

		// place a placement on each target box
		for (Box targetBox : targetBoxes) {

			// use the matching box of the cloned document, skip boxes not found there
			targetBox = document.findComponent(targetBox);
			if (targetBox == null)
                continue;

            if (targetBox.isTextBox()) {
            	// Placement in a linked text chain always goes to its first box.
            	targetBox = targetBox.getFirstTextBox();
            	assert (targetBox != null) : "first text box not found";
            }

			// Any exception here stops the loop; earlier placements stay only in the clone, which
			// is then discarded.
			placeChildAsset(targetBox);
			targetBox.getPage().setStateBits(new Integer[]{Integer.valueOf(2)});
		}

		// update model's document
		model.setDocument(document);

		model.setDirty(true);
		model.setModified(true);
		model.setHasUncommittedChanges(true);
	}

	private void placeChildAsset(Box targetBox) throws UserCancelledException, Throwable {

		if (targetBox.isMultiStateObject()) {
			// Multi-state objects never accept a placement.
			throw new MessageException("layout-editor-drop-on-mso");
		}

		// placing an asset marked for delete is not allowed
		if (childAssetRef.getAsset().getDeletion() == AssetBase.AssetDeletionState.MARKED || childAssetRef.getAsset().getDeletion() == AssetBase.AssetDeletionState.PROPOSED) {
			throw new MessageException("layout-editor-cannot-place-deleted-asset", childAssetRef.getName());
		}

		// Checks whether another actual parent relation may be added to the child before any
		// placement is chosen.
		LayoutSupport.checkMoreActualParentRelsAllowed(documentAssetRef, childAssetRef);

		AssetPlacement placement = selectAssetPlacement(this, childAssetRef, documentAssetRef, targetBox);
		// No valid placement under the STRICT policy gives a message worded for the kind of box.
		if (placement == null) {
			if (targetBox.isTextBox())
				throw new MessageException("layout-editor-cannot-place-in-text-box", childAssetRef.getName());
			else
				throw new MessageException("layout-editor-cannot-place-in-picture-box", childAssetRef.getName());
		}

		LayoutEditorManager.PlacementProperties props = new LayoutEditorManager.PlacementProperties().setManualPlacement(true).setMode(mode);
		manager.placeChildPlacement(targetBox, placement, props);
	}

	private AssetPlacement selectAssetPlacement(Action action, AssetRef assetRef, AssetRef documentAssetRef, Box targetBox) throws UserCancelledException, Exception {

		List<AssetPlacement> selections = new ArrayList<AssetPlacement>();
		LayoutSupport.getAssetPlacements(assetRef, documentAssetRef, targetBox, model, AssetPlacement.ValidationPolicy.STRICT, selections);
		if (selections.isEmpty()) {
			return null;

		} else if (selections.size() == 1 || this.mode == PlacementMode.AUTOMATIC) {
			return selections.get(0);

		} else {
			// Candidates are sorted by name so the dialog list and placementsArr share the same
			// order and index.
			AssetPlacementUtil.sortByName(selections);

			ActionData data = new ActionData();
			String title = action.getSession().getLocalizedString("asset-placement-dialog-title-place-asset", documentAssetRef.getName());
			AssetPlacement[] placementsArr = selections.toArray(new AssetPlacement[selections.size()]);
			data.setSelectPlacementDialog("asset-placement-dialog", "table-layout-editor-select-placement", title, null, placementsArr);
			data = pauseAction(data);
			if (data.isCanceled())
				throw new UserCancelledException();
			
			int selectedIndex = data.getSelectedOptionIndex();
			// A negative index means nothing was chosen, which is treated as a cancel.
			if (selectedIndex < 0) 
				throw new UserCancelledException();
			return placementsArr[selectedIndex];
		}
	}

	// --------------------------------------------------------------------------------------------------------------------------------
	// Data
	// --------------------------------------------------------------------------------------------------------------------------------

	/** The child asset to place onto the target box. */
	private AssetRef childAssetRef;
	/** The target boxes for actual placement. */
	private Collection<Box> targetBoxes;
	/** The cloned document the placements are made in. */
	private Document document;
	/** The placement mode. */
	private PlacementMode mode = PlacementMode.NORMAL;
}
