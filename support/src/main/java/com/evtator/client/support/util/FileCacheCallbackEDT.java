package com.evtator.client.support.util;

/**
 * A {@link FileCacheCallback} that the file cache calls on the Swing event dispatch thread.
 */
public interface FileCacheCallbackEDT extends FileCacheCallback {
}
