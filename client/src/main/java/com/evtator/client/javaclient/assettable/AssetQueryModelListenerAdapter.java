/*
 * No-op implementation of every AssetQueryModelListener callback, so a subclass overrides only the
 * events it needs.
 */
package com.evtator.client.javaclient.assettable;

import com.evtator.client.support.assetquery.AssetQuery;
import com.evtator.client.support.assetquery.AssetQueryModelInterface;
import com.evtator.client.support.assetquery.AssetTreeNode;

public class AssetQueryModelListenerAdapter implements AssetQueryModelListener {
    @Override
    public void assetSubtreeChanged(AssetQueryModelInterface model, AssetTreeNode treeNode) {
    }
    @Override
    public void assetTreeStateChanged(AssetQueryModelInterface model) {
    }
    @Override
    public void columnsChanged(AssetQueryModelInterface model) {
    }
    @Override
    public void searchDefinitionChanged(AssetQueryModelInterface model) {
    }
    @Override
    public void tasksAssigned(AssetQueryModelInterface model, int[] assetIDs) {
    }
    @Override
    public void assetNodeChanged(AssetQueryModelInterface model, AssetTreeNode treeNode) {
    }
    @Override
    public void infoDataChanged(AssetQueryModelInterface model) {
    }
    /**
     * The query lifecycle callbacks are empty too. Override queryStarted, queryFinished,
     * queryCanceled or queryError to follow query progress.
     */
    @Override
    public void queryStarted(AssetQuery query) {
    }
    @Override
    public void queryFinished(AssetQuery query) {
    }
    @Override
    public void queryCanceled(AssetQuery query) {
    }
    @Override
    public void queryError(AssetQuery query, Throwable ex) {
    }
    @Override
    public void sortingChanged() {
    }
}
