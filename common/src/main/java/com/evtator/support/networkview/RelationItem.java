package com.evtator.support.networkview;

import java.util.List;

/** The assets related to the shown asset by one relation key, in one direction. */
public class RelationItem {

    public enum Direction {
        PARENT, CHILD, UNDIRECTED
    }

    public final long parentAssetId;
    public final String relationKey;
    public final Direction direction;
    /** The name of the relation. */
    public final String relationDescription;
    public final AssetItem[] assetItems;
    /** What the item shows: the asset, or how many there are. */
    public final String description;

    public RelationItem(long parentAssetId, String relationKey, Direction direction, String relationDescription,
            List<AssetItem> assetItems, String description) {
        this.parentAssetId = parentAssetId;
        this.relationKey = relationKey;
        this.direction = direction;
        this.relationDescription = relationDescription;
        // The list must not be null; it is copied to an array, so later changes to it do not show.
        // With an empty list no thumbnail is drawn.
        this.assetItems = assetItems.toArray(new AssetItem[assetItems.size()]);
        this.description = description;
    }
}
