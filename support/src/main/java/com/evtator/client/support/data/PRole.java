/*
 * Loads every RolePermission of one role, wraps each in a PRolePermission and keeps it alongside
 * that record's permission set in two parallel arrays, where permissionSets[i] belongs to
 * rolePermissions[i]. The checks then walk these arrays: plain key checks ignore workflow state,
 * while the state-aware check first tests whether the given workflow state falls inside each
 * record's state range or, if allowed, its target-state range.
 */
package com.evtator.client.support.data;

import com.evtator.model.corpus.impl.Role;
import com.evtator.model.corpus.impl.RolePermission;

import java.util.ArrayList;

public class PRole {

    private CachedTables cachedTables;

    private Role role;
    private PRolePermission[] rolePermissions;
    private PPermissionSet[] permissionSets;

    protected PRole(CachedTables cachedTables, Role role) {
        this.cachedTables = cachedTables;
        this.role = role;
        initCachedFields();
    }

    // --- data records ---

    private final void initCachedFields() {
        ArrayList<PRolePermission> rolePermissionList = new ArrayList<PRolePermission>();
        ArrayList<PPermissionSet> permissionSetList = new ArrayList<PPermissionSet>();
        for (RolePermission rolePermission : cachedTables.getTable(RolePermission.class).getRecords()) {
            // Both lists are appended in the same step, which keeps the index pairing that
            // hasPermission(int, String, boolean) relies on.
            if (role.getRole().equals(rolePermission.getRole())) {
                PRolePermission pRolePermission = new PRolePermission(cachedTables, rolePermission);
                rolePermissionList.add(pRolePermission);
                permissionSetList.add(pRolePermission.getPPermissionSet());
            }
        }
        int n = rolePermissionList.size();
        this.rolePermissions = rolePermissionList.toArray(new PRolePermission[n]);
        this.permissionSets = permissionSetList.toArray(new PPermissionSet[n]);
    }

    /**
     * True when at least one role permission has a non-empty permission set; a role with no role
     * permissions gives false.
     */
    public final boolean hasPermissions() {
        boolean hasNoPermissions = true;
        for (PRolePermission rolePermission : rolePermissions) {
            hasNoPermissions = hasNoPermissions && rolePermission.getPPermissionSet().isEmpty();
        }
        return hasNoPermissions == false;
    }

    /**
     * Ignores workflow ranges entirely; any permission set of the role granting the key is enough.
     */
    public final boolean hasPermission(String key) {
        for (PPermissionSet permissionSet : permissionSets) {
            if (permissionSet.hasPermission(key)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasWorkflowTargetStateAccess(int wfStateID) {
        for (PRolePermission rolePermission : rolePermissions) {
            if (rolePermission.hasWorkflowTargetStateAccess(wfStateID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param wfStateID current asset state, or -1 if no workflow state is relevant
     * @param permissionKey requested permission key
     * @param allowWorkflowTargetState whether to take workflow target states (situational) permissions into account
     * @return whether a role permission in range grants the permission key
     */
    public boolean hasPermission(int wfStateID, String permissionKey, boolean allowWorkflowTargetState) {
        // Example: state range 3..7 accepts state 5; state -1 passes only when both bounds are -1.
        for (int i=0; i<rolePermissions.length; i++) {
            PRolePermission rolePermission = rolePermissions[i];
            boolean wfOk = false;
            int wfStateFrom = rolePermission.getRolePermission().getWfStateFrom();
            int wfStateTo = rolePermission.getRolePermission().getWfStateTo();
            // if workflow state is in range
            if (((wfStateFrom == -1) || ((wfStateID != -1) && (wfStateID >= wfStateFrom))) &&
                ((wfStateTo == -1) || ((wfStateID != -1) && (wfStateID <= wfStateTo)))) {
                wfOk = true;
            } else {
                // Example: range 3..7 rejects state 9, but with target range 8..10 and
                // allowWorkflowTargetState set, state 9 is accepted.
                if (allowWorkflowTargetState && (wfStateID != -1)) {
                    wfStateFrom = rolePermission.getRolePermission().getWfTargetStateFrom();
                    wfStateTo = rolePermission.getRolePermission().getWfTargetStateTo();
                    // A target range with both bounds -1 counts as no target range here and grants
                    // nothing.
                    if ((wfStateFrom != -1) || (wfStateTo != -1)) {
                        if (((wfStateFrom == -1) || (wfStateID >= wfStateFrom)) && ((wfStateTo == -1) || (wfStateID <= wfStateTo))) {
                            wfOk = true;
                        }
                    }
                }
            }
            // A record only grants when both its state check and its own permission set, at the
            // same index, agree.
            if (wfOk && permissionSets[i].hasPermission(permissionKey)) {
                return true;
            }
        }

        return false;
    }
}
