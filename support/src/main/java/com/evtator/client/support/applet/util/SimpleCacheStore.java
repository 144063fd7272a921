package com.evtator.client.support.applet.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The SimpleCacheStore is an instance holding a set of elements you want to cache. This instance
 * wipes the oldest objects when the summed amount of the elements exceeds the limit.
 * 
 * @deprecated Use {@link SimpleCacheStore2} instead.
 */
@Deprecated
public abstract class SimpleCacheStore<T> {

    private final int             limit;

    private final List<T> cachedObjectList = new ArrayList<T>();
    private int             cachedAmount;

    public SimpleCacheStore(int limit) {
        this.limit = limit;
        this.cachedAmount = 0;
    }

    public void add(T cachedObject) {
        // The same object added twice is stored and counted twice.
        this.cachedAmount += amount(cachedObject);
        this.cachedObjectList.add(cachedObject);

        // Evicts oldest first until the total fits, possibly the object just added; amount must
        // return the same value as at add time. Limit 10, amounts 4, 4, 4: the third add evicts
        // the first, leaving 8.
        while (this.cachedAmount > this.limit && this.cachedObjectList.size() > 0) {
            this.cachedAmount -= amount(this.cachedObjectList.get(0));
            this.cachedObjectList.remove(0);
        }
    }

    public void clear() {
        this.cachedObjectList.clear();
        this.cachedAmount = 0;
    }

    protected abstract int amount(T cachedObject);

}
