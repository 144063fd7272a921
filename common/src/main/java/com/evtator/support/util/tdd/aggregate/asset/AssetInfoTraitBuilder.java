package com.evtator.support.util.tdd.aggregate.asset;

import com.evtator.support.util.tdd.container.impl.SimpleContainerBase;
import com.evtator.support.util.tdd.trait.TraitService;

/**
 * Builds the asset information traits of the container's objects.
 */
public class AssetInfoTraitBuilder implements TraitService.TraitBuilder {

    /**
     * The container is taken but not kept.
     */
    public AssetInfoTraitBuilder(SimpleContainerBase container) {
    }
}
