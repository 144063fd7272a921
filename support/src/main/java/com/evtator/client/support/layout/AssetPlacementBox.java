/*
 * Ties a layout box to the asset placement shown in it. The placement comes either ready-made or
 * from AssetPlacementUtil, built from an asset reference, an element and a storage item. The asset
 * and storage getters read through to that placement.
 */
package com.evtator.client.support.layout;

import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.asset.placement.AssetPlacementUtil;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.StorageItem;

/**
 * Pairs a box with an AssetPlacement.
 *
 */
public class AssetPlacementBox {

	public final BoxInterface box;
	private final AssetPlacement placement;

	public AssetPlacementBox(BoxInterface box, AssetPlacement assetPlacement) {
		this.box = box;
		this.placement = assetPlacement;
	}

	public AssetPlacementBox(BoxInterface box, AssetRef assetRef, AssetElement assetElement, StorageItem storage) {
		this.box = box;
		this.placement = AssetPlacementUtil.createAssetPlacement(assetRef, assetElement, storage);
	}

	public AssetPlacement getPlacement() {
		return placement;
	}

	public AssetRef getAssetRef() {
		return placement.getAssetRef();
	}

	public StorageItem getStorage() {
		return placement.getStorage();
	}

	@Override
	public String toString() {
		// Gives the box uid, a colon, then the placement's own string form.
		return box.getUid() + ":" + placement;
	}
}
