package com.evtator.support.util.tdd.permissions;

import com.evtator.support.util.tdd.container.impl.SimpleContainerBase;
import com.evtator.support.util.tdd.trait.TraitService;

/**
 * Builds the permission traits of the container's objects.
 */
public class PermissionTraitBuilder implements TraitService.TraitBuilder {

    public PermissionTraitBuilder(SimpleContainerBase container) {
    }
}
