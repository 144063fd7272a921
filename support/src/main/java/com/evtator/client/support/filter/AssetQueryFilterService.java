package com.evtator.client.support.filter;

import com.evtator.client.support.application.AppService;
import com.evtator.client.support.assetquery.AssetQuery;
import com.evtator.support.xml.AXml;

/**
 * Service which handles AssetQueryFilter.
 */
public interface AssetQueryFilterService extends AppService {

    // Event when the alternative results have been recalculated.
    public static final String EVENT_ALTRESULTS_CHANGED = "alt-results-changed";

    /**
     * Replaces the filter whose alternate results this service maintains.
     */
    void setFilter(AssetQueryFilter filter);

    AssetQueryFilter getFilter();

    /**
     * Get notification about some results.
     * Used to update alternative results.
     *
     * @param query
     * @param results
     */
    void queryFinished(AssetQuery query, AXml results);

    /**
     * Refresh asset query filter results.
     */
    void refreshQuery(boolean pMarkedOnly);
}
