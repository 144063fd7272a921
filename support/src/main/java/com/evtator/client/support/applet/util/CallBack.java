package com.evtator.client.support.applet.util;

/**
 * Like a Handler, but with naming to clarify that this will be used for handlers with
 * asynchronous effects.
 */
public interface CallBack<T> {
	/**
	 * Implementations must not assume which thread calls them; only EDTCallBack instances are
	 * moved to the EDT by CallBackUtil.
	 */
	void call(final T param);
}
