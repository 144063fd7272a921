/*
 * Refreshes placed content either for the whole document through the renderer or for chosen boxes
 * by flagging them for update. execute checks that the model is writable and picks the mode by
 * whether targetBoxes is null. The document mode commits pending changes first, then, under the
 * model lock, renders, uploads modified assets, rebuilds the document from the registered asset
 * and refreshes the placement alternatives of the affected groups. The box mode, under the lock,
 * marks each eligible placed box and its page and sets the model flags when at least one box
 * changed. The static isContentUpdatePossible decides whether a box is eligible.
 */
package com.evtator.client.support.layouteditor.actions;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.asset.placement.AssetPlacementTransformation;
import com.evtator.client.support.asset.placement.AssetPlacementUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layouteditor.RenderResult;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.DocumentComponent;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.client.support.layouteditor.model.Placement;
import com.evtator.client.support.transformation.AssetTransformation;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetRel;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

public class UpdateContentAction extends LayoutEditorAction {

	/**
	 * A null value, left by the two-argument constructor, selects whole-document mode.
	 */
	private Collection<Box> targetBoxes;
	/**
	 * Used only in box mode: it allows boxes already in state 10 and relations without the
	 * update-content flag.
	 */
	private boolean force;
	private boolean showConfigDialogs;
	private Document document;

	public UpdateContentAction(ApplicationSession appSession, LayoutEditorModel model) {
		super(appSession, model);
	}

	public UpdateContentAction(ApplicationSession appSession, LayoutEditorModel model, Collection<Box> targetBoxes) {
		super(appSession, model);
		this.targetBoxes = targetBoxes;
	}

	public void setForce(boolean force) {
		this.force = force;
	}

	public void setShowConfigDialogs(boolean showConfigDialogs) {
		this.showConfigDialogs = showConfigDialogs;
	}

	@Override
	public String getDescription() {
		return appSession.getLocalizedString("layout-editor-action-update-content");
	}

	@Override
	protected void execute() throws UserCancelledException, Exception {
		if (model.isReadonly()) {
			throw new IllegalStateException(getClass().getName() + " called on readonly model");
		}

		if (targetBoxes != null) {
			updateContentOfSelectedBoxes();
		} else {
			updateContentOfDocument();
		}
	}
	
	private void updateContentOfDocument() throws UserCancelledException, Exception {
		// Pending edits are committed by a separate action before the lock is taken, so the
		// renderer works from the committed state.
		if (model.hasUncommittedChanges()) {
			CommitChangesAction action = new CommitChangesAction(AbstractApplication.getInstance().getSession(), model);
			executeNextEx(action);
		}
		
		model.lockModel(this, 60000);
		try {
			updateContentOfDocumentInternal();
		} finally {
			model.unlockModel(this, true);
		}
	}

	private void updateContentOfDocumentInternal() throws Exception {
		logger.info("update geometry of document " + documentAssetRef.getDisplayName());
		// The renderer gets a temporary asset ref, while the rebuild below uses the registered ref
		// that model.getDocumentAssetRef returns.
		documentAssetRef = documentAssetRef.createTempAssetRef();
		Document document = model.getDocument();

		RenderResult renderResult = manager.callRendererToUpdateContent(document, documentAssetRef);
		// The finally block always finishes and releases the renderer's RMI command, even if the
		// upload or the rebuild fails.
		try {
			updateAssetsOnServer(renderResult.modifiedAssetRefs);

			// get layout asset again (latest version) and rebuild the document
			AssetRef registeredAssetRef = model.getDocumentAssetRef();
			assert registeredAssetRef.isRegistered();
			assert registeredAssetRef.getCcn(0) >= documentAssetRef.getCcn(0);

			document = renderResult.document.rebuildDocumentFromAsset(registeredAssetRef, true);
			if (!appSession.isWebSession()) {
				manager.updatePagePreviews(document);
			}
			model.setDocument(document);
			model.refreshChildAssets(this);
			document.refreshPlacements();
			model.setHasUncommittedChanges(false);
			model.setDirty(true);

			// Only boxes among the refreshed uids that carry a group id other than -1 are
			// collected; the set removes duplicates when several boxes share one group.
			Set<Integer> refreshGroupIds = new HashSet<>();
			for (String uid : renderResult.refreshUids) {
				DocumentComponent component = document.getComponentByExternalId(uid);
				if (component != null && component.isBox()) {
					int groupId = ((Box) component).getGroupId();
					if (groupId != -1) {
						refreshGroupIds.add(groupId);
					}
				}
			}

			// Web sessions refresh synchronously against the rebuilt document, other sessions
			// asynchronously. Errors are only logged, so the document check and the RMI cleanup
			// still run.
			if (!refreshGroupIds.isEmpty()) {
				try {
					if (appSession.isWebSession()) {
						model.refreshPlacementAlternativesOfGroups(this, document, refreshGroupIds);
					} else {
						model.refreshPlacementAlternativesOfGroupsAsync(appSession, refreshGroupIds);
					}
				} catch (Throwable e) {
					logger.log(Level.WARNING, "Error refreshing placement alternatives", e);
				}
			}

			document.checkDocument();

		} finally {
			renderResult.rmiCommand.executeNextSync(2);
			renderResult.rmiCommand.release();
		}
	}

	private void updateContentOfSelectedBoxes() throws UserCancelledException, Exception {
		model.lockModel(this, 60000);
		try {
			updateContentOfSelectedBoxesInternal();
		} finally {
			model.unlockModel(this, true);
		}
	}
	
	/**
	 * Returns false when the document has no ACTUAL relation to the child, and false when the
	 * child is checked out inside this document. Otherwise it returns isForce or the relation's
	 * update-content flag. Example: isForce false and the flag false gives false; isForce true
	 * gives true.
	 */
	public static boolean isContentUpdatePossible(AssetRef documentAssetRef, AssetRef childAssetRef, boolean isForce) {
		ChildAssetRel assetRel = documentAssetRef.getAsset().struct().getChildAssetRel(childAssetRef.getId(), 0, AssetTyping.AssetRelType.ACTUAL);
		if (assetRel == null) {
			return false;
		}
		if (childAssetRef.getAsset().getCheckedOutInsideId() == documentAssetRef.getAsset().getId()) {
			// child asset is checked out inside this document
			return false;
		}
		return isForce || assetRel.isHasUpdateContent();
	}

	private void updateContentOfSelectedBoxesInternal() throws Exception {
		document = model.getDocument();

		// Boxes that no longer exist in the document are dropped; if none remain, nothing happens
		// and the flags are not touched.
		Collection<Box> tmp = document.findComponents(targetBoxes);
		if (tmp.isEmpty()) {
			return; // no more boxes to be updated
		}

		boolean foundBox = false;

		for (Box box : tmp) {
			if (box.isTextBox()) {
				box = box.getFirstTextBox();
			}
			if (box.hasPlacement()) {
				Placement oldPlacement = box.getPlacement();
				AssetRef childAssetRef = box.getPlacedAsset();
				boolean mustUpdate;
				// With force set, a box already in state 10 is updated without the relation checks
				// of isContentUpdatePossible.
				if (force && box.hasState(10)) {
					mustUpdate = true;
				} else {
					mustUpdate = isContentUpdatePossible(documentAssetRef, childAssetRef, force);
				}
				
				if (mustUpdate) {
					updateContentOfBox(box, oldPlacement);
					foundBox = true;
				}
			}
		}

		// The model flags are set only when at least one box was updated.
		if (foundBox) {
			model.setDirty(true);
			model.setModified(true);
			model.setHasUncommittedChanges(true);
		}
	}

	/**
	 * The configuration dialog opens only when showConfigDialogs is set and the placement is a
	 * transformation. A cancel there ends the action before the box is changed.
	 */
	private void updateContentOfBox(Box box, Placement oldPlacement) throws Exception, UserCancelledException {
		AssetPlacement assetPlacement = oldPlacement.getAssetPlacement();
		if (showConfigDialogs && AssetPlacementUtil.isTransformation(assetPlacement)) {
			AssetPlacementTransformation trPlacement = (AssetPlacementTransformation) assetPlacement;
			trPlacement.configure(documentAssetRef, AssetTransformation.Mode.SHOW_CONFIG_DIALOG);
		}
		
		// Boxes already in state 10 keep their state bits. All boxes get a cleared preview, a
		// state check and a marked page.
		if (!box.hasState(10)) {
			box.setStateBits(new Integer [] { 13, 2 });
		}
		box.setPreview(null);
		box.checkState();
		box.getPage().setStateBits(new Integer [] { 2 });
	}

}
