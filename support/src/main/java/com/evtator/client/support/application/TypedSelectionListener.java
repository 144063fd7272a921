package com.evtator.client.support.application;

/**
 * Typed selection listener normally also implementing {@link SelectionListener},
 * has only it's corresponding selection passed via selectionChanged.
 */
public interface TypedSelectionListener<S extends Selection> extends AppService {
	
	/**
	 * The class used to decide which selections are passed to selectionChanged.
	 */
	Class<S> getSelectionClass();
	
	/**
	 * Notifies about a changed object model selection.
	 * @param selection	the object model selection
	 * @see	Selection
	 */
	void selectionChanged(S selection);
}
