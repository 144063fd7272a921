package com.evtator.client.support.assetquery;

/**
 * Default implementation of the {@code com.evtator.client.support.assetquery.AssetQueryInterface.AssetQueryServiceListener} interface.
 */
public abstract class AbstractAssetQueryServiceListener implements AssetQueryInterface.AssetQueryServiceListener {
    /**
     * Fired when the search definition of an AssetQueryInterface has changed.
     *
     * @param service The AssetQueryInterface in question
     * @param query The AssetQuery that has changed.
     */
    public void searchDefinitionChanged(AssetQueryInterface service, AssetQuery query) {}
    /**
     * Each notification is a no-op, so a subclass overrides only the events it needs.
     */
    public void queryStarted(AssetQueryInterface service, AssetQuery query){}
    public void queryFinished(AssetQueryInterface service, AssetQuery query){}
    public void queryCanceled(AssetQueryInterface service, AssetQuery query){}
    public void queryError(AssetQueryInterface service, AssetQuery query, Throwable ex){}
}
