package com.evtator.client.support.applet.misc;

/**
 * Generic handler interface.
 *
 * @param <T> The type of the handled objects.
 */
public interface Handler<T> {

	/**
	 * Receives one generated object per call.
	 */
	public void handle(T object);
}
