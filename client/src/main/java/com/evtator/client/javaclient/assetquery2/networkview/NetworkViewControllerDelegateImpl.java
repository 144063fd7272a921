/*
 * Reacts to a relation selected in the network view. It switches the detail view to the relation's
 * first asset and reruns the asset table query to list the assets linked through that relation.
 * Selection handling in the view is muted while the table query executes, so the table's resulting
 * selection events do not trigger a second network load.
 */
package com.evtator.client.javaclient.assetquery2.networkview;

import com.evtator.client.javaclient.assettable.AssetTableModel;
import com.evtator.client.support.applet.misc.UnhandledException;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.assetquery.AssetQueryModelInterface;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.support.networkview.AssetItem;
import com.evtator.support.networkview.NetworkViewControllerDelegate;
import com.evtator.support.networkview.RelationItem;
import com.evtator.support.util.XMLAssetQueryBase;

public class NetworkViewControllerDelegateImpl implements NetworkViewControllerDelegate {

    private final AssetNetworkDetailView assetQueryView;

    public NetworkViewControllerDelegateImpl(AssetNetworkDetailView view) {
        this.assetQueryView = view;
    }

    public void handleRelationsSelected(RelationItem relationItem) {

        // Nothing happens when the relation has no asset items or when its first item's reference
        // is not an AssetRef.
        if (relationItem.assetItems != null && relationItem.assetItems.length > 0) {
            AssetItem assetItem = relationItem.assetItems[0];
            if (assetItem.assetRef instanceof AssetRef) {

                // Loads the network of the chosen asset before the table query is replaced.
                assetQueryView.showAsset((AssetRef) assetItem.assetRef);

                AssetQueryModelInterface assetQueryModel = assetQueryView.getAssetQueryModel();

                // The flag is restored in finally, so an exception from the cast, the switch or
                // executeQuery never leaves selection handling muted.
                assetQueryView.setSelectionChangeHandlingDisabled(true);
                try {
                    // The cast throws ClassCastException if the view's model is not an
                    // AssetTableModel. The finally block still re-enables selection handling.
                    AssetTableModel assetTableModel = (AssetTableModel) assetQueryModel;
                    XMLAssetQuery query = new XMLAssetQuery();
                    XMLAssetQueryBase.TreeQuery treeQuery;
                    // derive direction of new query from the direction of the relation
                    switch (relationItem.direction) {
                    case CHILD:
                        treeQuery = query.createChildTreeQuery();
                        break;
                    case PARENT:
                        treeQuery = query.createParentTreeQuery();
                        break;
                    case UNDIRECTED:
                        treeQuery = query.createParentAndChildQuery();
                        break;
                    default:
                        throw new UnhandledException(relationItem.direction);
                    }
                    // Non-recursive, starting at the relation's parent asset and filtered by the
                    // relation key, so only direct neighbours through that one relation are
                    // listed.
                    treeQuery.setRecursive(false);
                    treeQuery.addStartAsset(relationItem.parentAssetId);
                    treeQuery.addRelFilter(relationItem.relationKey, false);
                    query.setName(null);
                    query.addSorting("@name", true);
                    // The result is fixed in ascending name order and users cannot re-sort it.
                    query.setUserSortingDisabled(true);
                    assetTableModel.executeQuery(query, (AssetRef) relationItem.assetItems[0].assetRef);
                } finally {
                    assetQueryView.setSelectionChangeHandlingDisabled(false);
                }

                // Runs after selection handling is re-enabled, to bring the table's new selection
                // into view.
                assetQueryView.scrollSelectionToVisible();

            }
        }

    }
}
