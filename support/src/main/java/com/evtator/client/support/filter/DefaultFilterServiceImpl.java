package com.evtator.client.support.filter;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.ServiceResolver;
import com.evtator.model.corpus.impl.UserParam;
import com.evtator.support.xml.AXml;

/**
 * This is a base implementation of the FilterService service.
 *
 */
public abstract class DefaultFilterServiceImpl implements FilterService {

    private final ServiceResolver serviceResolver;

    private final String userParamKey;
    private final String filterElementName;
    private final String filterDialogType;

    private boolean isOnlyFilterMode;
    private QueryFilter filter;
    private boolean disposed;

    /**
     * Constructor.
     *
     * @param serviceResolver Service resolver used to notify filter listeners.
     * @param userParamKey Key of the UserParam table entries which contain filter queries of this filter kind.
     * @param filterElementName The root element name of the filter query XML. Must not contain a '.'.
     * @param filterDialogType Name of the type child-element of a FilterDialog element, which contains the necessary dialog definition.
     * @param isOnlyFilterMode When set only one single filter can exist at a time.
     */
    public DefaultFilterServiceImpl(ServiceResolver serviceResolver, String userParamKey, String filterElementName, String filterDialogType, boolean isOnlyFilterMode) {
        if (serviceResolver == null) {
            throw new IllegalArgumentException("serviceResolver is null");
        }
        if (userParamKey == null) {
            throw new IllegalArgumentException("userParamKey is null");
        }
        if (filterElementName == null) {
            throw new IllegalArgumentException("filterElementName is null");
        }
        // The name is used as an XML element name and searched with find(), where a '.' would be
        // read as a path separator.
        if (filterElementName.indexOf('.') != -1) {
            throw new IllegalArgumentException("filterElementName must not contain a '.': " + filterElementName);
        }
        if (filterDialogType == null) {
            throw new IllegalArgumentException("filterDialogType is null");
        }

        this.serviceResolver = serviceResolver;
        this.userParamKey = userParamKey;
        this.filterElementName = filterElementName;
        this.filterDialogType = filterDialogType;
        this.isOnlyFilterMode = isOnlyFilterMode;

        // In only-filter mode the first visible saved filter is activated at once, which also
        // notifies listeners and calls refreshQuery() from inside the constructor.
        if (isOnlyFilterMode()) {
            UserParam[] visibleFilters = FilterUtil.getVisibleFilters(ApplicationSession.getSession(), userParamKey);
            if (visibleFilters != null && visibleFilters.length > 0) {
                AXml filterXml = visibleFilters[0].getParams();
                if (filterXml != null) {
                    // Only the element named filterElementName is taken from the saved parameters;
                    // if it is missing, no filter is set.
                    filterXml = filterXml.find(filterElementName);
                }

                if (filterXml != null) {
                    XMLQueryFilter filter = new XMLQueryFilter(visibleFilters[0].getId(), visibleFilters[0].getName(), filterXml);
                    setFilter(filter);
                }
            }
        }
    }

    /**
     * Reruns any refreshable queries with the new filter.
     */
    public abstract void refreshQuery();

    /**
     * Dispose this service.
     * No more filter changes can be made.
     */
    public void dispose() {
        disposed = true;
    }

    @Override
    public String getUserParamKey() {
        return userParamKey;
    }

    @Override
    public QueryFilter getFilter() {
        return filter;
    }

    @Override
    public void setFilter(QueryFilter filter) {
        // After dispose() every change is ignored silently, without notifying anyone.
        if (disposed) {
            return;
        }
        // In only-filter mode null is still allowed, which clears the filter.
        if (isOnlyFilterMode && filter != null && filter.getFilterXml() == null) {
            throw new IllegalArgumentException("Filter XML must not be null in only-filter mode");
        }

        this.filter = filter;

        FilterChangeEvent event = new FilterChangeEvent(this, filter);
        // Listeners are notified before the query reruns, so they see the new filter before the
        // refreshed results arrive.
        for (FilterServiceListener listener : serviceResolver.getServices(FilterServiceListener.class)) {
            listener.filterChanged(event);
        }

        refreshQuery();
    }

    @Override
    public QueryFilter newFilter() {
        return new XMLQueryFilter(AXml.createElement(filterElementName));
    }

    @Override
    public QueryFilter newFilter(QueryFilter filter) {
        // A deep copy, so edits to the new filter leave the source filter's XML untouched; the
        // source must have non-null XML.
        return new XMLQueryFilter(filter.getId(), filter.getTitle(), filter.getFilterXml().cloneMutableDeep());
    }

    @Override
    public boolean isOnlyFilterMode() {
        return isOnlyFilterMode;
    }

    @Override
    public String getFilterDialogType() {
        return filterDialogType;
    }
}
