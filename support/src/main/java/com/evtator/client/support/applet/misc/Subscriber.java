/*
 * Callback through which a publisher delivers a notification of type T, passing itself along so
 * one subscriber can tell publishers apart.
 */
package com.evtator.client.support.applet.misc;

public interface Subscriber<T> {
	void handleNotification(Publisher<T> publisher, T notification);
}
