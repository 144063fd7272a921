package com.evtator.client.support.util;

/**
 * Told of the progress and the end of loading a file cache resource.
 */
public interface FileCacheCallback {

    /**
     * The result may be an error result, so check isError before using it.
     */
    void handleFileCacheLoadingCompleted(FileCacheResult result);

    /** @param progress between 0 and 1 */
    void handleFileCacheLoadProgress(float progress);
}
