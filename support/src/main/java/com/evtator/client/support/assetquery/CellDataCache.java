package com.evtator.client.support.assetquery;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Cell data of tree nodes by content provider; a node's entries go with the node.
 */
public class CellDataCache {
    /**
     * Nodes are weak keys, so a node's map goes away once the node is no longer strongly
     * reachable. Lookups use the node's equals and hashCode.
     */
    private final Map<AssetTreeNode, Map<LabelContentProvider, CellData>> cache = new WeakHashMap<AssetTreeNode, Map<LabelContentProvider, CellData>>();

    /** Null if not cached. */
    public synchronized CellData get(AssetTreeNode node, LabelContentProvider contentProvider) {
        Map<LabelContentProvider, CellData> m = cache.get(node);
        return m != null ? m.get(contentProvider) : null;
    }

    public synchronized void put(AssetTreeNode node, LabelContentProvider contentProvider, CellData cellData) {
        Map<LabelContentProvider, CellData> m = cache.get(node);
        if (m == null) {
            m = new HashMap<LabelContentProvider, CellData>();
            cache.put(node, m);
        }
        // Replaces any data already cached for this provider.
        m.put(contentProvider, cellData);
    }

    /** Drops the node's cell data, e.g. when the node's asset changed. */
    public synchronized void clear(AssetTreeNode node) {
        cache.remove(node);
    }
}
