/*
 * Memoizes a Value: only the first get runs the wrapped Value.
 */
package com.evtator.client.support.applet.util;

/**
 * Cache wrapper around a Value
 */
class CachedValue<T> extends Value<T> {
	
	private final Value<T> value;
	/**
	 * Separate flag, so a null result is cached too.
	 */
	private boolean isComputed;
	private T cachedValue;
	
	public CachedValue(final Value<T> value) {
		this.value = value;
	}

	@Override public T get() {
		if (!isComputed) {
			cachedValue = value.get();
			isComputed = true;
		}
		return cachedValue;
	}
}
