package com.evtator.client.support.filter;

import com.evtator.client.support.application.AppService;

/**
 * Event which is fired from FilterService when the filter has been change.
 * 
 *
 */
public class FilterChangeEvent {
	
	/**
	 * Event key which is *new* live filter.
	 */
	public static final String KEY_NEW_FILTER = "new-filter";

	protected final String eventKey;
	protected final AppService service;
	protected final QueryFilter filter;

	/**
	 * Construct with a dedicated event key.
	 * 
	 * @param eventKey
	 * @param service
	 * @param filter
	 */
	public FilterChangeEvent(String eventKey, AppService service,
			QueryFilter filter) {
		this.eventKey = eventKey;
		this.service = service;
		this.filter = filter;		
	}

	/**
	 * Construct with standard event key <code>KEY_NEW_FILTER</code>.
	 * 
	 * @param service
	 * @param filter
	 */
	public FilterChangeEvent(AppService service,
			QueryFilter filter) {
		// Uses KEY_NEW_FILTER, marking the filter as the new live filter.
		this(KEY_NEW_FILTER, service, filter);		
	}

	public final String getEventKey() {
		return eventKey;
	}
	
	/**
	 * Determine is generator of the event is from a classical <code>FilterService</code>
	 * or another related <code>AppService</code>.
	 * @return
	 */
	public final boolean isStandardFilter() {
		// Tells events from a FilterService apart from those sent by other services that reuse
		// this event type.
		return (service instanceof FilterService);
	}

	/**
	 * Get the service which triggered the event. 
	 * Could be either <code>FilterService</code> or <code>AppService</code>.
	 * @return
	 */
	public final AppService getFilterService() {
		return service;
	}

	/**
	 * New filter setting.
	 * @return
	 */
	public final QueryFilter getFilter() {
		return filter;
	}

}
