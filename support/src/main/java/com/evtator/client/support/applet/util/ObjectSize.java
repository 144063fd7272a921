/*
 * Reports an element's size, which LRUCache sums against its size limit.
 */
package com.evtator.client.support.applet.util;

public interface ObjectSize<T> {

    public long size(T element);
    
}
