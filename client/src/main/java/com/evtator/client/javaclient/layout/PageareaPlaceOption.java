package com.evtator.client.javaclient.layout;

/**
 * Encapsulates item place options.
 *
 */
public enum PageareaPlaceOption {
	/**
	 * Indicates that the item is copied.
	 */
	COPY,
	/**
	 * Indicates that the item is being placed.
	 */
	PLACE,
	/**
	 * Indicates that the system should ask for action.
	 */
	ASK;
}
