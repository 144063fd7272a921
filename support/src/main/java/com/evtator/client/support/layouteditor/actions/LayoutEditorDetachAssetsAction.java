package com.evtator.client.support.layouteditor.actions;

import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.collection.CollectionSupport;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.client.support.layouteditor.model.Placement;
import com.evtator.client.support.misc.ListSet;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetRel;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Action to detach assets from the layout editor model.
 * If deleteUserRelation is true, user relations are marked as "deleted"
 */
public class LayoutEditorDetachAssetsAction extends LayoutEditorAction {

	/**
	 * Create a Layout Editor placeholder-planning action to detach assets.
	 * @param appSession		the application session
	 * @param model				the Layout Editor model
	 * @param childAssetRefs	the child assets to remove 
	 */
	public LayoutEditorDetachAssetsAction(ApplicationSession appSession, LayoutEditorModel model, Collection<AssetRef> childAssetRefs, boolean deleteUserRels) {
		super(appSession, model);
		
		// -2 denotes the checked out version
		assert this.documentAssetRef.getCurrversion() == -2 : "documentAssetRef must be the checkedout version";

		this.deleteUserRels = deleteUserRels;
		this.detachAssets = childAssetRefs;
	}

	// -------------------------------------------------------------------------------------------------------------------

	@Override
	public String getDescription() {
		return appSession.getLocalizedString("placeholder-planning-action-detach");
	}

	/**{@inheritDoc Action#execute()}
	 */
	@Override
	protected void execute() throws UserCancelledException, Throwable {

		if (model.isReadonly()) {
			throw new IllegalStateException(getClass().getName() + " called on readonly model");
		}
		model.lockModel(this, 60000L);
		try {
			// Unlike the detach action with factories, this one always works on a cloned document
			// and always replaces the model's document at the end.
			executeInternal();
		} finally {
			model.unlockModel(this, true);
		}
	}

	private void executeInternal() throws UserCancelledException, Throwable {

		// clone document asset ref if we need to update the document asset on server, and clone the document
		if (deleteUserRels) {
			// A temporary ref is used only when user relations may be deleted; otherwise the clone
			// is bound to the model's own ref.
			documentAssetRef = model.getDocumentAssetRef().createTempAssetRef();
		}
		document = model.cloneDocument(model.getDocument(), documentAssetRef);

		// collect the boxes of the assets to detach, skipping content locked ones
		ListSet<Box> detachBoxes = new ListSet<Box>();
		boolean haveUserRel = false;
		for (AssetRef assetRef : this.detachAssets) {
			// A collection asset detaches every box filled from that collection, any other asset
			// only its own boxes.
			if (CollectionSupport.isCollection(assetRef)) {
				detachBoxes.addAll(document.getBoxesByCollection(assetRef.getId()));
			} else {
				detachBoxes.addAll(document.getBoxesByAsset(assetRef.getId()));
			}
			// The relation check stops after the first hit; it only decides whether anything
			// beyond boxes has to be done.
			if (!haveUserRel) {
				if (documentAssetRef.getAsset().struct().getChildAssetRel(assetRef.getAsset(), AssetTyping.AssetRelType.USER) != null) {
					haveUserRel = true;
				}
			}
		}
		// Content locked boxes are removed after collecting so they are neither asked about,
		// detached, nor marked dirty.
		for (Iterator<Box> iter=detachBoxes.iterator(); iter.hasNext(); ) {
			Box box = iter.next();
			if (box.isContentLocked())
				iter.remove();
		}
		// The action returns early only when there are no boxes and no user relation would be
		// deleted.
		if (detachBoxes.isEmpty() && (!deleteUserRels || !haveUserRel)) {
			return;
		}

		// ask the user for confirmation
		if (!detachBoxes.isEmpty()) {
			showConfirmDialog(detachBoxes);
			// perform detach asset placement
			detachPlaceholders(detachBoxes);
		}

		// perform the user relation deletion
		if (deleteUserRels) {
			for (AssetRef assetRef : this.detachAssets) {
				ChildAssetRel userRel = documentAssetRef.getAsset().struct().getChildAssetRel(assetRef.getAsset(), AssetTyping.AssetRelType.USER);
				// Relations already marked deleted are skipped so each one is deleted and logged
				// once.
				if (userRel != null && !userRel.isDeleted()) {
					logger.info("deleting user relation from " + documentAssetRef.getDisplayName() + " to child asset " + assetRef.getDisplayName());
					userRel.delete();
				}
			}
		}

		// set page dirty
		for (Box box : detachBoxes) {
			box.getPage().setStateBits(new Integer[]{Integer.valueOf(2)});
		}

		// update document asset if modified
		if (documentAssetRef.getAsset().isNewDeletedOrModifiedRecursive()) {
			updateDocumentAssetOnServer(documentAssetRef);
		}

		// update model's document with the cloned one
		model.setDocument(document);

		model.refreshChildAssets(this);
		model.setDirty(true);
		model.setModified(true);
		model.setHasUncommittedChanges(true);
	}

	private void showConfirmDialog(ListSet<Box> detachBoxes) throws UserCancelledException {
		String title = appSession.getLocalizedString("placeholder-planning-detach-placement-confirm-title");
		String message = appSession.getLocalizedString(detachBoxes.size() == 1
				? "placeholder-planning-detach-placement-confirm-message"
						: "placeholder-planning-detach-placements-confirm-message");

		ActionData data = new ActionData();
		data.setConfirmDialog(title, message);
		data = pauseAction(data);
		if (data.isCanceled())
			throw new UserCancelledException();
	}

	private void detachPlaceholders(Collection<Box> boxes) {
		
		for (Box box : boxes) {
			if (box.hasPlacement()) {
				Placement placement = box.getPlacement();
				assert placement != null : "no placement in placeholder " + box;

				box.detachPlacement();
				box.setPreview(null);
				if (placement.getCollectionId() > 0) {
					// A collection placement counts the detached asset as one more alternative;
					// other placements reset the count to zero.
					box.setPlacementAlternativesCount(box.getPlacementAlternativesCount() + 1); // exsisting + 1 for detached
				} else {
					box.setPlacementAlternativesCount(0);
				}	
				
				logger.info("detach asset "
						+ placement.getAssetRef().getDisplayName() + " (element idx " + placement.getElementIndex() + ") from asset " + documentAssetRef.getDisplayName()
						+ " and placeholder " + box);
			}
		}

		// validate alternatives of all groups of processed placeholders
		Set<Integer> doneGroups = new HashSet<Integer>();
		for (Box box : boxes) {
			// Group -1 means ungrouped, so each such box is validated alone; every real group is
			// validated once.
			if (box.getGroupId() == -1 || doneGroups.add(box.getGroupId())) {
				model.validatePlacementAlternativesOfGroupLocal(box.getDocument().getBoxesOfSameGroup(box));
			} 
		}
	}

	// --------------------------------------------------------------------------------------------------------------------------------
	// Data
	// --------------------------------------------------------------------------------------------------------------------------------

	private boolean deleteUserRels;
	/** The child asset refs whose reference will be deleted - document asset ref may be updated. */
	private final Collection<AssetRef> detachAssets;
	/** The cloned document whose boxes are detached. */
	private Document document;
}
