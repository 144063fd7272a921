/*
 * Places a pagearea asset into a pagearea box or a page of the layout document. The constructor
 * snaps the drop point to the page grid. execute resolves the asset from the session registry or
 * the database and checks that it is a pagearea and passes the version check against the document
 * asset. Only then does it lock the model and place the asset into a cloned document, which
 * replaces the model's document on success.
 */
package com.evtator.client.support.layouteditor.actions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetRegistry;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.layouteditor.LayoutEditorSupport;
import com.evtator.client.support.layouteditor.model.Container;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.client.support.layouteditor.model.Page;
import com.evtator.support.util.Check;

import java.awt.geom.Point2D;

public class PlacePageareaAction extends LayoutEditorAction {

	/**
	 * Only the id is kept at construction; the asset itself is resolved in execute.
	 */
	private final long pageareaAssetId;
	private Container targetComponent;
	private final Point2D.Double targetOffset;

	private AssetRef pageareaAssetRef;

	// save some state for execute()/executeInternal()
	private Document document;

	public PlacePageareaAction(ApplicationSession appSession, LayoutEditorModel model, long pageareaAssetId, Container targetComponent, Point2D.Double targetOffset) {
		super(appSession, model);

		// align topleft corner of the placed pagearea with the grid
		Point2D.Double dropLocation = new Point2D.Double(targetOffset.x, targetOffset.y);
		Page targetPage = targetComponent.getPage();
		// A drop on a nested container is relative to that container, so its page offset is added
		// to snap in page coordinates and subtracted afterwards. For example, a container at page
		// offset (100, 50) with a drop at (13, 7) snaps from page point (113, 57); if that snaps
		// to (112, 56), the stored offset becomes (12, 6).
		if (targetComponent != targetPage) {
			dropLocation.x += targetComponent.getPageOffsetX();
			dropLocation.y += targetComponent.getPageOffsetY();
		}
		Point2D.Double newDropLocation = LayoutEditorSupport.getTopLeftGridPosition(targetPage.getAssetFormat(), targetPage.isRightSide(), dropLocation, 2.8346457F);
		// A drop directly on the page needs no conversion, since its offset is already in page
		// coordinates.
		if (targetComponent != targetPage) {
			newDropLocation.x -= targetComponent.getPageOffsetX();
			newDropLocation.y -= targetComponent.getPageOffsetY();
		}

		this.pageareaAssetId = pageareaAssetId;
		this.targetComponent = targetComponent;
		this.targetOffset = newDropLocation;
	}

	@Override
	public String getDescription() {
		return appSession.getLocalizedString("layout-editor-action-place-pagearea");
	}

	@Override
	protected void execute() throws Exception {
		if (model.isReadonly()) {
			throw new IllegalStateException(getClass().getName() + " called on readonly model");
		}

		// check if we can actually place this pagearea asset onto the layout page
		AssetRegistry registry = appSession.getAssetRegistry();
		// The session registry is tried first; the current version is loaded only when the
		// registry is absent or does not hold the asset.
		pageareaAssetRef = (registry != null ? registry.getRegAsset(pageareaAssetId, 0) : null);
		if (pageareaAssetRef == null) {
			pageareaAssetRef = LoadAssetsAction.loadAssetCurrVersion(this, pageareaAssetId, 0);
		}
		// Fails with the id in the message when neither source found the asset.
		Check.notNull(pageareaAssetRef, "pagearea asset with id {0} not found in database", new Object[]{pageareaAssetId});
		if (!LayoutSupport.isPagearea(pageareaAssetRef)) {
			throw new IllegalArgumentException("placed asset is not of type 'pagearea'");
		}
		// These checks run before the model is locked, so a wrong or incompatible asset never
		// blocks the model.
		LayoutEditorSupport.checkApplicationVersion(pageareaAssetRef, this.documentAssetRef);

		model.lockModel(this, 60000L);
		try {
			executeInternal();
		}
		finally {
			model.unlockModel(this, true);
		}
	}

	private void executeInternal() throws Exception {
		// clone document to allow roll back
		document = model.cloneDocument(targetComponent.getDocument());

		// Rebinds the field to the clone's copy so the placement acts on the clone.
		targetComponent = document.findComponent(targetComponent);
		if (!targetComponent.isPageareaBox() && !(targetComponent instanceof Page)) {
			throw new IllegalArgumentException("parent component must be either a pagearea or a page");
		}

		// A missing placement fails before anything is placed, so the clone is simply dropped.
		AssetPlacement placement = LayoutSupport.selectPageareaAssetPlacement(this, pageareaAssetRef, this.documentAssetRef);
		if (placement == null) {
			throw new Exception("No placeable storage item found for asset " + pageareaAssetRef.getDisplayName());
		}
		// The snapped offset computed in the constructor is used here.
		manager.placePagearea(placement, targetComponent, targetOffset);

		// model has not yet been changed, so do that now:
		model.setDocument(document);
		// The flags follow the document swap so the editor records an uncommitted change.
		model.setDirty(true);
		model.setModified(true);
		model.setHasUncommittedChanges(true);
	}
}
