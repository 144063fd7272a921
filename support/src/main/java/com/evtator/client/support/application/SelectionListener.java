package com.evtator.client.support.application;

/**
 * General selection listener handling Listeners which listens to any kind of selection change. (maybe, you want to 
 * look for a {@link TypedSelectionListener}).
 *
 */
public interface SelectionListener extends AppService {
	/**
	 * Called with the selection that changed.
	 */
	public void selectionChanged(Selection selection);
}
