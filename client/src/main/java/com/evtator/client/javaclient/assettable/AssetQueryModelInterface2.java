/*
 * Extends the asset query model with child querying for a tree node and with add and remove
 * methods for query-model and expansion listeners.
 */
package com.evtator.client.javaclient.assettable;

import com.evtator.client.support.assetquery.AssetQueryModelInterface;
import com.evtator.client.support.assetquery.AssetTreeNode;

public interface AssetQueryModelInterface2 extends AssetQueryModelInterface {

    /**
     * The refresh and updateTree flags are passed by the caller for each child query.
     */
    void queryChildren(AssetTreeNode treeNode, boolean refresh, boolean updateTree);

    void addAssetQueryModelListener(AssetQueryModelListener l);

    void removeAssetQueryModelListener(AssetQueryModelListener l);

    void addExpansionListener(AssetTableModel.ExpansionListener l);

    void removeExpansionListener(AssetTableModel.ExpansionListener l);
}
