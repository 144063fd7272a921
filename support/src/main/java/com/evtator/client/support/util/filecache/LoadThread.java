/*
 * Runs a background worker that takes queued load requests for file-cache resources and drops any
 * the cache no longer reports as active. For the rest it reuses a stored result that has a cache
 * file, or else downloads the resource through FileCacheUtil into the store's cache directory.
 * Each result goes to the separate ImageLoadThread when the cache says an image was requested, and
 * otherwise goes straight back to the cache as completed. Failures are reported through
 * handleLoadingFailed. The image worker is started in the constructor, but this thread itself is
 * not started here, and add only enqueues.
 */
package com.evtator.client.support.util.filecache;

import com.evtator.client.support.applet.util.Progress;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.util.FileCacheResource;
import com.evtator.client.support.util.FileCacheResult;
import com.evtator.support.io.FileBase;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

class LoadThread extends Thread {
    private static final Logger logger = Logger.getLogger(LoadThread.class.getName());
    
    private final FileCacheImpl fileCache;
    /**
     * Unbounded queue, so add never blocks the caller and requests are served in arrival order.
     */
    private BlockingQueue<LoadRequest> loadQueue = new LinkedBlockingQueue<LoadRequest>();
    private ImageLoadThread imageLoadThread;

    public LoadThread(FileCacheImpl fileCache) {
        this.fileCache = fileCache;
        // The image worker starts as soon as this object exists, even before this thread runs, so
        // addImage works right away.
        imageLoadThread = new ImageLoadThread(fileCache);
        imageLoadThread.start();
    }

    public void add(FileCacheResource resource, ApplicationSession appSession) {
        loadQueue.add(new LoadRequest(resource, appSession));
    }

    public void addImage(FileCacheResource resource, FileCacheResult loadFileResult) {
        imageLoadThread.addRequest(resource, loadFileResult);
    }

    @Override
    public void run() {
        while (true) {
            LoadRequest request = null;
            try {
                request = loadQueue.take();
            } catch (InterruptedException ex1) {
                // An interrupt is swallowed and the loop goes on waiting, so interrupting this
                // thread does not stop it.
                continue;
            }

            // Requests whose resource became inactive while queued are discarded with no failure
            // or completion callback.
            if (!fileCache.isActive(request.resource)) {
                continue;
            }

            try {
                load(request);

            } catch (OutOfMemoryError ex) {
                logger.log(Level.SEVERE, "Error in load thread", ex);
                // OutOfMemoryError is reported with the flag true, and every other Throwable with
                // false; catching both keeps the worker loop alive.
                fileCache.handleLoadingFailed(request.resource, ex, true);

            } catch (Throwable ex) {
                logger.log(Level.SEVERE, "Error in load thread", ex);
                fileCache.handleLoadingFailed(request.resource, ex, false);
            }
        }
    }

    private void load(LoadRequest request) {
        logger.info("Load: " +request.resource);
        FileCacheResult result = null;
        FileCacheResult storedResult = fileCache.getStoredResult(request.resource);
        // A stored result is reused only if it has a cache file; a stored result without one
        // triggers a fresh download.
        if (storedResult != null && storedResult.cacheFile != null) {
            result = storedResult;
        } else {
            try {
                result = loadFile(request);

            } catch (Exception ex) {
                logger.info("Error loading resource: " + ex.getMessage());
                logger.log(Level.FINER, "Error loading resource", ex);
                // After reporting the failure it returns, so a failed load is never handed on as
                // completed or to the image worker.
                fileCache.handleLoadingFailed(request.resource, ex, false);
                return;
            }
        }

        if( fileCache.isImageRequested(request.resource)) {
            imageLoadThread.addRequest(request.resource, result);
        } else {
            fileCache.handleLoadingCompleted(request.resource, result);
        }
    }

    /**
     * Synchronized on this thread object, and guarded so that a download is never started from the
     * event dispatch thread.
     */
    private synchronized FileCacheResult loadFile(LoadRequest request) throws Exception {
        AbstractApplication.checkActionNotOnEDT();

        final FileCacheResource resource = request.resource;
        if (logger.isLoggable(Level.FINE)) logger.fine("FileCache: loading from server: " + resource.resourceURL);

        FileBase cacheDirectory = fileCache.getStore().getCacheDirectory();
        String localPath = FileCacheUtil.createLocalPath(resource.resourceURL);
        FileBase diskCacheFile = FileCacheUtil.getLocalFile(cacheDirectory, localPath);
        // Forwards each progress fraction to the cache, tagged with the resource being loaded.
        Progress progress = new Progress() {
            @Override
            public void progress(float value) {
                fileCache.handleProgress(resource, value);
            }
        };

        return FileCacheUtil.loadFile(request.appSession, resource, localPath, diskCacheFile, progress, fileCache.getStore());
    }

    private static class LoadRequest {
        public final FileCacheResource resource;
        public final ApplicationSession appSession;

        public LoadRequest(FileCacheResource resource, ApplicationSession appSession) {
            this.resource = resource;
            this.appSession = appSession;
        }
    }
}
