package com.evtator.client.support.applet.util;

/**
 * A callback that is to be executed on the EDT. This is simply a marker interface for
 * handlers that inherently need to be executed on the EDT (such as most handlers with an
 * effect on the GUI).
 */
public interface EDTCallBack<T> extends CallBack<T> {
}
