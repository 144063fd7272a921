package com.evtator.support.util.tdd.trait;

/**
 * Holds the builders of traits (derived information about objects) of a container.
 */
public interface TraitService {

    /** Builds one kind of trait. */
    interface TraitBuilder {
    }
}
