package com.evtator.client.support.filter;

import com.evtator.support.xml.AXml;

/**
 * Filter which holds the alternate result of a secondary query.
 */
public interface AssetQueryFilter extends QueryFilter {

    /**
     * Alternate results of the secondary query, kept apart from the main query result.
     */
    AXml getAltResults();

    void updateAltResults(AXml altResults);

    /**
     * Tells whether the alternate results still match the current filter and results.
     */
    boolean isAltResultUpToDate();

    boolean clearFilter();

}
