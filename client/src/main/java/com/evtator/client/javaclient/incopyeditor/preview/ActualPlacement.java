/*
 * Describes a content asset placed under a parent asset, identified by the parent's numeric id,
 * with a display name that serves as its text form.
 */
package com.evtator.client.javaclient.incopyeditor.preview;

import com.evtator.client.support.asset.data.AssetRef;

public class ActualPlacement implements Placement {

    public final AssetRef contentAssetRef;
    public final long parentAssetId;
    public final String parentAssetDisplayName;

    public ActualPlacement(AssetRef contentAssetRef, long parentAssetId, String parentAssetDisplayName) {
        this.contentAssetRef = contentAssetRef;
        this.parentAssetId = parentAssetId;
        this.parentAssetDisplayName = parentAssetDisplayName;
    }

    /**{@inheritDoc}*/
    @Override
    public int hashCode() {
        // Narrowing the long id to int keeps this consistent with equals; ids 5 and 2^32+5 both
        // hash to 5.
        return (int) parentAssetId;
    }

    /**{@inheritDoc}*/
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ActualPlacement))
            return false;

        ActualPlacement actual = (ActualPlacement) obj;
        // The display name takes no part in equality.
        return contentAssetRef.equals(actual.contentAssetRef) && parentAssetId == actual.parentAssetId;
    }

    /**{@inheritDoc}*/
    @Override
    public String toString() {
        return parentAssetDisplayName;
    }
}
