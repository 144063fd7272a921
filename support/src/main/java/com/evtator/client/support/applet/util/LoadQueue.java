package com.evtator.client.support.applet.util;

import com.evtator.client.support.applet.misc.Cancelable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads elements, using a ExecutorService. Multiple simultaneous requests
 * for the same key will only trigger one load, but still notify each callback.  
 */
public class LoadQueue<K, T> {

    private static final Logger logger = MiscUtil.getLogger();
    
    private final ExecutorService executorService;

    private final Cache<T> cacheOpt;
    
    /** Active load requests, i.e. load requests which are queued or loaded */
    private final Map<Object, CompoundLoadRequest<T>> scheduledForLoading = MiscUtil.newHashMap();
    
    private final Object lock = new Object();


    public LoadQueue(ExecutorService executorService, Cache<T> cacheOpt) {
        this.executorService = executorService;
        this.cacheOpt = cacheOpt;
    }
    
    
    /**
     * Load by key (asynchronously). 
     * The result will be returned via CallBack.
     * Requests for the same key will wait for a previous request with the same key. 
     * If the key is currently in cache callback will be called immediately in that calling thread.
     * @param callBack The callback, to receive the result, may be null
     */
    public LoadRequest<T> loadAsync(K key, final Callable<T> callable, CallBack<T> callBack) {
        // The cache check, the lookup of a pending load and the registration happen under one
        // lock, so two callers for the same key can never both start a load.
        synchronized (lock) {
            T cachedResult = null;
            if (cacheOpt != null) {
                cachedResult = cacheOpt.get(key);
                if (cachedResult != null) {
                    // A cache hit calls back synchronously in the caller's thread and returns
                    // null, so there is no request to cancel.
                    CallBackUtil.call(callBack, cachedResult);
                    return null;
                }
            }

            CompoundLoadRequest<T> compoundLoadRequest = scheduledForLoading.get(key);
            if (compoundLoadRequest != null) {
                // load already in progress, register callback
                LoadRequest<T> r = new LoadRequest<T>(key, callBack);
                compoundLoadRequest.loadRequests.add(r);
                return r;
            }
            else {
                logger.info("Load: " + key);
                compoundLoadRequest = new CompoundLoadRequest<T>(key);
                LoadRequest<T> r = new LoadRequest<T>(key, callBack);
                compoundLoadRequest.loadRequests.add(r);
                scheduledForLoading.put(key, compoundLoadRequest);
                // The key stays in scheduledForLoading until LoadAction finishes, and later
                // requests attach to it instead of loading again.
                executorService.execute(new LoadAction(compoundLoadRequest, callable));
                return r;
            }
        }
    }
    
    
    private class LoadAction implements Runnable {

        private final CompoundLoadRequest<T> compoundLoadRequest;
        private final Callable<T> callable;
        
        public LoadAction(CompoundLoadRequest<T> compoundLoadRequest, Callable<T> callable) {
            this.compoundLoadRequest = compoundLoadRequest;
            this.callable = callable;
        }

        
        @Override
        public void run() {
            
            T result;

            synchronized (lock) {
                // check if all are canceled (LoadRequests might have been canceled while waiting for execution)
                boolean doLoad = false;
                for (LoadRequest<T> r : compoundLoadRequest.loadRequests) {
                    if (!r.isCanceled()) {
                        doLoad = true;
                        break;
                    }
                }
                // If every request was canceled before execution, the key is removed from
                // scheduledForLoading so later requests for it start a new load.
                if (!doLoad) {
                    scheduledForLoading.remove(compoundLoadRequest.key);
                    return;
                }
                result = null;
            }
            
            try {
                // The load runs outside the lock so other keys can be requested meanwhile; a
                // failure leaves result null.
                result = callable.call();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error loading for key: " + compoundLoadRequest.key);
            }
            
            List<CallBack<T>> callBacks = MiscUtil.newArrayList();
            
            synchronized (lock) {
                /** Put in cache. */
                if (cacheOpt != null && result != null) cacheOpt.put(compoundLoadRequest.key, result);
                
                /** Remove from scheduledForLoading. */
                scheduledForLoading.remove(compoundLoadRequest.key);
                
                /** Collect callbacks, exclude canceled ones */
                for (LoadRequest<T> r : compoundLoadRequest.loadRequests) {
                    if (!r.isCanceled()) callBacks.add(r.callBack);
                }
            }
            
            /** Call back with results and/or errors */
            CallBackUtil.call(callBacks, result);
        }
    }

    
    /** Request, which contains multiple LoadRequests. */
    private static class CompoundLoadRequest<T> {

        public final Object key;

        public final List<LoadRequest<T>> loadRequests = MiscUtil.newArrayList();

        public CompoundLoadRequest(Object key) { this.key = key; }
    }
    
    
    public static class LoadRequest<T> implements Cancelable {
        
        public final Object key;
        private final CallBack<T> callBack;
        
        /**
         * Volatile because cancel() may come from any thread while the loader reads the flag.
         */
        private volatile boolean canceled;
        
        public LoadRequest(Object key, CallBack<T> callBack) {
            this.key = key;
            this.callBack = callBack;
        }

        @Override
        public boolean isCanceled() { return canceled; }

        @Override
        public void cancel() { canceled = true; }
        
    }
}
