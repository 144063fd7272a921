package com.evtator.client.javaclient.assetquery2;

import com.evtator.client.support.application.AppService;
import com.evtator.client.support.assetquery.AssetQuery;

import java.util.List;

/**
 * Interface to provide the query history for an {@link AssetQueryComponent}.
 * The history is limited by the maximum number of entries. If the maximum number of
 * entries is reached in adding a query to the history the oldest entry is removed.
 * The history entries contain AssetQuery objects with search or asset collection ids.
 */
public interface QueryHistoryService extends AppService
{

    /**
     * Listener for state changes in the query history.
     */
    interface QueryHistoryListener extends AppService
    {
        /**
         * Called after every change of the entry list, including trimming on a preference change
         * and a late title update.
         */
        void historyChanged(QueryHistoryService service);
    }


    interface HistoryEntry
    {
        /**
         * Non-negative for stored queries, negative for temporary ones.
         */
        int getQueryId();
        String getTitle();
        /**
         * May be null for stored query entries; callers then resolve the query by its id.
         */
        AssetQuery getQuery();
    }


    /**
     * Add the given query to the history. A query equal to the last entry is skipped.
     * @param query the asset query.
     */
    void addToHistory(AssetQuery query);


    /**
     * Returns all entries of the query history ordered by age, oldest entry first.
     * @return query history list
     */
    List<HistoryEntry> getEntries();

}
