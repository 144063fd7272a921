package com.evtator.client.javaclient.assettable;

import com.evtator.client.support.application.AppService;
import com.evtator.client.support.assetquery.AssetQuery;
import com.evtator.client.support.assetquery.AssetQueryModelInterface;
import com.evtator.client.support.assetquery.AssetTreeNode;

/**
 * Receives query lifecycle and model change events; because it is an AppService it can be looked
 * up through a service resolver.
 */
public interface AssetQueryModelListener extends AppService {

    /**
     * Each query goes through queryStarted and then one of queryFinished, queryError or
     * queryCanceled.
     */
    void queryStarted(AssetQuery query);

    void queryFinished(AssetQuery query);

    void queryError(AssetQuery query, Throwable ex);

    void queryCanceled(AssetQuery query);

    /**
     * Tree or subtree has changed.
     */
    void assetSubtreeChanged(AssetQueryModelInterface model, AssetTreeNode treeNode);

    /**
     * A node has changed.
     */
    void assetNodeChanged(AssetQueryModelInterface model, AssetTreeNode treeNode);

    /**
     * Tree state has changed.
     */
    void assetTreeStateChanged(AssetQueryModelInterface model);

    /**
     * Columns have changed.
     */
    void columnsChanged(AssetQueryModelInterface model);

    /**
     * Search definition has changed.
     */
    void searchDefinitionChanged(AssetQueryModelInterface model);

    /**
     * Tasks have been assigned to the given assets.
     */
    void tasksAssigned(AssetQueryModelInterface model, int[] assetId);

    /**
     * Info data has changed.
     */
    void infoDataChanged(AssetQueryModelInterface model);

    /**
     * Sorting has changed
     */
    void sortingChanged();

}
