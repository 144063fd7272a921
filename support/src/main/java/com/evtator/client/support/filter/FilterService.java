package com.evtator.client.support.filter;

import com.evtator.client.support.application.AppService;

/**
 * Service which holds a single filter.
 *
 */
public interface FilterService extends AppService {
	
	/**
	 * Activate a new filter.
	 * 
	 * Marks the filter as the current filter and notifies any registered listeners.
	 * 
	 * <p><b>Note:</b> Only call from UI thread.
	 * 
	 * @param filter
	 */
	void setFilter(QueryFilter filter);
	
	/**
	 * Get the current filter.
	 * 
	 * @return the filter or <code>null</code> if no filter is set.
	 */
	QueryFilter getFilter();
	
	/**
	 * Identifying String when saving the filter settings.
	 * This String is used from user_param.key attribute.
	 *
	 * @return a user_param.key value
	 */
	String getUserParamKey();
	
	/**
	 * Type of filter-dialog element in the filter desktop extension
	 * @return the dialog type
	 */
	String getFilterDialogType();
	
	/**
	 * Create a new empty filter. 
	 * 
	 * Creates a filter matching this services requirements, e.g. a Live-Filter.
	 * The filter is <b>not</b> activated. Use {@link #setFilter(QueryFilter)}.
	 * 
	 * @return
	 */
	QueryFilter newFilter();
	
	/**
	 * Create a copy of the given filter. 
	 * 
	 * Creates a filter matching this services requirements, e.g. a Live-Filter.
	 * The filter is <b>not</b> activated. Use {@link #setFilter(QueryFilter)}.
	 * 
	 * @return
	 */
	QueryFilter newFilter(QueryFilter filter);
	
	/**
	 * Search within search result: only one (Live Filter) search context ever.
	 * 
	 * @return
	 */
	boolean isOnlyFilterMode();
	
}
