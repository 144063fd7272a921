package com.evtator.client.uisupport.etable;

 /**
  * Caches a value under a pair of keys; a lookup needs both keys.
  */
 public interface ElementValueCache {

    void putValue(Object key1, Object key2, Object value);

    /** Returns the cached value or null if not cached. */
    Object getValue(Object key1, Object key2);

}
