package com.evtator.support.permissions;

/**
 * Whether all or any of several permissions must be granted.
 */
public enum PermissionCheckType {
    /**
     * ALL: every permission is needed. ANY: at least one is enough.
     */
    ALL, ANY
}
