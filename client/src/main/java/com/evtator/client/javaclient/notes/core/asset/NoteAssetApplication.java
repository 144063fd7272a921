/*
 * Makes the notes asset application return NoteAssetAction instances for its asset actions. It
 * reports its ID as APPLICATION_ID, and the offline-checkout check is left to the parent class.
 */
package com.evtator.client.javaclient.notes.core.asset;

import com.evtator.client.javaclient.assetcontrol.DefaultAssetApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;

/**
 * The NoteAssetApplication extends the DefaultAssetApplication.
 *
 */
public class NoteAssetApplication extends DefaultAssetApplication {

	/**
	 * AssetMacros looks this application up by the same literal in checkout, checkin and
	 * abortCheckout.
	 */
	public static final String APPLICATION_ID = "note1234";

	/**
	 * The numbered action and the log function are passed on unchanged, together with this
	 * application.
	 */
	@Override
	public AssetAction createAssetAction(ApplicationSession appSession, AssetRef assetRef, int numAction, HistoryLogFunction logFunction) {
		return new NoteAssetAction(appSession, this, assetRef, numAction, logFunction);
	}

	@Override
	public boolean isOfflineCheckoutPossible(Asset asset) {
		return super.isOfflineCheckoutPossible(asset);
	}

	@Override
	public String getID() {
		return APPLICATION_ID;
	}
	

}
