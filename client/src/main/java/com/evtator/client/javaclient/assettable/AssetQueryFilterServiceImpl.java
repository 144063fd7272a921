/*
 * Holds the current asset query filter and broadcasts changes to every FilterServiceListener found
 * through the ServiceResolver at the time of each event. Subclasses supply refreshQuery. setFilter
 * triggers refreshQuery, and when the query completes, queryFinished stores an altresults element
 * on the filter. After dispose, setFilter, queryFinished and both fire methods do nothing.
 */
package com.evtator.client.javaclient.assettable;

import com.evtator.client.support.application.ServiceResolver;
import com.evtator.client.support.assetquery.AssetQuery;
import com.evtator.client.support.filter.AssetQueryFilter;
import com.evtator.client.support.filter.AssetQueryFilterService;
import com.evtator.client.support.filter.FilterChangeEvent;
import com.evtator.client.support.filter.FilterServiceListener;
import com.evtator.support.xml.AXml;

abstract class AssetQueryFilterServiceImpl implements AssetQueryFilterService {

    /**
     * Set once by dispose and never reset.
     */
    private boolean disposed;

    private final ServiceResolver serviceResolver;
    private AssetQueryFilter filter;

    AssetQueryFilterServiceImpl(ServiceResolver serviceResolver) {
        this.serviceResolver = serviceResolver;
    }

    @Override
    public abstract void refreshQuery(boolean isNew);

    public void dispose() {
        disposed = true;
    }

    @Override
    public void setFilter(AssetQueryFilter filter) {
        // Identity comparison: setting the same filter instance again fires no event and does not
        // refresh. An equal but distinct instance still triggers both.
        if (disposed || filter == this.filter) {
            return;
        }
        this.filter = filter;
        // Listeners are told about the new filter before refreshQuery(true) starts the new query.
        fireFilterChanged(filter);
        refreshQuery(true);
    }

    @Override
    public AssetQueryFilter getFilter() {
        return filter;
    }

    public void queryFinished(AssetQuery query, AXml dataXml) {
        // Without a filter there is nowhere to store alternative results, so the result is
        // ignored.
        if (disposed || filter == null) {
            return;
        }

        AXml altResults = (dataXml != null) ? dataXml.find("altresults") : null;
        if (altResults == null) {
            altResults = AXml.createElement("altresults");
        }
        // Flag in 'altresults' whether the query returned any assets
        altResults.setAttr("has-result-assets", (dataXml != null && dataXml.getInt("assets@count", 0) > 0));

        filter.updateAltResults(altResults);

        fireAltResultsChanged(filter);
    }

    /**
     * Clears the current filter and resets its alternative results
     */
    void clearFilter() {
        // Does nothing when no filter is set.
        if (filter != null) {
            filter.clearFilter();
            AXml altResults = filter.getAltResults();
            if (altResults != null) {
                altResults = altResults.cloneMutableFlat();
            } else {
                AXml.createElement("altresults");
            }

            // The filter receives a fresh, empty altresults element. Both the filter-changed and
            // the alt-results-changed events then fire.
            filter.updateAltResults(AXml.createElement("altresults"));
            fireFilterChanged(filter);
            fireAltResultsChanged(filter);
        }
    }

    void fireFilterChanged(AssetQueryFilter filter) {
        if (disposed) {
            return;
        }
        FilterChangeEvent event = new FilterChangeEvent(this, filter);
        // Listeners are resolved on every call, so whoever is registered at fire time receives the
        // event.
        for (FilterServiceListener listener : serviceResolver.getServices(FilterServiceListener.class)) {
            listener.filterChanged(event);
        }
    }

    void fireAltResultsChanged(AssetQueryFilter filter) {
        if (disposed) {
            return;
        }
        // The "alt-results-changed" name distinguishes this event from the plain filter-change
        // event, which is sent through the same listener method.
        FilterChangeEvent event = new FilterChangeEvent("alt-results-changed", this, filter);
        for (FilterServiceListener listener : serviceResolver.getServices(FilterServiceListener.class)) {
            listener.filterChanged(event);
        }
    }

}
