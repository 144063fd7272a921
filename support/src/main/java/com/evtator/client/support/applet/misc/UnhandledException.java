/*
 * Unchecked exception whose message names the object that was not handled, with an optional note
 * in parentheses; new UnhandledException(5, "x") gives "Unhandled: 5(x)".
 */
package com.evtator.client.support.applet.misc;

public class UnhandledException extends IllegalStateException {

	public UnhandledException(Object unhandledObject) {
		this(unhandledObject, null);
	}

	public UnhandledException(Object unhandledObject, String message) {
		super("Unhandled: " + unhandledObject + (message != null ? "(" + message + ")" : ""));
	}

}
