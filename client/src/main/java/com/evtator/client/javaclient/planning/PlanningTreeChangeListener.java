package com.evtator.client.javaclient.planning;

import com.evtator.client.support.asset.data.AssetRef;

/**
 * Interface of listeners for changes of the planning tree part.
 */
public interface PlanningTreeChangeListener {
    
    
    
    /** When an asset has been added. */
    public void addedAsset(AssetRef newAsset);
    

    /** When an asset has been updated. */
    public void updatedAsset();

    
    /** When an asset has been deleted. */
    public void removedAsset(AssetRef removedAssetRef);


    /**
     * isSave tells whether the change comes from saving the model.
     */
    public void modelChanged(boolean isSave);

    
    /** Is fired when the AssetRef tree was set. */
    public void assetRefTreeSet();
    
}
