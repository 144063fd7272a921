package com.evtator.client.javaclient.layout.assetactions;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutAssetAction;
import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.ClientAssetCache;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetRel;

import java.util.ArrayList;
import java.util.List;

public class CheckoutLocalAsset extends LayoutAssetAction {


	// ************* Constructors *************

	public CheckoutLocalAsset(ApplicationSession appSession, LayoutApplication layoutApplication, AssetApplication assetApplication, AssetRef assetRef, int actionID) {
		super(appSession, layoutApplication, assetApplication, assetRef, actionID, null);
	}


	// ************* Methods *************

	@Override
	protected void executeLayoutAction(int cmdState) throws Exception {
		Asset asset = assetRef.getAsset();
		switch (cmdState) {
		case 3:
			// Offline, the asset data must come from the local info file; a missing file aborts
			// with an error.
			if (!appSession.isOnline()) {
				// read info from local file system
				if (!assetManager.readLocalInfoFile(assetRef)) {
					throw new LayoutException("CheckoutLocalAsset.10", "Local info file does not exist for asset {0}", assetRef);
				}
			}
			break;
		case 6:
			if (!asset.isOnlyAttributes()) {
				// open document (within parentAsset if any, or standalone if asset is a
				// document itself)
				setProgressToLayoutExecute();
				LayoutDocument document = assetCheckoutLocal(parentAssetRef, assetRef);
				// Only registered when the opened document is the asset itself, not a parent
				// document that contains it.
				if (document.getAssetID() == assetRef.getId()) {
					layoutApplication.getInteractiveApp().registerDocumentAsset(document.getUid(), assetRef);
				}
				getLayoutApplication().activateApplicationAtEndOfAction();
			}
			break;
		}
	}



	/**
	 * Open a local document for an asset.
	 * 
	 * @param parentAssetRef
	 *            The asset where the asset was inside of.
	 * @param assetRef
	 *            The asset.
	 * @return The document.
	 */
	protected LayoutDocument assetCheckoutLocal(AssetRef parentAssetRef, AssetRef assetRef) throws Exception {
		logger.info("assetCheckoutLocal [asset=" + assetRef + ", parentAsset=" + parentAssetRef + "] - start");

		LayoutApplication.OpenDocumentResult openRes;
		online();
		// A null or book parent opens the asset's own document; any other parent opens the parent
		// document containing the asset.
		if (parentAssetRef == null || getLayoutApplication().isBookAsset(parentAssetRef)) {
			openRes = openDocument(null, assetRef);
		} else {
			openRes = openDocument(parentAssetRef, assetRef);
		}
		setCurrentDocumentSelection(getReportedSelection());

		// VFS
		if (layoutApplication.isVFSMode() && openRes.document instanceof PageBasedDocument) {
			syncElementRelsFromPlacements((PageBasedDocument) openRes.document);
		}

		logger.info("assetCheckoutLocal [asset=" + assetRef + ", parentAsset=" + parentAssetRef + "] - finished");
		return openRes.document;
	}

	/**
	 * In VFS mode, create actual element relations (in memory) from the placements in a document. Also update the actual assets for which element
	 * relations have been changed.
	 * 
	 * @param document document whose placements are synchronized into the element relations
	 * @throws Exception
	 */
	private void syncElementRelsFromPlacements(PageBasedDocument document) throws Exception {
		List<AssetRef> modifiedAssets = new ArrayList<AssetRef>(2);
		layoutApplication.getDocumentValidator().syncElementRelsFromPlacements(document, assetRef);
		if (assetRef.getAsset().isNewDeletedOrModifiedRecursive()) {
			modifiedAssets.add(assetRef);
		}
		List<AssetCacheKey> keys = new ArrayList<AssetCacheKey>();
		for (ChildAssetRel rel : assetRef.struct().getChildAssetRelIter(AssetTyping.AssetRelType.ACTUAL)) {
			// A current version of -2 marks a child relation held in VFS; only those children are
			// synchronized from placements.
			if (rel.getChildCurrversion() == -2) { // VFS
				keys.add(new AssetCacheKey(rel.getChildAsset(), 0, -2));
			}
		}
		if (!keys.isEmpty()) {
			List<AssetRef> childAssets = ClientAssetCache.getInstance().getSync(Action.getCurrentThreadAction(), keys);
			for (AssetRef childAsset : childAssets) {
				// Keys missing from the cache come back as null entries and are skipped.
				if (childAsset != null) {
					// A temporary copy is edited so the cached child asset is not changed directly
					// by the sync.
					childAsset = childAsset.createTempAssetRef();
					layoutApplication.getDocumentValidator().syncElementRelsFromPlacements(document, childAsset);
					if (childAsset.getAsset().isNewDeletedOrModifiedRecursive()) {
						modifiedAssets.add(childAsset);
					}
				}
			}
		}
		if (!modifiedAssets.isEmpty()) {
			// update all modified assets in a single transaction
			AssetTransaction ta = new AssetTransaction();
			try {
				for (AssetRef asset : modifiedAssets) {
					asset.setAssetManagerCmd("update");
				}
				ta.executeServerStep(modifiedAssets);
				layoutApplication.getAssetManager().writeLocalInfoFile(assetRef);
				ta.commit();
			} catch (Throwable e) {
				ta.rollback();
				AssetTransaction.throwThrowable(e);
			}
		}
	}

}
