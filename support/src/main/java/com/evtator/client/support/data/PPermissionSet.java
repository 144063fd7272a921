/*
 * Holds the set of permission keys granted by one permission set, collected once at construction
 * from the PermissionKey records whose set name matches; queries then read only that set.
 */
package com.evtator.client.support.data;

import com.evtator.model.corpus.impl.PermissionKey;
import com.evtator.model.corpus.impl.PermissionSet;

import java.util.HashSet;
import java.util.Set;

public class PPermissionSet {

    private CachedTables cachedTables;

    PermissionSet permissionSet;
    private Set<String> keySet;

    protected PPermissionSet(CachedTables cachedTables, PermissionSet permissionSet) {
        this.cachedTables = cachedTables;
        this.permissionSet = permissionSet;
        initCachedFields();
    }

    public final boolean isEmpty() {
        return keySet.isEmpty();
    }

    public final boolean hasPermission(String permissionKey) {
        // The key "all" grants every requested key.
        return keySet.contains(permissionKey) || keySet.contains("all");
    }

    // --- data records ---

    private final void initCachedFields() {
        keySet = new HashSet<String>();
        for (PermissionKey permissionKey : cachedTables.getTable(PermissionKey.class).getRecords()) {
            // Only records whose permission value is exactly 1 count as granted; any other value
            // leaves the key out, which also decides isEmpty.
            if (permissionKey.getPermissionSet().equals(permissionSet.getPermissionSet())
             && (permissionKey.getPermission() == 1)) {
                keySet.add(permissionKey.getKey());
            }
        }
    }
}
