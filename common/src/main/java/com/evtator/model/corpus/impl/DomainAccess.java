package com.evtator.model.corpus.impl;

import java.io.Serializable;
import java.util.Objects;

/**
 * The two domains (domain and domain2) a record or user belongs to. A domain id is a path of
 * names each ending with a dot ("root.sales."); a domain contains the domains below it. A null id
 * matches every domain.
 */
public class DomainAccess implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Lies above every id that starts with "root.", in both domains.
     */
    public static final DomainAccess ROOT = new DomainAccess("root.", "root.");

    private final String domainID;
    private final String domain2ID;

    public DomainAccess(String domainID, String domain2ID) {
        this.domainID = domainID;
        this.domain2ID = domain2ID;
    }

    public String getDomainID() {
        return domainID;
    }

    public String getDomain2ID() {
        return domain2ID;
    }

    public int getDomain1PathLength() {
        return pathLength(domainID);
    }

    public int getDomain2PathLength() {
        return pathLength(domain2ID);
    }

    /**
     * Counts the dots: "root.sales." has length 2, and null has 0.
     */
    private static int pathLength(String id) {
        int n = 0;
        for (int i = 0; id != null && i < id.length(); i++) {
            if (id.charAt(i) == '.') {
                n++;
            }
        }
        return n;
    }

    private static boolean match(String own, String other, boolean addParentItems, boolean addChildItems) {
        // A null on either side, or equal ids, match whatever the flags are.
        if (own == null || other == null || own.equals(other)) {
            return true;
        }
        // With own "root." and other "root.sales.", the pair matches only with addParentItems.
        // With the two swapped, it matches only with addChildItems.
        return addParentItems && other.startsWith(own) || addChildItems && own.startsWith(other);
    }

    /**
     * Whether the domains match the other's: equal, or these above the other's (with
     * addParentItems), or these below the other's (with addChildItems).
     */
    public boolean canAccess(DomainAccess other, boolean addParentItems, boolean addChildItems) {
        // Both domains must match. A match in one alone is not enough.
        return match(domainID, other.domainID, addParentItems, addChildItems)
                && match(domain2ID, other.domain2ID, addParentItems, addChildItems);
    }

    /** Whether the other's domains lie at or below these (or above them, with addChildItems). */
    public boolean canAccess(DomainAccess other, boolean addChildItems) {
        return canAccess(other, true, addChildItems);
    }

    public boolean getMatchDomain(DomainAccess other, boolean addChildItems) {
        // Same as canAccess(other, addChildItems).
        return canAccess(other, true, addChildItems);
    }

    /** Whether all (matchAll) or any of the domain accesses match; for none, matchAll. */
    public boolean getMatchDomains(DomainAccess[] others, boolean matchAll, boolean addParentItems, boolean addChildItems) {
        if (others != null) {
            for (DomainAccess other : others) {
                // With matchAll the first non-match returns false. Otherwise the first match
                // returns true. A null or empty array returns matchAll.
                if (canAccess(other, addParentItems, addChildItems) != matchAll) {
                    return !matchAll;
                }
            }
        }
        return matchAll;
    }

    public boolean getMatchDomains(DomainAccess[] others, boolean matchAll, boolean addChildItems) {
        return getMatchDomains(others, matchAll, true, addChildItems);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DomainAccess)) {
            return false;
        }
        DomainAccess other = (DomainAccess) obj;
        return Objects.equals(domainID, other.domainID) && Objects.equals(domain2ID, other.domain2ID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(domainID, domain2ID);
    }

    @Override
    public String toString() {
        // Null ids print as "null".
        return domainID + "/" + domain2ID;
    }
}
