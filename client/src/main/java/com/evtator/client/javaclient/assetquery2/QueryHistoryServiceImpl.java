/*
 * Keeps a bounded, oldest-first list of queries run by one AssetQueryComponent and notifies
 * QueryHistoryListener services whenever that list changes. The constructor registers two
 * listeners on the component's context. One is an AssetQueryServiceListener that appends queries
 * when their search definition changes and fills in missing titles when a query finishes, is
 * canceled or fails; the other is a UserPreferencesListener that re-reads the size limit and trims
 * the list. The mutating paths check that they run on the EDT, so the list is not locked. dispose
 * drops the component and the list.
 */
package com.evtator.client.javaclient.assetquery2;

import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.application.UserPreferencesListener;
import com.evtator.client.support.assetquery.AssetQuery;
import com.evtator.client.support.assetquery.AssetQueryInterface;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Provides the query history for an {@link AssetQueryComponent}.
 * The history is limited by the maximum number of entries taken from the user preferences.
 * If the maximum number of entries is reached in adding a query to the history the oldest entry is removed.
 */
final class QueryHistoryServiceImpl implements QueryHistoryService
{
    private static final Logger logger = Logger.getLogger(QueryHistoryServiceImpl.class.getName());

    /**
     * Internal class to store a history entry. Entries for stored queries are stored by query id,
     * temporary entries as a copy of the search xml.
     */
    private final class HistoryEntryImpl implements QueryHistoryService.HistoryEntry
    {
        /**
         * Non-negative ids identify stored queries and are all that is kept for them; negative ids
         * mark unsaved queries whose search XML is kept instead.
         */
        private final int queryId;
        private final AXml searchXml;
        private String title;
        /**
         * The original unsaved, untitled query object, held only until it finishes so its later
         * name can be copied into title; finished matches it by identity, not by equality.
         */
        private AssetQuery tempQuery;

        HistoryEntryImpl(AssetQuery query)
        {
            this.queryId = query.getId();
            title = query.getName();
            if (queryId >= 0)
            {
                searchXml = null;
                // store only id to keep the size minimum
            }
            else
            {
                if (title == null)
                {
                    tempQuery = query;
                }
                // Unsaved queries keep the XML from getSearchXmlForSave so getQuery can rebuild
                // them later.
                this.searchXml = query.getSearchXmlForSave();
                // the name of a query will be refreshed and we check it later to see if we can use it as title for the history
            }
        }

        @Override
        public int getQueryId()
        {
            return queryId;
        }

        @Override
        public String getTitle()
        {
            return title;
        }

        @Override
        public AssetQuery getQuery()
        {
            // A positive id returns null, leaving lookup by getQueryId to the caller; otherwise
            // each call builds a new query with id -1 from the saved XML.
            if (queryId > 0)
                return null;
            return new XMLAssetQuery(-1, title, searchXml);
        }

        /**
         * Entries match when their ids are equal and either the id is non-negative or the saved
         * XML is equal ignoring flags; addToHistory uses this only against the newest entry.
         */
        boolean isEqualQuery(HistoryEntryImpl entry)
        {
            if (queryId != entry.queryId)
                return false;
            if (queryId >= 0)
                return true;
            return CXmlUtil.isEqualXmlIgnoringFlags(searchXml, entry.searchXml);
        }
    }


    private AssetQueryComponent component;
    /**
     * Oldest entry at index 0; after addToHistory or updateFromPreferences the size is at most
     * maxHistoryEntries.
     */
    private ArrayList<QueryHistoryService.HistoryEntry> history;
    /**
     * A value of 0 disables the history, and addToHistory then returns at once.
     */
    private int maxHistoryEntries;

   
    QueryHistoryServiceImpl(AssetQueryComponent component)
    {
        this.component = component;
        // component is assigned first because fireHistoryChanged reaches listeners through it; the
        // list is created here, before the listeners below can add entries.
        updateFromPreferences();
        component.getContext().registerService(AssetQueryInterface.AssetQueryServiceListener.class, new AssetQueryInterface.AssetQueryServiceListener()
        {
            @Override
            public void searchDefinitionChanged(AssetQueryInterface service, AssetQuery query)
            {
                // Records only queries from this component's own service and skips queries flagged
                // as history-disabled.
                if (query != null && QueryHistoryServiceImpl.this.component.isMyService(service) && !query.isHistoryDisabled())
                {
                    addToHistory(query);
                }
            }

            @Override
            public void queryStarted(AssetQueryInterface service, AssetQuery query)
            {
            }

            @Override
            public void queryFinished(AssetQueryInterface service, AssetQuery query)
            {
                finished(service, query);
            }

            @Override
            public void queryCanceled(AssetQueryInterface service, AssetQuery query)
            {
                finished(service, query);
            }

            @Override
            public void queryError(AssetQueryInterface service, AssetQuery query, Throwable ex)
            {
                finished(service, query);
            }

            // Finished, canceled and failed queries all end up here. The entry holding this exact
            // query object drops its tempQuery, and if it still has no title it takes the query's
            // name; listeners fire only in that case.
            private void finished(AssetQueryInterface service, AssetQuery query)
            {
                CSSwingUtilities.checkOnEDTEx();
                if (query != null && QueryHistoryServiceImpl.this.component.isMyService(service))
                {
                    // now we have a name, update title
                    for (HistoryEntry e : history)
                    {
                        HistoryEntryImpl entry = (HistoryEntryImpl)e;
                        if (entry.tempQuery == query)
                        {
                            entry.tempQuery = null;
                            if (entry.title == null && query.getName() != null)
                            {
                                entry.title = query.getName();
                                fireHistoryChanged();
                            }
                        }
                    }
                }
            }
        });
        component.getContext().registerService(UserPreferencesListener.class, new UserPreferencesListener()
        {
            @Override
            public void userPreferencesChanged(ApplicationSession appSession, UserPreferences prefs, AXml prefsXml)
            {
                updateFromPreferences();
            }
        });

    }


    void dispose()
    {
        this.component = null;
        this.history.clear();
        this.history = null;
    }

    private void updateFromPreferences()
    {
        CSSwingUtilities.checkOnEDTEx();

        AXml prefs = ApplicationSession.getSession().getUserPreferences().getXml();

        // The limit is 0 when show-query-search-history is false; otherwise it is the max
        // preference (default 10) clamped at 0, so a max of -5 also gives 0.
        maxHistoryEntries = 0;
        if (prefs.getBoolean("application@show-query-search-history", true))
        {
            maxHistoryEntries = Math.max(0, prefs.getInt("application@show-query-search-history-max", 10));
        }
        if (history == null)
            history = new ArrayList<QueryHistoryService.HistoryEntry>(maxHistoryEntries);
        history.ensureCapacity(maxHistoryEntries);
        // Shrinking drops the oldest entries from the front: 12 entries with a new limit of 10
        // lose the first 2, and a limit of 0 clears the list. Listeners fire only when something
        // was removed.
        if (history.size() > maxHistoryEntries)
        {
            if (maxHistoryEntries == 0)
                history.clear();
            else
                history.subList(0, history.size() - maxHistoryEntries).clear();
            fireHistoryChanged();
        }
    }

    @Override
	public void addToHistory(AssetQuery query)
    {
        CSSwingUtilities.checkOnEDTEx();

        // Checked before the null test, so a null query is ignored without error while the history
        // is disabled.
        if (maxHistoryEntries == 0)
            return;
        if (query == null)
            throw new IllegalArgumentException("query is null");
        if (query.getId() < 0)
            logger.info("add query to history");
        else
            logger.info("add query to history:" + query.getId());
        HistoryEntryImpl entry = new HistoryEntryImpl(query);

        // Only the newest entry is compared, so running A, B, A still records all three.
        if (!history.isEmpty())
        {
            QueryHistoryService.HistoryEntry lastEntry = history.get(history.size() - 1);
            if (entry.isEqualQuery((HistoryEntryImpl)lastEntry))
            {
                // skip. the last query is the same query
                return;
            }
        }
        // At capacity the oldest entry goes first: with a limit of 10 and 10 entries, entry 0 is
        // removed and the new one lands at index 9.
        if (history.size() >= maxHistoryEntries)
        {
            history.remove(0);
        }
        history.add(entry);
        fireHistoryChanged();
    }

    private void fireHistoryChanged()
    {
        // Listeners are looked up from the component's context on every call, so listeners
        // registered later are notified too.
        for (QueryHistoryService.QueryHistoryListener listener : component.getContext().getServices(QueryHistoryService.QueryHistoryListener.class))
        {
            listener.historyChanged(this);
        }
    }

    @Override
	public List<QueryHistoryService.HistoryEntry> getEntries()
    {
        // Returns the live list rather than a copy, so changes made through it change the history
        // itself.
        return history;
    }

}
