/*
 * Re-renders the whole document to update its geometry and reloads the result into the model.
 * execute requires a writable model and commits pending changes before taking the lock.
 * executeInternal sends a temporary asset ref to the renderer, uploads the modified assets and
 * rebuilds the document from the registered asset. It then refreshes child assets, placements and
 * all placement alternatives, and the RMI command is finished and released whatever happens.
 */
package com.evtator.client.support.layouteditor.actions;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layouteditor.RenderResult;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;

public class UpdateGeometryAction extends LayoutEditorAction {

	/**
	 * Kept as a field so the finally block can reach the RMI command of this run.
	 */
	private RenderResult renderResult;

	public UpdateGeometryAction(ApplicationSession appSession, LayoutEditorModel model) {
		super(appSession, model);
		// The assert message requires the checked-out version of the document asset, marked by
		// getCurrversion() == -2.
		assert documentAssetRef.getCurrversion() == -2 : "documentAssetRef must be the checkedout version";
	}

	@Override
	public String getDescription() {
		return appSession.getLocalizedString("layout-editor-action-update-geometry");
	}

	@Override
	protected void execute() throws UserCancelledException, Throwable {
		if (model.isReadonly()) {
			throw new IllegalStateException(getClass().getName() + " called on readonly model");
		}
		// The commit runs before the lock is taken, so the renderer sees no uncommitted edits.
		if (model.hasUncommittedChanges()) {
			CommitChangesAction action = new CommitChangesAction(AbstractApplication.getInstance().getSession(), model);
			executeNextEx(action);
		}

		model.lockModel(this, 60000);
		try {
			executeInternal();
		} finally {
			model.unlockModel(this, true);
		}
	}

	private void executeInternal() throws Throwable {
		logger.info("update geometry of document " + documentAssetRef.getDisplayName());
		documentAssetRef = documentAssetRef.createTempAssetRef();
		Document document = model.getDocument();

		renderResult = manager.callRendererToUpdateGeometry(document, documentAssetRef);
		try {
			updateAssetsOnServer(renderResult.modifiedAssetRefs);

			// get layout asset again (latest version) and rebuild the document
			AssetRef registeredAssetRef = model.getDocumentAssetRef();
			assert registeredAssetRef.isRegistered();
			// Asserts that the registered asset's value from getCcn(0) is not below that of the
			// temporary ref sent to the renderer.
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
			
			// Unlike UpdateContentAction, errors from this refresh are not caught here; they
			// propagate after the finally block has released the RMI command.
			if (appSession.isWebSession()) {
				model.refreshAllPlacementAlternatives(this, document);
			} else {
				model.refreshAllPlacementAlternativesAsync(appSession);
			}

			document.checkDocument();
		} finally {
			renderResult.rmiCommand.executeNextSync(2);
			renderResult.rmiCommand.release();
		}
	}
}
