/*
 * Loads resources into temporary files on one lazily started background thread and reports each
 * result to every callback registered for that resource. getFile answers from the cache or
 * registers the callback and queues a load, and getFileSync waits on such a callback. The load
 * thread takes requests from the queue, loads each one, and calls handleLoadingCompleted or
 * handleLoadingFailed. Both store the result and notify all waiting callbacks. The lock object
 * guards the cache, the callback map and the start flag, and is also handed to
 * FileCacheUtil.loadFile.
 */
package com.evtator.client.support.util;

import com.evtator.client.support.action.Progress;
import com.evtator.client.support.applet.misc.Disposable;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.util.filecache.FileCacheUtil;
import com.evtator.support.io.FileBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * File cache to load files into temporary files in a background thread and 
 * notify the registered {@link FileCacheCallback}.
 */
public class TempFileCache implements Disposable {

    private static final Logger logger = MiscUtil.getLogger();

    private final Object lock = new Object();

    /**
     * Volatile so the load thread sees disposal; a thread blocked on an empty queue is interrupted
     * by dispose.
     */
    private volatile boolean isDisposed;
    /**
     * Read and written only under lock, so the load thread is created once, on the first load
     * request.
     */
    private boolean started;
    private volatile Thread loadThread;

    /**
     * Holds failed results as well as successful ones, so a resource whose load failed is not
     * loaded again.
     */
    private Map<FileCacheResource, FileCacheResult> cache = MiscUtil.newHashMap();
    /**
     * A key is present only while a load for that resource is queued or running.
     */
    private Map<FileCacheResource, List<FileCacheCallback>> callBackMap = MiscUtil.newHashMap();
    private BlockingQueue<LoadRequest> loadQueue = new LinkedBlockingQueue<LoadRequest>();

    public TempFileCache() {

    }

    @Override
    public void dispose() {
        isDisposed = true;
        Thread t = loadThread;
        if (t != null) {
            t.interrupt();
        }
    }

    /**
     * Returns null when the result will arrive later through the callback, and a non-null result
     * when it is available now.
     */
    public synchronized FileCacheResult getFile(FileCacheResource resource, FileCacheCallback callBack) {
        synchronized (lock) {
            FileCacheResult cached = cache.get(resource);
            if (cached != null) {
                return cached;
            }
            // After disposal no load runs any more, so the request fails at once.
            if (isDisposed) {
                return new FileCacheResult(new InterruptedException("file cache disposed"), false);
            }

            List<FileCacheCallback> callBacks = callBackMap.get(resource);
            // Only the first request for a resource queues a load. For example, two calls for the
            // same resource before it finishes queue one LoadRequest, and both callbacks are
            // notified.
            boolean doLoad = callBacks == null;
            if (callBacks == null) {
                callBacks = MiscUtil.newArrayList();
                callBackMap.put(resource, callBacks);
            }
            callBacks.add(callBack);
            if (doLoad) {
                if (!started) {
                    loadThread = new LoadThread();
                    loadThread.start();
                    started = true;
                }
                // The session is taken on the calling thread and carried to the load thread inside
                // the request.
                loadQueue.add(new LoadRequest(ApplicationSession.getSession(), resource));
            }
            return null;
        }
    }

    public FileCacheResult getFileSync(FileCacheResource resource, final Progress progress) {
        synchronized (lock) {
            FileCacheResult cached = cache.get(resource);
            if (cached != null) {
                return cached;
            }
        }

        final Handover<FileCacheResult> resultHandover = new Handover<FileCacheResult>();
        FileCacheResult result = getFile(resource, new FileCacheCallback() {

            @Override
            public void handleFileCacheLoadingCompleted(FileCacheResult result) {
                resultHandover.setObject(result);
            }

            @Override
            public void handleFileCacheLoadProgress(float progressValue) {
                if (progress != null) {
                   progress.progress(progressValue);
                }
            }
        });
        // A non-null result means the resource was cached meanwhile or the cache is disposed, and
        // the callback will never fire, so waiting here would block.
        if (result != null) {
            return result;
        }
        try {
            return resultHandover.waitForObject();
        } catch (InterruptedException e) {
            return new FileCacheResult(e, false);
        }
    }

    private void handleLoadingCompleted(FileCacheResource resource, FileCacheResult result) {
        synchronized (lock) {
            this.cache.put(resource, result);
            // Callbacks run on the load thread while lock is held. Removing the entry afterwards
            // lets the next getFile for this resource find the cached result.
            for (FileCacheCallback callback : callBackMap.get(resource)) {
                callback.handleFileCacheLoadingCompleted(result);
            }
            this.callBackMap.remove(resource);
        }
    }

    private void handleLoadingFailed(FileCacheResource resource, Throwable error) {
        synchronized (lock) {
            FileCacheResult result = new FileCacheResult(error, false);
            cache.put(resource, result);
            for (FileCacheCallback callback : callBackMap.get(resource)) {
                callback.handleFileCacheLoadingCompleted(result);
            }
            this.callBackMap.remove(resource);
        }
    }

    private class LoadThread extends Thread {
        @Override
        public void run() {
            while (!isDisposed) {
                try {
                    LoadRequest r = loadQueue.take();
                    try {
                        // Each request gets its own new temporary file as the load target.
                        FileBase cacheFile = ClientFileFactory.getInstance().createTempFile("cstmp", null, null);
                        FileCacheResult result = FileCacheUtil.loadFile(r.appSession, r.resource, null, cacheFile, null, lock);
                        handleLoadingCompleted(r.resource, result);
                    } catch (Exception e) {
                        TempFileCache.logger.log(Level.SEVERE, "Loading failed", e);
                        handleLoadingFailed(r.resource, e);
                    }
                } catch (InterruptedException e) {
                    TempFileCache.logger.log(Level.SEVERE, "Interrupted", e);
                }
            }
            // Requests still queued at disposal fail, so callers waiting for them return.
            synchronized (lock) {
                // The key set is copied because handleLoadingFailed removes entries from
                // callBackMap during the loop.
                for (FileCacheResource resource : new ArrayList<FileCacheResource>(callBackMap.keySet())) {
                    handleLoadingFailed(resource, new InterruptedException("file cache disposed"));
                }
            }
        }
    }

    private static class LoadRequest {
        public final ApplicationSession appSession;
        public final FileCacheResource resource;

        public LoadRequest(ApplicationSession appSession, FileCacheResource resource) {
            this.appSession = appSession;
            this.resource = resource;
        }
    }

}
