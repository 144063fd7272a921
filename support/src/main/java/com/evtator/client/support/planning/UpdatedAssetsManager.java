package com.evtator.client.support.planning;

import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.asset.data.AssetRef;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A helper class to store recently updated asset objects.
 */
public class UpdatedAssetsManager {
    
    /**
     * assets changed since the last reset
     */
    private Set<AssetRef> updatedAssets = MiscUtil.newHashSet();
    
    /**
     * @return a copy of the updatedAssets
     */
    public synchronized Collection<AssetRef> getUpdatedAssetRefs() {
        // Callers get a snapshot, so they may iterate while other threads add assets or reset.
        return new HashSet<AssetRef>(updatedAssets);
    }

    public synchronized void handleAssetChanged(AssetRef assetRef) {
        // The set keeps each asset ref once however often it changes before the next reset.
        updatedAssets.add(assetRef);
    }
    
    public synchronized void reset() {
        updatedAssets.clear();
    }
    
}
