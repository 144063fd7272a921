package com.evtator.support.util.tdd.permissions;

/**
 * The permission service of a container.
 */
public interface PermissionService {
}
