/*
 * Wraps an asset tree node and reads its asset reference and relation info once, at construction,
 * so that items compare by asset and relation rather than by node identity.
 */
package com.evtator.client.support.assetquery.columnview;

import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.DirectedAssetRelType;
import com.evtator.client.support.assetquery.AssetTreeNode;

public class Item {
    
    public final AssetTreeNode treeNode;
    public final AssetRef assetRef;
    public final DirectedAssetRelType relInfo;

    
    public Item(AssetTreeNode treeNode) {
        this.treeNode = treeNode;
        this.assetRef = treeNode.getAssetRef();
        this.relInfo = treeNode.getAssetRelInfo();
    }
    
    @Override
    public int hashCode() {
        // Hashes only the asset reference, which stays consistent with equals because equal items
        // share it; items for the same asset under different relations hash alike but stay
        // unequal.
        return MiscUtil.hashCode(assetRef);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Item))
            return false;
        Item other = (Item)obj;
        return MiscUtil.isEqual(this.assetRef, other.assetRef) &&
               MiscUtil.isEqual(this.relInfo, other.relInfo);
    }
    
    @Override
    public String toString() {
        return "Item ["+assetRef+"]";
    }
    
}
