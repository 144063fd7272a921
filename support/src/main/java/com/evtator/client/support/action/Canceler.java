package com.evtator.client.support.action;

/**
 * Common interface for objects that cancel a registered {@link CancelableObject}.
 * 
 */
public interface Canceler {
	/**
	 * Set the object to cancel.
	 */
	void setToCancel(CancelableObject toCancel);
	
	/**
	 * Release all references.
	 */
	void dispose();
}
