package com.evtator.client.support.util.filecache;

import com.evtator.client.support.action.Progress;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.misc.Mortal;
import com.evtator.client.support.util.FileCacheCallback;
import com.evtator.client.support.util.FileCacheCallbackEDT;
import com.evtator.client.support.util.FileCacheResource;
import com.evtator.client.support.util.FileCacheResult;
import com.evtator.client.support.util.Handover;
import com.evtator.support.io.FileBase;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Logger;

/**
 * This is the heart of the file cache implementation.
 * It handles multiple request for the same URL and manages the actual cache.
 * <p>
 * Callback functions for async operations are kept in a WeakHashMap.
 * This way we don't leak callbacks which were associated to a FileCacheResource but never called.
 */
public class FileCacheImpl
{
    private static Logger logger = Logger.getLogger(FileCacheImpl.class.getName());

    private final FileCacheStore store;
    private final LoadThread loadThread;
    /**
     * Keys are weak, so callbacks for a resource that is no longer referenced elsewhere are
     * dropped with it instead of being kept until loading ends.
     */
    private final Map<FileCacheResource, List<FileCacheCallback>> callbackMap = new WeakHashMap<FileCacheResource, List<FileCacheCallback>>();
    private final Map<FileCacheResource, Boolean> createImageSet = new WeakHashMap<FileCacheResource, Boolean>();
    private int maxImageMemSizeMB = 1024;

    public FileCacheImpl(FileBase cacheDirectory)
    {
        this.store = new FileCacheStore(cacheDirectory);
        this.loadThread = new LoadThread(this);
        this.loadThread.start();
    }

    public FileCacheStore getStore() {
        return store;
    }

    /**
     * Set the cache size limit.
     * @param cacheLimitKb Cache limit in kB.
     */
    public synchronized void setCacheLimit(int cacheLimitKb)
    {
        logger.info("Cache limit set to " + cacheLimitKb + "kB");
        store.setCacheLimit(cacheLimitKb);
    }

    /**
     * Set the maximum size of a single image in memory cache, in megabytes.
     */
    public synchronized void setMaxImageMemSizeMB(int s) {
        maxImageMemSizeMB = s;
    }

    /**
     * Returns the limit of a single image to be put in memory cache, in megabytes.
     */
    public synchronized int getMaxImageMemSizeMB() {
        return maxImageMemSizeMB;
    }

    /**
     * Get content from a URL. If we already cached the URL, we use the cached data.
     * @param resource FileCacheResource to access.
     * @param createImage true=force image decoding.
     * @param callback Callback used to notify multithreaded loading.
     * @return FileCacheResult if found in cache and no image decoding was requested. This may also fail when result
     * was negatively cached.
     * If not found in cache or if decoded image was requested, <code>null</code> is returned.
     * In that case, a loading process is started and the given callback is added to the resource.
     * The callback is invoked when loading is completed.
     */
    public synchronized FileCacheResult get(FileCacheResource resource, boolean createImage, FileCacheCallback callback)
    {
        // A cached failure is returned like any other result when no image is requested.
        FileCacheResult cachedResult = store.get(resource);
        if (cachedResult != null && !createImage) {
            return cachedResult;
        }
        load(resource, createImage, callback, cachedResult);
        return null;
    }

    /**
     * Cancel resource loading. <code>callback</code> will not be called.
     * @param resource FileCacheResource to access.
     * @param callback The callback to remove from list of callbacks to call at end of loading.
     */
    public synchronized void cancel(FileCacheResource resource, FileCacheCallback callback)
    {
        List<FileCacheCallback> callbacks = getCallbacks(resource);
        // Never removes from the shared empty list returned by getCallbacks for unknown resources.
        if (callbacks.size() > 0) {
            callbacks.remove(callback);
        }
    }

    /**
     * Return any stored result.
     * @param resource FileCacheResource to access.
     * @return Result from previous request.
     */
    public synchronized FileCacheResult getStoredResult(FileCacheResource resource) {
        return store.get(resource);
    }

    /**
     * Return whether we are trying to load this resource from the server.
     * @return true if we requested this resource but did not get it yet.
     */
    public synchronized boolean isActive(FileCacheResource resource)
    {
        boolean isActive = false;
        for (FileCacheCallback fcc : getCallbacks(resource)) {
            // Callbacks whose Mortal owner has died do not count, so a new load starts even if
            // dead callbacks are still listed.
            if (!(fcc instanceof Mortal) || ((Mortal) fcc).isStillAlive()) {
                isActive = true;
                break;
            }
        }
        return isActive;
    }

    /**
     * Return whether we are trying to load this resource from the server as an image.
     */
    public synchronized boolean isImageRequested(FileCacheResource resource)
    {
        Boolean b = createImageSet.get(resource);
        return b != null && b.booleanValue();
    }

    /**
     * Get content from a URL. If we already cached the URL, we use the cached data.
     * @param resource FileCacheResource to access.
     * @param createImage true=force image decoding.
     * @param progress Progress to inform about progress. May be <code>null</code>.
     * @return Result
     */
    public FileCacheResult getSync(FileCacheResource resource, boolean createImage, final Progress progress)
    {
        final Handover<FileCacheResult> resultHandover = new Handover<FileCacheResult>();
        FileCacheResult result = get(resource, createImage, new FileCacheCallback() {
            @Override
            public void handleFileCacheLoadingCompleted(FileCacheResult result)
            {
                resultHandover.setObject(result);
            }
            @Override
            public void handleFileCacheLoadProgress(float progressValue)
            {
                if (progress != null) {
                    progress.progress(progressValue);
                }
            }
        } );
        if (result != null) {
            return result;
        }
        try {
            // Blocks until the load thread reports through the callback; must not be called on a
            // thread that the callback depends on to finish.
            return resultHandover.waitForObject();
        }
        catch (InterruptedException e) {
            // An interrupt ends the wait and is reported as a non-recoverable failure; the
            // interrupt flag is not restored.
            return new FileCacheResult(e, false);
        }
    }

    /**
     * Handle progress by calling all callbacks.
     * @param resource FileCacheResource to access.
     * @param progress Progress value.
     */
    public synchronized void handleProgress(FileCacheResource resource, float progress)
    {
        for (FileCacheCallback callback : getCallbacks(resource)) {
            notifyLoadProgress(callback, progress);
        }
    }

    /**
     * Handle loading completed by storing result in cache and calling all callbacks.
     * @param resource FileCacheResource to access.
     * @param result Result of loading operation.
     */
    public synchronized void handleLoadingCompleted(FileCacheResource resource, FileCacheResult result)
    {
        // create result for storing, only with local path
        FileCacheResult storedResult = result.image == null ? result : new FileCacheResult(result.localPath, result.cacheFile, null, result.contentLength, result.contentType, result.lastModified, result.urlRef);
        // store for later reference
        store.putResult(resource, storedResult);
        // Callbacks receive the full result including the decoded image, while the store keeps
        // only the copy without the image so decoded images are not held in the cache.
        for (FileCacheCallback callback : getCallbacks(resource)) {
            notifyLoadingCompleted(callback, result);
        }
        // The list is removed only after every callback has been notified, so a later get for the
        // same resource starts a fresh load.
        clearCallbacks(resource);
    }

    /**
     * Handle loading failed by negative caching the result and calling all callbacks.
     * @param resource FileCacheResource to access.
     * @param error Error occured while loading.
     * @param recoverable true=more attempts to connect are allowed
     */
    public synchronized void handleLoadingFailed(FileCacheResource resource, Throwable error, boolean recoverable)
    {
        FileCacheResult result = new FileCacheResult(error, recoverable);
        // Recoverable failures are not stored, so the next request tries to load again instead of
        // getting the cached error.
        if (!recoverable) {
            // negative caching
            store.putResult(resource, result);
        }
        for (FileCacheCallback callback : getCallbacks(resource)) {
            notifyLoadingCompleted(callback, result);
        }
        clearCallbacks(resource);
    }

    public void notifyLoadingCompleted(final FileCacheCallback callback, final FileCacheResult result)
    {
        // Callbacks that implement FileCacheCallbackEDT are run on the Swing event thread; all
        // others run on the calling thread while this object's lock is held by the handle methods.
        if (callback instanceof FileCacheCallbackEDT) {
            CSSwingUtilities.invokeOnEDT(new Runnable() {
                @Override
                public void run() {
                    callback.handleFileCacheLoadingCompleted(result);
                }
            } );
        }
        else {
            callback.handleFileCacheLoadingCompleted(result);
        }
    }

    public void notifyLoadProgress(final FileCacheCallback callback, final float progress)
    {
        if (callback instanceof FileCacheCallbackEDT) {
            CSSwingUtilities.invokeOnEDT(new Runnable() {
                @Override
                public void run() {
                    callback.handleFileCacheLoadProgress(progress);
                }
            } );
        }
        else {
            callback.handleFileCacheLoadProgress(progress);
        }
    }

    /**
     * Save the current memory cache to disk.
     */
    public void saveDiskCache()
    {
        store.saveDiskCache();
    }

    /**
     * Clean the cache.
     */
    public void cleanCache() {
        store.cleanCache();
    }

    public void close() {
        store.close();
    }

    public AXml toDebugXml() {
        return store.toDebugXml();
    }


    // private


    /**
     * Add a callback which will be called if the data was successfully fetched.
     */
    private void addCallback(FileCacheResource resource, FileCacheCallback callback) {
        List<FileCacheCallback> l = callbackMap.get(resource);
        if (l == null) {
            l = new ArrayList<FileCacheCallback>();
            callbackMap.put(resource, l);
        }
        l.add(callback);
    }

    /**
     * Return the callback list which will be called if the data was successfully fetched.
     */
    private List<FileCacheCallback> getCallbacks(FileCacheResource resource) {
        List<FileCacheCallback> l = callbackMap.get(resource);
        if (l != null) {
            return l;
        }
        else {
            return Collections.emptyList();
        }
    }

    private void clearCallbacks(FileCacheResource resource) {
        callbackMap.remove(resource);
    }


    /**
     * Access content from an url using multiple threads and caching.
     */
    private synchronized void load(FileCacheResource resource, boolean createImage, FileCacheCallback callback, FileCacheResult cachedResult)
    {
        if (createImage) {
            createImageSet.put(resource, Boolean.TRUE);
        }
        // Checked before this callback is added, otherwise the new callback would always make the
        // resource look active and no load would start.
        boolean isBeingLoaded = isActive(resource);
        addCallback(resource, callback);
        if (isBeingLoaded) {
            // we have active load threads for this url - only wait for the callback
            return;
        }
        // With a cached file only image decoding is needed, so the download is skipped.
        if (cachedResult != null && createImage) {
            loadThread.addImage(resource, cachedResult);
        }
        else {
            loadThread.add(resource, AbstractApplication.getInstance().getSession());
        }
    }
}
