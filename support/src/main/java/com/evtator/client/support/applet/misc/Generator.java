package com.evtator.client.support.applet.misc;

/**
 * Generates data items and calls a {@link Handler} for each.
 *
 * @param <T> The item type.
 */
public interface Generator<T> {

	/**
	 * Generates all items and calls <code>handler.handle()</code> for each.
	 * @param handler   The handler, may be <code>null</code> but then generates nothing.
	 */
	public void generate(Handler<T> handler);


}
