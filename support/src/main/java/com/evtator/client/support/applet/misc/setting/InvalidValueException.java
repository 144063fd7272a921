package com.evtator.client.support.applet.misc.setting;

/**
 * Exception thrown if the value of a setting turns out to be invalid.
 */
public class InvalidValueException extends Exception {
	
	/**
	 * This is a checked exception, so validation failures must be handled by every caller of
	 * checkValid and storeSetting.
	 */
	public InvalidValueException(String message) {
		super(message);
	}
}
