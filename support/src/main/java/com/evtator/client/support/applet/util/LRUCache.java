package com.evtator.client.support.applet.util;

import com.evtator.client.support.applet.misc.ElementTreeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Generic, least recently used cache.
 */
public class LRUCache<T> implements Cache<T> {

    private static final Logger logger = MiscUtil.getLogger();

    private final String name;
    private final ObjectSize<T> objectSize;
    private int sizeLimit;
    private CacheElementDisposer<T> elementDisposerOpt;
    private int currentSize = 0;

    private boolean automaticEnsureSize;
    
    /**
     * Entries are kept in access order, so iterating the keys yields the least recently used
     * first; get() counts as an access.
     */
    private final Map<Object,CacheEntry<T>> store = Collections.synchronizedMap(new Store());;
    
    private static final boolean debug = false;

    

    /**
     * Constructor.
     * @param name
     * @param objectSize ObjectSize implementation, to determine size of an (Cache-)element in bytes.
     * @param sizeLimit Size limit (bytes) until items will be removed from cache.
     * @param elementDisposerOpt Optional CacheElementDisposer, will be called whenever a cache entry is removed.
     * @param automaticEnsureSize If true, sizeLimit will be ensured after every put().
     */
    public LRUCache(String name, ObjectSize<T> objectSize, int sizeLimit,
        CacheElementDisposer<T> elementDisposerOpt, boolean automaticEnsureSize)
    {
        this.name = name;
        this.objectSize = objectSize;
        this.sizeLimit = sizeLimit;
        this.elementDisposerOpt = elementDisposerOpt;
        this.automaticEnsureSize = automaticEnsureSize;
    }


    /**
     * see {@link Cache#put(Object, Object)}
     */
    @Override
    public void put(Object key, T element) {
        // The size is computed before the store changes, so a throwing ObjectSize leaves the cache
        // and currentSize untouched.
        long size = objectSize.size(element);
        boolean existing = store.containsKey(key);
        // Replacing a key subtracts the old entry's size first; otherwise currentSize would count
        // both the old and new element.
        if (existing) {
            // recalculate cache size for items being replaced
            CacheEntry<T> existingEntry = store.get(key);
            currentSize -= existingEntry.size;                    
        }
        // With automaticEnsureSize, this put can trigger eviction before currentSize below is
        // increased, so the new element's size is not yet counted in that pass.
        store.put(key, new CacheEntry<T>(element, size));
        currentSize += size;
        debug("put key:{0} element_size:{1} new_cache_size:{2} replace_existing:{3}", key, size, currentSize, existing);
    }
        
    
    /**
     * see {@link Cache#get(Object)}
     */
    @Override
    public T get(Object key) {
        CacheEntry<T> cacheEntry = store.get(key);
        if (cacheEntry != null) { debug("get key:{0} (hit)", key); return cacheEntry.element; }
        debug("get key:{0} (miss)");
        return null;
    }

 
    public Iterable<Object> getStoredKeys() {
        synchronized (store) { return new ArrayList<Object>(store.keySet()); }
    }
 
    
    public void ensureSizeLimit() {
        int sizeBefore = currentSize;
        if (currentSize > sizeLimit) {
            // Iterates over a copy of the keys in least recently used order, because removing from
            // the live map while iterating it would fail.
            Iterator<Object> storedKeys = getStoredKeys().iterator();
            // Stops once under the limit or when keys run out; a single entry larger than the
            // limit empties the cache.
            while (currentSize > sizeLimit && storedKeys.hasNext()) {
                Object key = storedKeys.next();
                // This get() reorders the access-ordered map, but the copied key list keeps the
                // original order for this pass.
                CacheEntry<T> value = store.get(key);
                store.remove(key);
                handleRemove(key, value);
            } 
        }
        debug("ensureSizeLimit size_before: {0} size_after:{1}", sizeBefore, currentSize);
    }
 
    
    /**
     * Sets the size limit.
     * Ensures the size limit only if automaticEnsureSize is set, otherwise use ensureSizeLimit().
     */
    public void setSizeLimit(int sizeLimit) {
        debug("setSizeLimit: {0}", sizeLimit);
        this.sizeLimit = sizeLimit;
        if (automaticEnsureSize) ensureSizeLimit();
    }
    
    
    public int getSizeLimit() { return sizeLimit; }
    
    
    /**
     * Helper for store to dispose elements and keep currentSize up to date 
     */
    private void handleRemove(Object key, CacheEntry<T> cacheEntry) {
        // The disposer runs for evicted and cleared entries; replacement by put() does not call it.
        if (elementDisposerOpt != null) elementDisposerOpt.disposeElement(key, cacheEntry.element);
        currentSize -= cacheEntry.size;
        debug("handleRemove key:{0} size:{1} new_cache_size:{2}", key, cacheEntry.size, currentSize);
    }
 

    /**
     * CacheEntry, contains the element together with its size.   
     */
    private static class CacheEntry<T> {
        
        T element;
        long size;

        public CacheEntry(T element, long size) { this.element = element; this.size = size; }
        
    }
    
    
    /**
     * LinkedHashMap, which calls ensureSizeLimit() on put.  
     */
    private class Store extends LinkedHashMap<Object,CacheEntry<T>> {
        
        /**
         * With accessOrder true, every get() and put() of an existing key moves that entry to the
         * end of the iteration order.
         */
        public Store() { super(16, .75f, true); } // accessOrder == true
        
        
        @Override
        protected boolean removeEldestEntry(java.util.Map.Entry<Object, CacheEntry<T>> eldest) {
            // Called after each insert; eviction runs through ensureSizeLimit() rather than the
            // eldest-entry flag, so this always returns false and never removes the new entry by
            // itself.
            if (automaticEnsureSize) ensureSizeLimit();
            return false; 
          }
        
    }


    public ElementTreeNode toDebugXml() {
        // An int total; a sum of long sizes above Integer.MAX_VALUE wraps around.
        int totalBytes = 0;
        ElementTreeNode cacheNd = ElementTreeNode.createBranchNode("lru-cache");
        cacheNd.setAttr("name", name);
        cacheNd.setAttr("entries",  String.valueOf(store.size()));
        cacheNd.setAttr("size-limit",  String.valueOf(sizeLimit));
        cacheNd.setAttr("size",  String.valueOf(currentSize));
        // Copies the entries so sorting by key text does not disturb the access order of the
        // store.
        List<Map.Entry<Object, CacheEntry<T>>> entryList = new ArrayList<Map.Entry<Object, CacheEntry<T>>>(store.entrySet());
        Collections.sort(entryList, new Comparator<Map.Entry<Object, CacheEntry<T>>>() {
            @Override
            public int compare(Map.Entry<Object, CacheEntry<T>> o1, Map.Entry<Object, CacheEntry<T>> o2) {
                return o1.getKey().toString().compareTo(o2.getKey().toString());
            }});
        for (Map.Entry<Object, CacheEntry<T>> entry : entryList) {
            cacheNd.addChild(toDebugXml(entry.getKey(), entry.getValue()));
            totalBytes += entry.getValue().size;
        }
        cacheNd.setAttr("estimated-bytes", String.valueOf(totalBytes));
        return cacheNd;
    }


    private ElementTreeNode toDebugXml(Object key, CacheEntry<T> entry) {
        ElementTreeNode nd = ElementTreeNode.createBranchNode("entry");
        nd.setAttr("key", key.toString());
        nd.setAttr("size", String.valueOf(entry.size));
        nd.setAttr("estimated-bytes", String.valueOf(entry.size));
        return nd;
    }


    private void debug(String msg) {
    }

    
    private void debug(String msg, Object... args) {
    }


    /** Removes all elements from the cache. */
    public void clear() {
        synchronized (store) {
            for (Map.Entry<Object, CacheEntry<T>> entry : store.entrySet()) handleRemove(entry.getKey(), entry.getValue());
            store.clear();
        }
    }

}
