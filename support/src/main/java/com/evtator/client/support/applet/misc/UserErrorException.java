/*
 * Unchecked exception carrying a short message and an optional longer description; getDescription
 * returns null when no description was given.
 */
package com.evtator.client.support.applet.misc;

public class UserErrorException extends RuntimeException {

	protected String descriptionOpt;

	public UserErrorException(String message, String descriptionOpt) {
		super(message);
		this.descriptionOpt = descriptionOpt;
	}

	public String getDescription() {
		return descriptionOpt;
	}
}
