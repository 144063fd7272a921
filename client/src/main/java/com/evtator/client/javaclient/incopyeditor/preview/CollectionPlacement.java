/*
 * Describes a content asset placed in a collection, with equality on both asset references and the
 * collection's display name as its text form.
 */
package com.evtator.client.javaclient.incopyeditor.preview;

import com.evtator.client.support.asset.data.AssetRef;

public class CollectionPlacement implements Placement {

    public final AssetRef contentAssetRef;
    public final AssetRef collection;

    public CollectionPlacement(AssetRef contentAssetRef, AssetRef collection) {
        this.contentAssetRef = contentAssetRef;
        this.collection = collection;
    }

    /**{@inheritDoc}*/
    @Override
    public int hashCode() {
        // Hashes only on the collection id, narrowed to int, so placements of different content in
        // one collection share a bucket and equals tells them apart.
        return (int) collection.getId();
    }

    /**{@inheritDoc}*/
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CollectionPlacement))
            return false;

        CollectionPlacement actual = (CollectionPlacement) obj;
        return contentAssetRef.equals(actual.contentAssetRef) && collection.equals(actual.collection);
    }

    /**{@inheritDoc}*/
    @Override
    public String toString() {
        return collection.getDisplayName();
    }
}
