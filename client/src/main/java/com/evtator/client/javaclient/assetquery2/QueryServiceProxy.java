/*
 * Holds a QueryServiceImpl only through a weak reference, so the proxy itself does not keep the
 * implementation, or the component behind it, alive. Every delegating method first calls
 * getService, which yields null once the implementation has been collected or disposed. It then
 * either forwards the call or falls back: null, false, or -1 for getQueryType, while void methods
 * do nothing. getServiceImpl is the exception and returns the referent without the disposal check.
 */
package com.evtator.client.javaclient.assetquery2;

import com.evtator.client.support.application.AppService;
import com.evtator.client.support.application.AppServiceProxy;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.assetquery.AssetQuery;
import com.evtator.client.support.assetquery.AssetQueryInterface;

import java.lang.ref.WeakReference;

/**
 * Class allowing to call the {@link AssetQueryInterface} for a specific component up to that component is disposed.
 * It does hide the service implementation but invalids references to it.
 *
 */
public final class QueryServiceProxy implements AssetQueryInterface, AppServiceProxy {

    /**
     * Weak, so only other strong references keep the implementation alive, and get may return null
     * at any time.
     */
    private final WeakReference<QueryServiceImpl> service;

    /**
     * Constructor.
     * @param serviceImpl implementation to be hidden and wrapped
     */
    public QueryServiceProxy(QueryServiceImpl serviceImpl) {
        this.service = new WeakReference<QueryServiceImpl>(serviceImpl);
    }

    @Override
    public AppWindowBase getQueryWindow() {
        // Pattern used by every delegate below: fetch the live service once, then either call it
        // or return the fallback.
        QueryServiceImpl service = getService();
        return (service != null) ? service.getQueryWindow() : null;
    }

    @Override
    public AssetRef getMainAssetRef() {
        QueryServiceImpl service = getService();
        return (service != null) ? service.getMainAssetRef() : null;
    }

    public boolean supportsEvtator4Syntax() {
        QueryServiceImpl service = getService();
        return (service != null) ? service.supportsEvtator4Syntax() : false;
    }

    @Override
    public AssetQuery getCurrentQuery() {
        QueryServiceImpl service = getService();
        return (service != null) ? service.getCurrentQuery() : null;
    }

    @Override
    public void executeQuery(AssetQuery query, ExecutionParams params) {
        QueryServiceImpl service = getService();
        if (service != null) {
            service.executeQuery(query, params);
        }
    }

    @Override
    public void clearQuery() {
        QueryServiceImpl service = getService();
        if (service != null) {
            service.clearQuery();
        }
    }

    @Override
    public void refreshQuery(ExecutionParams params) {
        QueryServiceImpl service = getService();
        if (service != null) {
            service.refreshQuery(params);
        }
    }

    @Override
    public void continueQuery(int startRow, ExecutionParams params) {
        QueryServiceImpl service = getService();
        if (service != null) {
            service.continueQuery(startRow, params);
        }
    }

    @Override
    public boolean isGenericQueryAllowed() {
        QueryServiceImpl service = getService();
        return (service != null) ? service.isGenericQueryAllowed() : false;
    }

    @Override
    public int getQueryType() {
        QueryServiceImpl service = getService();
        // Fallback value when no live service exists.
        return (service != null) ? service.getQueryType() : -1;
    }

    @Override
    public Object getAssetViewer() {
        QueryServiceImpl service = getService();
        return (service != null) ? service.getAssetViewer() : null;
    }

    @Override
    public void updateWindowTitle() {
        QueryServiceImpl service = getService();
        if (service != null) {
            service.updateWindowTitle();
        }
    }

    @Override
    public void scrollSelectedRowsToVisible() {
        QueryServiceImpl service = getService();
        if (service != null) {
            service.scrollSelectedRowsToVisible();
        }
    }

    /**
     * @return referenced service implementation or {@code null}
     */
    QueryServiceImpl getService() {
        // The referent is read once into a local, so the null check, the disposal check and the
        // returned value all concern the same object even if collection happens in between.
        final QueryServiceImpl service = this.service.get();
        return ((service == null) || service.isDisposed()) ? null : service;
    }

    @Override
    public AppService getServiceImpl() {
        // Returns the referent even if it has already been disposed; only garbage collection makes
        // this null.
        return service.get();
    }

    @Override
    public String getComponentKey() {
        final QueryServiceImpl queryService = getService();
        if (queryService != null) {
            return queryService.getComponentKey();
        }
        return null;
    }
}
