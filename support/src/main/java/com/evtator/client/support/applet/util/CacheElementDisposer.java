package com.evtator.client.support.applet.util;

/** An interface for objects that we want to dispose/de-allocate. */
public interface CacheElementDisposer<T> {
	/**
	 * Called with the cache key and the element being released, so an implementation can free
	 * resources tied to it.
	 */
	void disposeElement(Object key,
			T element);
}
