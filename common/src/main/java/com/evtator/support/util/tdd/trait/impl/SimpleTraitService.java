/*
 * Collects trait builders in a list kept in the order they were added.
 */
package com.evtator.support.util.tdd.trait.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.evtator.support.util.tdd.trait.TraitService;

/**
 * Keeps the trait builders in the order added.
 */
public class SimpleTraitService implements TraitService {

    /**
     * Each add copies the backing array, so an iteration already under way keeps its earlier
     * snapshot.
     */
    private final List<TraitBuilder> builders = new CopyOnWriteArrayList<TraitBuilder>();

    public void addTratiBuild(TraitBuilder builder) {
        builders.add(builder);
    }
}
