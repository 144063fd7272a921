/*
 * Wraps one RolePermission record together with the PPermissionSet resolved from its
 * permission-set name at construction, and answers whether a workflow state lies within its
 * target-state range.
 */
package com.evtator.client.support.data;

import com.evtator.model.corpus.impl.PermissionSet;
import com.evtator.model.corpus.impl.RolePermission;

public class PRolePermission {

    private CachedTables cachedTables;

    private RolePermission rolePermission;
    private PPermissionSet pPermissionSet;

    protected PRolePermission(CachedTables cachedTables, RolePermission rolePermission) {
        this.cachedTables = cachedTables;
        this.rolePermission = rolePermission;
        initCachedFields();
    }

    public RolePermission getRolePermission() {
        return rolePermission;
    }

    public final PPermissionSet getPPermissionSet() {
        return pPermissionSet;
    }

    public boolean hasWorkflowTargetStateAccess(int wfStateID) {
        // Returns false only for a known state outside a set bound; for target range 4..6, state 8
        // gives false, while state -1 or a range with both bounds -1 gives true.
        if ((wfStateID != -1) && (((rolePermission.getWfTargetStateFrom() != -1) && (rolePermission.getWfTargetStateFrom() > wfStateID)) 
        		               || ((rolePermission.getWfTargetStateTo() != -1) && (rolePermission.getWfTargetStateTo() < wfStateID)))) {
            return false;
        }

        return true;
    }

    // --- data records ---

    private void initCachedFields() {
        // A permission-set name with no PermissionSet entry aborts construction.
        PermissionSet permissionSet = cachedTables.getEntry(PermissionSet.newPk(rolePermission.getPermissionSet()));
        if (permissionSet == null) {
            throw new IllegalStateException("Unable to find permission set '"+rolePermission.getPermissionSet()+"' by name.");
        }
        this.pPermissionSet = new PPermissionSet(cachedTables, permissionSet);
    }
}
