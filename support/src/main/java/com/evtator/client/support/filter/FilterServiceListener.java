package com.evtator.client.support.filter;

import com.evtator.client.support.application.AppService;

/**
 * Listen to any filter change of the <code>FilterService</code>.
 * 
 * 
 * @see FilterService
 */
public interface FilterServiceListener extends AppService {
	
	/**
	 * Called when the filter, which's the subject of the object, has changed.
	 * 
	 * @param event
	 */
	void filterChanged(FilterChangeEvent event);

}
