/*
 * Input of one network view layout: the asset drawn in the middle and its parent, child and
 * undirected relations; NetworkView treats a null list as empty and draws no center for a null
 * asset.
 */
package com.evtator.support.networkview;

import java.util.List;

/** An asset and its relations. */
public class NetworkViewData {

    public final AssetItem selectedAsset;
    public final List<RelationItem> parentRelations;
    public final List<RelationItem> childRelations;
    public final List<RelationItem> undirectedRelations;

    public NetworkViewData(AssetItem selectedAsset, List<RelationItem> parentRelations, List<RelationItem> childRelations,
            List<RelationItem> undirectedRelations) {
        this.selectedAsset = selectedAsset;
        this.parentRelations = parentRelations;
        this.childRelations = childRelations;
        this.undirectedRelations = undirectedRelations;
    }
}
