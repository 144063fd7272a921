package com.evtator.support.model;

import com.evtator.model.corpus.impl.DomainAccess;

/**
 * Marker interfaces data objects implement to describe themselves.
 */
public final class DTOMetaInfo {

    /**
     * Never instantiated; it only holds the interfaces.
     */
    private DTOMetaInfo() {
    }

    /** A record visible only in the domains it names. */
    public interface DomainDependent {
        DomainAccess getDomainAccess();
    }

    /** A record that may form a tree with records of the same table. */
    public interface Hierarchical {
        boolean isHierarchical();
    }
}
