package com.evtator.client.support.transformation;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Wrapper for the map of asset transformation definitions.
 */
public class TransformationDefs {

    private final Map<String, TransformationDef> map;

    public TransformationDefs(Map<String, TransformationDef> map) {
        // A read-only view over the given map, not a copy, so later changes made by the map's
        // owner show through.
        this.map = Collections.unmodifiableMap(map);
    }

    /**
     * Returns the asset transformation for the specified key.
     *
     * @param key The key.
     * @return The asset transformation.
     */
    public TransformationDef get(String key) {
        return map.get(key);
    }

    /**
     * Returns all asset transformations.
     *
     * @return The values of the map.
     */
    public Collection<TransformationDef> getAll() {
        // The returned view is read-only; calls that modify it throw
        // UnsupportedOperationException.
        return map.values();
    }
}
