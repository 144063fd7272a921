package com.evtator.client.javaclient.translation;

import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.data.AssetRef;

/**
 * Implementation of an AssetEventListener for the TranslationWindow.
 * It notifies the model if its assets change or are removed.
 */
public class TranslationAssetEventListener implements AssetEventListener {
	private TranslationModel model;
	
	public TranslationAssetEventListener(TranslationModel model) {
		this.model = model;
	}
	
	public void assetsAssigned(long[] assetIDs, int[] partyIDs) {
		// nothing
	}

	public void assetsChanged(AssetRef[] assetRefs) {
		checkReload(assetRefs);
	}

	public void assetsNew(AssetRef[] assetRefs) {
		// nothing		
	}

	public void assetsRemoved(AssetRef[] assetRefs) {
		checkReload(assetRefs);
	}

	/**
	 * Checks if we need to reload the window.
	 * This will only occur if the loaded assets changed or were deleted.
	 * 
	 * @param assetRefs
	 */
	private void checkReload(AssetRef[] assetRefs) {
		boolean containsAssets = false;
		// The loop does not stop at the first match; at most one reload is triggered per event,
		// however many refs match.
		for (int i = 0; i < assetRefs.length; i++) {
			if (model.contains(assetRefs[i])) {
				containsAssets = true;
			}
		}
		
		if (containsAssets) {
			// A single event is fired whether one or many of the model's assets were changed or
			// removed.
			model.handleAssetChangedEvent();
		}
	}
}
