package com.evtator.client.support.assetquery;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetOwner;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.filter.AssetQueryFilterService;
import com.evtator.client.support.filter.FilterService;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.ItemDef;
import com.evtator.support.util.dialogdef.SortOrder;

public interface AssetQueryModelInterface extends AssetOwner {

    /**
     * Values for getQueryType; they must stay distinct, and getMainAssetRef is non-null only for
     * history, basket and collection.
     */
    int TYPE_LOCALFOLDER = 0;
    int TYPE_ASSET = 1;
    int TYPE_CHECKEDOUT = 2;
    int TYPE_HISTORY = 3;
    int TYPE_BASKET = 4;
    int TYPE_COLLECTION = 5;

    ApplicationSession getAppSession();
    AssetQuery getQuery();

    /**
     * Get expand {@link FilterService} for model.
     *
     * @return
     */
    FilterService getExpandFilterService();

    /**
     * Get {@link AssetQueryFilterService} for model.
     *
     * @return
     */
    AssetQueryFilterService getAssetQueryFilterService();

    boolean isFlatQuery();
    boolean isLocalFolderQuery();

    /**
     * Fire asset item changed event.
     */
    void fireAssetNodeChanged(AssetTreeNode node);

    /**
     * Fire asset subtree changed event.
     */
    void fireAssetSubtreeChanged(AssetTreeNode node);

    /**
     * Get asset tree state for model.
     *
     * @return
     */
    AssetTreeState getAssetTreeState();

    SortingState getSorting();
    SortOrder getPrimarySortOrder();

    int getQueryType();

    AssetTreeNode getRootNode();

    AssetRef getRootAssetRef();

    AssetRef getTargetAssetRef();

    /**
     * Unregister running action.
     *
     * @param runningAction
     */
    void unregisterRunningAction(QueryAction runningAction);

    /**
     * Set root node for model.
     *
     * @param newRootNode
     * @param collapsed
     */
    void setRootNode(AssetTreeNode newRootNode, boolean collapsed);

    /**
     * Set asset tree state to model.
     *
     * @param assetTreeState
     * @param initial
     */
    void setAssetTreeState(AssetTreeState assetTreeState, boolean initial);

    /**
     * Model update finished.
     *
     * @param assetTreeState
     * @param queryResult
     */
    void modelUpdateFinished(AssetTreeState assetTreeState, boolean queryResult);

    SortOrder getSecondarySortOrder();

    void setSortOrders(SortOrder primarySortOrder, SortOrder secondarySortOrder);
    void refresh();

    /**
     * Signal asset node subtree changed.
     *
     * @param node
     */
    void fireSubtreeChanged(AssetTreeNode node); 
    
    /**
     * Fire asset node changed.
     *
     * @param node
     */
    void fireTreeNodeChanged(AssetTreeNode node);

    /**
     * The boolean argument's meaning is set by implementations.
     */
    void setCollectionSorting(AssetTreeNode parentNode, boolean b, ApplicationSession appSession);

    AssetQueryExecutor getAssetQueryExecutor();

    /**
     * Builds a cell value for one node and column using the given label provider.
     */
    CellData getCellData(AssetTreeNode node, LabelContentProvider cellProvider, ColumnDef columnDef);

    boolean isLeafNode(AssetTreeNode node);

    QueryOptions getQueryOptions();
    void setQueryOptions(QueryOptions queryOptions);

    boolean isRefreshNecessary();

    int getItemDefCount();
    
    ItemDef getItemDef(int index);

    /**
     * Binds the evaluator to the node so column expressions evaluate against that asset.
     */
    void setEvaluationContext(ExprEvaluator expressionEvaluator, AssetTreeNode assetTreeNode);

    boolean isSpecialSorting();

    void sort(AssetTreeNode node);

}
