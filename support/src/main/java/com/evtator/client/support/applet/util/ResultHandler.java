/*
 * Single-method callback that takes a result of type T and returns an S.
 */
package com.evtator.client.support.applet.util;

public interface ResultHandler<S,T> {

    public S handle(T result);

}
