package com.evtator.client.support.applet.util;

import java.util.LinkedList;
import java.util.Map;

/**
 * The SimpleCacheStore2 is an instance holding a set of elements you want to
 * cache. This instance wipes the oldest objects when the summed amount of the
 * elements exceeds the limit. In contrast to {@link SimpleCacheStore} this class
 * does not allow duplicate objects to be added.
 * 
 */
public abstract class SimpleCacheStore2<T> {

    private final int                    limit;

    private final Map<T, T>              map  = MiscUtil.newHashMap();

    private final LinkedList<T>          list = new LinkedList<T>();

    private int                          cachedAmount;

    public SimpleCacheStore2(int limit) {
        this.limit = limit;
        this.cachedAmount = 0;
    }

    public void add(T object) {
        // An equal object already cached is ignored and keeps its age, so eviction follows
        // insertion order, not use.
        if (this.map.containsKey(object)) {
            return;
        }
        this.map.put(object, object);

        this.list.add(object);
        this.cachedAmount += amount(object);

        // Evicts oldest first until the total fits; amount must return the same value as when the
        // object was added. Limit 10, amounts 6 then 6: the second add evicts the first.
        while (this.cachedAmount > this.limit) {
            T eldest = this.list.removeFirst();
            this.map.remove(eldest);
            this.cachedAmount -= amount(eldest);
        }
    }

    public void clear() {
        this.map.clear();
        this.list.clear();
        this.cachedAmount = 0;
    }

    protected abstract int amount(T object);
}
