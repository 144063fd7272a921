/*
 * Implements PermissionService for a SimpleContainerBase; the constructor receives the container
 * but stores nothing, so instances carry no state.
 */
package com.evtator.support.util.tdd.permissions.impl;

import com.evtator.support.util.tdd.container.impl.SimpleContainerBase;
import com.evtator.support.util.tdd.permissions.PermissionService;

/**
 * The permission service of a container.
 */
public class SimplePermissionService implements PermissionService {

    public SimplePermissionService(SimpleContainerBase container) {
    }
}
