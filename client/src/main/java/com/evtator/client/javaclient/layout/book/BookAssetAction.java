/*
 * Abstract base for layout asset actions on books, with a helper that calls
 * createOrGetRootAssetElement for the ACTUAL relation type on the structure of the action's asset.
 */
package com.evtator.client.javaclient.layout.book;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutAssetAction;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.AssetTyping;

public abstract class BookAssetAction extends LayoutAssetAction {

	/**
	 * Builds the action from an existing layout action by passing it on to the matching
	 * LayoutAssetAction constructor.
	 */
	public BookAssetAction(LayoutAssetAction layoutAction) {
		super(layoutAction);
	}

	protected BookAssetAction(ApplicationSession appSession, LayoutApplication layoutApplication, AssetApplication assetApplication, AssetRef assetRef, int actionID, HistoryLogFunction function) {
		super(appSession, layoutApplication, assetApplication, assetRef, actionID, function);
	}

	protected void checkBookAssetElementStructure(BookDocument bookDocument) {
		assetRef.getAsset().struct().createOrGetRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
	}
}
