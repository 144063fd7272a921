package com.evtator.client.support.layouteditor.actions;

import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.DocumentComponent;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.client.support.layouteditor.model.Placement;
import com.evtator.client.support.misc.ListSet;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetRel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Action to detach assets from the layout editor model.
 * If deleteUserRelation is true, user relations are marked as "deleted"
 */
public class LayoutEditorDetachAction extends LayoutEditorAction {

	/**
	 * Create a Layout Editor placeholder-planning action to detach elements.
	 * @param appSession		the application session
	 * @param model				the Layout Editor model
	 * @param boxes				the boxes to detach placements of
	 */
	public static LayoutEditorDetachAction newDetachElementsAction(ApplicationSession appSession, LayoutEditorModel model, Collection<Box> boxes) {

		// Element detach only clears placements; no user relations are deleted, and boxes without
		// a placement are filtered out later.
		return new LayoutEditorDetachAction(appSession, model, false, boxes, null, null);
	}

	/**
	 * Create a Layout Editor placeholder-planning action to detach assets.
	 * @param appSession		the application session
	 * @param model				the Layout Editor model
	 * @param childAssetRefs	the child assets to remove 
	 */
	public static LayoutEditorDetachAction newDetachAssetsAction(ApplicationSession appSession, LayoutEditorModel model, Collection<AssetRef> childAssetRefs) {

		// Asset detach always deletes the user relations to the given children, in addition to
		// clearing their placements.
		return new LayoutEditorDetachAction(appSession, model, true, null, childAssetRefs, null);
	}

	/**
	 * Create a Layout Editor placeholder-planning action to detach assets in collections.
	 * @param appSession		the application session
	 * @param model				the Layout Editor model
	 * @param collectionIds		the collection asset IDs to detach assets from
	 */
	public static LayoutEditorDetachAction newDetachCollectionsAction(ApplicationSession appSession, LayoutEditorModel model, Collection<Long> collectionIds, boolean deleteUserRel) {

		// Whether user relations to the collections are deleted is left to the caller here.
		return new LayoutEditorDetachAction(appSession, model, deleteUserRel, null, null, collectionIds);
	}

	// -------------------------------------------------------------------------------------------------------------------

	/**
	 * Private constructor, use provided new...Action methods to create actions. 
	 * @param model			the Layout Editor model to apply the action to	
	 */
	private LayoutEditorDetachAction(ApplicationSession appSession, LayoutEditorModel model, boolean deleteUserRels, Collection<Box> boxes, Collection<AssetRef> childAssetRefs, Collection<Long> collectionIds) {
		// The superclass supplies documentAssetRef, model, appSession and logger used below.
		super(appSession, model);

		// -2 denotes the checked out version
		assert this.documentAssetRef.getCurrversion() == -2 : "documentAssetRef must be the checkedout version";

		this.deleteUserRels = deleteUserRels;
		this.detachPlaceholders = boxes;
		this.detachAssets = childAssetRefs;
		this.detachCollectionIds = collectionIds;
	}

	// -------------------------------------------------------------------------------------------------------------------

	@Override
	public String getDescription() {
		return appSession.getLocalizedString("placeholder-planning-action-detach");
	}

	/**
	 * {@inheritDoc Action#execute()}<p>
	 */
	@Override
	protected void execute() throws UserCancelledException, Throwable {

		if (model.isReadonly()) {
			throw new IllegalStateException(getClass().getName() + " called on readonly model");
		}
		// The model stays locked for the whole detach, including the confirmation dialog, so the
		// wait is bounded at 60000 ms.
		model.lockModel(this, 60000L);
		try {
			executeInternal();
		} finally {
			// The unlock sits in finally so a cancel or failure never leaves the model locked.
			model.unlockModel(this, true);
		}
	}

	private void executeInternal() throws UserCancelledException, Throwable {

		// A ListSet keeps each child id once, so a duplicate asset or collection id matches its
		// relations only once.
		Set<Long> detachChildAssetIds = new ListSet<Long>();

		this.document = model.getDocument();
		
		// clone document asset ref and document if we need to update the document asset on server
		if (deleteUserRels) {
			// The ref and document are cloned only when relations will be deleted, so the model's
			// document is untouched until setDocument at the end.
			documentAssetRef = document.getDocumentAssetRef().createTempAssetRef();
			document = model.cloneDocument(document, documentAssetRef);
		}

		// may be detach by collection...
		if (detachCollectionIds != null) {
			// Collection ids are also used as child ids, so the user relations to the collection
			// assets themselves get deleted.
			detachPlaceholders = new ArrayList<Box>();
			for (Long collectionId : detachCollectionIds) {
				detachPlaceholders.addAll(document.getBoxesByCollection(collectionId));
			}
			detachChildAssetIds.addAll(detachCollectionIds);

		// ... or detach by assets...
		} else if (detachAssets != null) {
			detachPlaceholders = new ArrayList<Box>();
			for (AssetRef assetRef : detachAssets) {
				// A missing boxes-by-asset result must be empty rather than null, since addAll is
				// applied directly.
				detachPlaceholders.addAll(document.getBoxesByAsset(assetRef.getId()));
				detachChildAssetIds.add(assetRef.getId());
			}
			
		// ... or detach for selected boxes (only boxes with a placement, each once)
		} else {
			ArrayList<Box> tmp = new ArrayList<Box>();
			
			// This branch needs the boxes from newDetachElementsAction; the other factories pass
			// null here.
			for (Box box : detachPlaceholders) {
				if (box.isTextBox())
					box = box.getFirstTextBox();
				if (box.hasPlacement() && DocumentComponent.findComponent(tmp, box) == null) {
					tmp.add(box);
				}				
			}
			detachPlaceholders = tmp;
		}

		// determine user relations to delete
		if (deleteUserRels) {
			for (ChildAssetRel childRel : documentAssetRef.getAsset().struct().getChildAssetRelIter(AssetTyping.AssetRelType.USER)) {
				if (detachChildAssetIds.contains(childRel.getChildAsset())) {
					detachChildRels.add(childRel);
				}
			}
		}
		// Nothing to detach and no relation to delete ends the action before the dialog, so the
		// user is not asked in vain.
		if (detachPlaceholders.isEmpty() && detachChildRels.isEmpty()) {
			return;
		}

		// ask the user for confirmation
		showConfirmDialog();

		// perform the relation deletion and/or the detach placement
		detachPlaceholders(detachPlaceholders);
		if (deleteUserRels) {
			for (ChildAssetRel childRel : detachChildRels) {
				// Relations already marked deleted are skipped so a repeated id never deletes or
				// logs twice.
				if (!childRel.isDeleted()) {
					logger.info("deleting user relation from " + documentAssetRef.getDisplayName() + " to child asset " + childRel.getChildAsset());
					childRel.delete();
				}
			}
		}

		// set page dirty
		for (Box box : detachPlaceholders) {
			// State bit 2 marks the page as changed; a page holding several detached boxes is set
			// more than once, which is harmless.
			box.getPage().setStateBits(new Integer[]{Integer.valueOf(2)});
		}

		// update document asset if modified
		if (documentAssetRef.getAsset().isNewDeletedOrModifiedRecursive()) {
			updateDocumentAssetOnServer(documentAssetRef);
		}

		// update model's document if new document has been created.
		if (model.getDocument() != document) {
			model.setDocument(document);
		}

		model.refreshChildAssets(this);
		model.setDirty(true);
		model.setModified(true);
		model.setHasUncommittedChanges(true);
	}

	private void showConfirmDialog() throws UserCancelledException {
		String title = appSession.getLocalizedString("placeholder-planning-detach-placement-confirm-title");
		// The message text depends on the box count: one box picks the singular key, any other
		// count the plural key.
		String message = appSession.getLocalizedString(this.detachPlaceholders.size() == 1
				? "placeholder-planning-detach-placement-confirm-message"
						: "placeholder-planning-detach-placements-confirm-message");

		ActionData data = new ActionData();
		data.setConfirmDialog(title, message);
		// pauseAction waits for the user's answer; a cancel aborts the whole action with nothing
		// yet changed.
		data = pauseAction(data);
		if (data.isCanceled())
			throw new UserCancelledException();
	}

	private void detachPlaceholders(Collection<Box> boxes) {

		for (Box box : boxes) {
			// Boxes without a placement are skipped here but still take part in the group check
			// below.
			if (box.hasPlacement()) {
				Placement placement = box.getPlacement();
				assert placement != null : "no placement in placeholder " + box;

				box.detachPlacement();
				box.setPreview(null);
				if (placement.getCollectionId() > 0) {
					// A collection placement keeps its alternatives and counts the detached one as
					// a new alternative; any other placement drops to zero alternatives.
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
			// Ungrouped boxes (group -1) are each checked alone; a group is checked only the first
			// time one of its boxes is met.
			if (box.getGroupId() == -1 || doneGroups.add(box.getGroupId())) {
				model.validatePlacementAlternativesOfGroupLocal(box.getDocument().getBoxesOfSameGroup(box));
			} 
		}
	}

	// --------------------------------------------------------------------------------------------------------------------------------
	// Data
	// --------------------------------------------------------------------------------------------------------------------------------

	private boolean deleteUserRels;
	/** The boxes whose placements to detach - document asset ref may be updated. */
	private Collection<Box> detachPlaceholders;
	/** The child asset refs whose reference will be deleted - document asset ref may be updated. */
	private final Collection<AssetRef> detachAssets;
	/** The child relations to delete - document asset ref may be updated. */
	private final ArrayList<ChildAssetRel> detachChildRels = new ArrayList<ChildAssetRel>();
	/** The collection ids whose elements will be removed - document asset ref may be updated. */
	private final Collection<Long> detachCollectionIds;
	/** Document, cloned if the document asset must be updated on server. */
	private Document document;
}
