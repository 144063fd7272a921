package com.evtator.client.support.applet.misc;

import java.util.Collection;

/**
 * Util class with methods concerning handlers.
 *
 */
public class Handlers {

	/**
	 * If <code>handler != null</code> then calls <code>handler.handle(obj)</code>,
	 * otherwise nothing.
	 */
	public static<T> void handle(Handler<T> handler, T obj) {
		// A null handler is a no-op, in line with Generator allowing a null handler.
		if(handler!=null) handler.handle(obj);
	}
	
	/**
	 * Returns a handler that handles all objects by adding them to the specified collection. 
	 */
	public static<T> Handler<T> collectHandler(final Collection<T> collection) {
		// Objects are added directly to the caller's collection, which is not copied.
		return new Handler<T>() {
				@Override
				public void handle(T object) {
					collection.add(object);
				}
			};
	}

}
