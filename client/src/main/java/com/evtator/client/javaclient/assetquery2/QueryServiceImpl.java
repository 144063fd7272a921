/*
 * Adapts one AssetQueryComponent and its AssetTableModel to AssetQueryInterface. Query calls are
 * forwarded to the table model, and model events are passed on to every AssetQueryServiceListener
 * registered in the component's context, with this service as the source. The constructor captures
 * the table model, attachListeners registers the relaying listener, and dispose removes that
 * listener and clears all three fields, after which isDisposed reports true. Callers reach it
 * through QueryServiceProxy, whose delegating methods test isDisposed first. Here only
 * isGenericQueryAllowed and getCurrentQuery guard against a cleared model.
 */
package com.evtator.client.javaclient.assetquery2;

import com.evtator.client.javaclient.assettable.AssetQueryModelListener;
import com.evtator.client.javaclient.assettable.AssetQueryModelListenerAdapter;
import com.evtator.client.javaclient.assettable.AssetTable;
import com.evtator.client.javaclient.assettable.AssetTableModel;
import com.evtator.client.javaclient.assettable.AssetViewer;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.assetquery.AssetQuery;
import com.evtator.client.support.assetquery.AssetQueryInterface;
import com.evtator.client.support.assetquery.AssetQueryModelInterface;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.docking.ComponentContext;

/**
 * Internal implementation of the {@link AssetQueryInterface} for one specific component.
 * Service implementation is hidden behind a {@link QueryServiceProxy} to disable
 * the service (with invalidating the reference) when the component is disposed.
 */
public class QueryServiceImpl implements AssetQueryInterface {

    /**
     * Owning component. It is null after dispose, and that null is exactly what isDisposed tests.
     */
    private AssetQueryComponent component;
    /**
     * Table model captured at construction; all query execution and refreshing goes through it. It
     * is null after dispose.
     */
    private AssetTableModel assetTableModel;
    /**
     * Relay listener created by attachListeners. It is null before that call and again after
     * dispose.
     */
    private AssetQueryModelListener modelListener;

    /**
     * Constructor.
     * @param component parent {@link AssetQueryComponent}
     */
    protected QueryServiceImpl(AssetQueryComponent component) {
        this.component = component;
        this.assetTableModel = component.getAssetTableModel();
    }

    private ComponentContext getContext() {
        return component.getContext();
    }

    public boolean isDisposed() {
        return component == null;
    }

    @Override
    public String getComponentKey() {
        return component.getId().getRefName();
    }

    void dispose() {
        // Must run before the fields are cleared, because it needs both the model and the
        // listener. If attachListeners was never called, the listener passed here is null.
        assetTableModel.removeAssetQueryModelListener(modelListener);
        assetTableModel = null;
        modelListener = null;
        // Clearing component marks this service as disposed, both for isDisposed and for the proxy
        // that checks it.
        component = null;
    }

    /**
     * Attach necessary {@link AssetQueryModelListener} to intercept query state changes.
     */
    void attachListeners() {
        // Each callback fetches the AssetQueryServiceListener services from the context when the
        // event arrives, so listeners registered after attaching still receive events. Each passes
        // this service, not the model, as the source.
        modelListener = new AssetQueryModelListenerAdapter() {
            @Override
            public void searchDefinitionChanged(AssetQueryModelInterface model) {
                AssetQuery query = model.getQuery();
                for (AssetQueryServiceListener listener : QueryServiceImpl.this.getContext().getServices(AssetQueryServiceListener.class)) {
                    listener.searchDefinitionChanged(QueryServiceImpl.this, query);
                }
            }

            @Override
            public void queryStarted(AssetQuery query) {
                for (AssetQueryServiceListener listener : QueryServiceImpl.this.getContext().getServices(AssetQueryServiceListener.class)) {
                    listener.queryStarted(QueryServiceImpl.this, query);
                }
            }

            @Override
            public void queryFinished(AssetQuery query) {
                // The finished, canceled and error callbacks first check the context state, so
                // events that arrive after the widget is disposed reach no listener.
                // searchDefinitionChanged and queryStarted have no such check.
                if (component.getContext().getState().isDisposed()) {
                    // Do nothing. Query finished after widget has been disposed.
                }
                else {
                    // The window title is updated before any listener is told the query finished.
                    component.updateWindowTitle();

                    for (AssetQueryServiceListener listener : QueryServiceImpl.this.getContext().getServices(AssetQueryServiceListener.class)) {
                        listener.queryFinished(QueryServiceImpl.this, query);
                    }
                }
            }

            @Override
            public void queryCanceled(AssetQuery query) {
                if (component.getContext().getState().isDisposed()) {
                    // Do nothing. Query canceled after widget has been disposed.
                }
                else {
                    for (AssetQueryServiceListener listener : QueryServiceImpl.this.getContext().getServices(AssetQueryServiceListener.class)) {
                        listener.queryCanceled(QueryServiceImpl.this, query);
                    }
                }
            }

            @Override
            public void queryError(AssetQuery query, Throwable ex) {
                if (component.getContext().getState().isDisposed()) {
                    // Do nothing. Query canceled (with error) after widget has been disposed.
                }
                else {
                    for (AssetQueryServiceListener listener : QueryServiceImpl.this.getContext().getServices(AssetQueryServiceListener.class)) {
                        listener.queryError(QueryServiceImpl.this, query, ex);
                    }
                }
            }
        };

        // Registration happens only here, so no events are relayed until attachListeners has been
        // called.
        assetTableModel.addAssetQueryModelListener(modelListener);
    }

    @Override
    public void clearQuery() {
        // Clearing is executeQuery with a null query and null params. It therefore takes the path
        // that passes four nulls to the table model.
        executeQuery(null, null);
    }

    /**
     * Unconditionally true here; the proxy answers false only once this object is disposed or
     * collected.
     */
    public boolean supportsEvtator4Syntax() {
        return true;
    }

    @Override
    public int getQueryType() {
        return assetTableModel.getQueryType();
    }

    @Override
    public AssetRef getMainAssetRef() {
        return assetTableModel.getRootAssetRef();
    }

    @Override
    public void executeQuery(AssetQuery query, ExecutionParams params) {
        // An unnamed query is flagged to generate its own title; a named query is left unchanged.
        if ((query != null) && (query.getName() == null)) {
            // Force title generation if no title available.
            query.setGenerateTitle(true);
        }

        // Without params the model runs with no progress window, action state listener or
        // observer. Otherwise all three are taken from params.
        if (params == null) {
            assetTableModel.executeQuery(query, null, null, null);
        } else {
            assetTableModel.executeQuery(query, params.getProgressWindow(), params.getActionStateListener(), params.getObserver());
        }
    }

    @Override
    public void refreshQuery(ExecutionParams params) {
        AssetQuery query = assetTableModel.getQuery();
        // Nothing to refresh when the model holds no query.
        if (query == null) {
            return;
        }

        if (params == null) {
            assetTableModel.refresh();
        } else {
            assetTableModel.refresh(params.getProgressWindow(), params.getActionStateListener(), params.getObserver());
        }
    }

    @Override
    public void continueQuery(int startRow, ExecutionParams params) {
        // Uses getCurrentQuery, so after dispose its null guard makes this method return early.
        AssetQuery query = getCurrentQuery();
        if (query == null) {
            return;
        }

        // The start row is set on the model's current query object itself. The refresh below then
        // reruns that same object with the new start row.
        query.setStartRow(startRow);

        if (params == null) {
            assetTableModel.refresh();
        } else {
            assetTableModel.refresh(params.getProgressWindow(), params.getActionStateListener(), params.getObserver());
        }
    }

    @Override
    public AssetViewer getAssetViewer() {
        return component.getAssetViewer();
    }

    @Override
    public AbstractWindow getQueryWindow() {
        return component.getController().getWindow();
    }

    @Override
    public boolean isGenericQueryAllowed() {
        if ( assetTableModel == null ) {
            // Defensive programming: After asset stack of docking widget has been disposed.
            return false;
        }

        // query type 1: asset query
        return assetTableModel.getQueryType() == 1;
    }

    @Override
    public void updateWindowTitle() {
        component.updateWindowTitle();
    }

    @Override
    public AssetQuery getCurrentQuery() {
        if ( assetTableModel == null ) {
            // Defensive programming: After asset stack of docking widget has been disposed.
            return null;
        }
        return assetTableModel.getQuery();
    }

    @Override
    public void scrollSelectedRowsToVisible() {
        AssetViewer assetViewer = component.getAssetViewer();
        // Only an AssetTable can scroll; any other viewer type, or a null viewer, is ignored.
        if ( assetViewer instanceof AssetTable ) {
            ((AssetTable)assetViewer).scrollSelectedRowsToVisible();
        }
    }
}
