package com.evtator.client.support.filter;

import com.evtator.support.xml.AXml;

/**
 * A query filter modifies query.
 * 
 * There is one current active query filter. Users can
 * switch between available filters or create a new ones.
 * 
 * For XML-handling please see {@link XMLQueryFilter}.
 * 
 *
 */
public interface QueryFilter {
	
	/**
	 * Get id of this filter. 
	 * 
	 * To persist filter information this filter
	 * must be saved to the user/group settings.
	 * 
	 * @return the id or <code>-1</code> when filter hasn't been saved
	 */
	int getId();
	
	/**
	 * Get the title of the filter. The title is used in the
	 * filter selection list. If the filter isn't saved yet, the title
	 * is only temporary.
	 * 
	 * @return
	 */
	String getTitle();
	
	/**
	 * Get the XML query.
	 * 
	 * During the active filter session, the query is changed until
	 * another filter is activated. Use <code>getId()</code> to determine
	 * whether the query has already been saved to a user setting.
	 * 
	 * @return XML query, not <code>null</code>.
	 */
	AXml getFilterXml();

	/**
	 * Check if the filter is configured to not modify the list content.
	 * 
	 * @return <code>true</code> when the filter doesn't change the state of the list
	 */
	boolean isEmptyFilter();

}
