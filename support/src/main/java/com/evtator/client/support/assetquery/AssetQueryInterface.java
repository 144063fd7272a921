package com.evtator.client.support.assetquery;

import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.application.AppService;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ProgressWindow;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.support.xml.AXml;

/**
 * Interface for an asset query service that is implemented (or for instance instantiated) by each asset query view.
 */
public interface AssetQueryInterface extends AppService {
    /**
     * Window that shows this service's results.
     */
    AppWindowBase getQueryWindow();
    /**
     * Interface for objects that need to know the result of an asset query executed through this service (see
     * {@link AssetQueryInterface#executeQuery(AssetQuery, ExecutionParams)}).
     */
    interface QueryObserver {
        /**
         * Fires when the executed query has finished.
         *
         * @param query The executed query
         * @param rootXml The root XML node of the query result (e.g. '/locallist/list')
         */
        void queryFinished(AssetQuery query, AXml rootXml);

        /**
         * Fires when the query has been canceled, e.g. by the user.
         *
         * @param query The canceled query.
         */
        void queryCanceled(AssetQuery query);

        /**
         * Fires when an error occurs during query execution.
         *
         * @param query The query that caused the error.
         * @param t The thrown Exception or Error
         */
        void queryError(AssetQuery query, Throwable t);
    }

    /**
     * Additional parameters to the {@link AssetQueryInterface#executeQuery(AssetQuery, ExecutionParams)} method.
     */
    class ExecutionParams {
        /**
         * A null value means the service's global progress window is used.
         */
        private ProgressWindow pw;
        private ActionStateListener actionStateListener;
        /**
         * Not set by the constructor; null until setObserver is called.
         */
        private QueryObserver observer;


        /**
         * Creates a new instance with only the specified progress window and ActionStateListener set.
         * @param pw The progress window that is modally tied to this query's execution
         * ({@code null} uses the service's global one)
         * @param listener The ActionStateListener to get notified about the query's execution state ({@code null} uses a default one)
         */
        public ExecutionParams(ProgressWindow pw, ActionStateListener listener) {
            this.pw = pw;
            this.actionStateListener = listener;
        }

        /**
         * Sets a new progress window.
         * @param pw The progress window that is modally tied to this query's execution
         * ({@code null} uses the service's global one)
         */
        public final void setProgressWindow(ProgressWindow pw) {
            this.pw = pw;
        }
        public final ProgressWindow getProgressWindow() {
            return pw;
        }
        public final void setActionStateListener(ActionStateListener actionStateListener) {
            this.actionStateListener = actionStateListener;
        }
        public final ActionStateListener getActionStateListener() {
            return actionStateListener;
        }
        public final void setObserver(QueryObserver observer) {
            this.observer = observer;
        }
        public final QueryObserver getObserver() {
            return observer;
        }
    }

    /**
     * Interface for clients who want to be notified about state changes of an asset query service.
     */
    interface AssetQueryServiceListener extends AppService {
        /**
         * Fired when an {@code AssetQuery} has changed, i.e. the search parameters have been
         * entered or changed in any way.
         *
         * @param service The AssetQueryInterface in question
         * @param query The {@code AssetQuery} that has changed.
         */
        void searchDefinitionChanged(AssetQueryInterface service, AssetQuery query);

        /**
         * Fired when an asset query has been started.
         *
         * @param service The AssetQueryInterface in question
         * @param query The {@code AssetQuery} that has been started
         */
        void queryStarted(AssetQueryInterface service, AssetQuery query);

        /**
         * Fired when an asset query has been finished.
         *
         * @param service The AssetQueryInterface object in question
         * @param query The {@code AssetQuery} that has been finished
         */
        void queryFinished(AssetQueryInterface service, AssetQuery query);

        /**
         * Fired when an asset query has been stopped prematurely due to an error.
         * @param service The AssetQueryInterface object in question
         * @param query The {@code AssetQuery} that caused the error
         * @param ex The {@code Throwable} that indicates the cause
         */
        void queryError(AssetQueryInterface service, AssetQuery query, Throwable ex);

        /**
         * Fired when an asset query has been stopped (canceled), e.g. by the user.
         *
         * @param service The AssetQueryInterface object in question
         * @param query The {@code AssetQuery} that has been stopped
         */
        void queryCanceled(AssetQueryInterface service, AssetQuery query);
    }

    /**
     * Gets the current AssetQuery object associated with this service. Changes to this object
     * will have effects on subsequent queries.
     * May return {@code null} if this service has currently no query assigned.
     * @return The assigned AssetQuery object
     */
    AssetQuery getCurrentQuery();

    /**
     * Whether this service accepts the older query syntax variant.
     */
    boolean supportsEvtator4Syntax();
    
    /**
     * Returns the mainAssetRef for a History, Basket, Collection App.
     * For other Apps this function returns null.
     */
    AssetRef getMainAssetRef();
    /**
     * Results reach callers through the observer in the params; listeners get start, finish,
     * cancel and error events.
     */
    void	executeQuery(AssetQuery query, ExecutionParams executionParams);
    void    clearQuery();
    void	refreshQuery(ExecutionParams executionParams);
    /**
     * Resumes a row-limited query; relevant when the query reports more rows.
     */
    void	continueQuery(int fetchLimit, ExecutionParams executionParams);
    boolean isGenericQueryAllowed();
    /**
     * One of the TYPE_ constants of AssetQueryModelInterface.
     */
    int     getQueryType();
    Object 	getAssetViewer();
    void    updateWindowTitle();
    void 	scrollSelectedRowsToVisible();
    String 	getComponentKey();

}
