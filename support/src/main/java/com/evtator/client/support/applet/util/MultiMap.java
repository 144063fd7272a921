/*
 * Groups values by key: add creates a key's list on first use and appends, so duplicates and
 * insertion order are kept; get hands out a read-only view, or an empty list for unknown keys.
 */
package com.evtator.client.support.applet.util;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Simple multi-map, holding a list of values per key.
 */
public class MultiMap<S,T> {

    private Map<S, List<T>> map = MiscUtil.newHashMap();
    
    
    public void add(S key, T value) {
        List<T> l = map.get(key);
        if (l == null) {
            l = MiscUtil.newArrayList();
            map.put(key, l);
        }
        l.add(value);
    }
    
    
    public List<T> get(S key) {
        List<T> l = map.get(key);
        if (l != null) {
            return Collections.unmodifiableList(l);
        }
        else {
            return Collections.emptyList();
        }
    }


    /**
     * Live key set of the backing map; removing a key here drops its values.
     */
    public Set<S> keySet() {
        return map.keySet();
    }

}
