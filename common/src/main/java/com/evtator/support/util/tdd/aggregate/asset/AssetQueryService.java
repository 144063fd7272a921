package com.evtator.support.util.tdd.aggregate.asset;

import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.model.QSelect;
import com.evtator.support.util.XMLAssetQueryBase;

/**
 * Loads and queries assets for the services of a container.
 */
public interface AssetQueryService {

    /** Told about changed assets. */
    interface AssetEventListener {
    }

    /**
     * Removing needs the same listener object that was added.
     */
    void addAssetEventListener(AssetEventListener listener);

    void removeAssetEventListener(AssetEventListener listener);

    /** The asset of the given version, null if it cannot be loaded. */
    Asset getAsset(long id, int version, int currversion, int ccn);

    /**
     * Both query forms pass on any exception from loading.
     */
    Iterable<Asset> queryAssets(XMLAssetQueryBase query) throws Exception;

    Iterable<Asset> queryAssets(QSelect query) throws Exception;
}
