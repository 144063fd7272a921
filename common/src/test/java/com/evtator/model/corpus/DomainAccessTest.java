/*
 * Checks that domain access follows dotted path prefixes: a domain reaches its subdomains but not
 * its parent unless canAccess is called with true, and a domain with a null first path is
 * reachable. Matching against several domains is also checked.
 */
package com.evtator.model.corpus;

import com.evtator.model.corpus.impl.DomainAccess;
import org.junit.Test;

import static org.junit.Assert.*;

public class DomainAccessTest {

    private final DomainAccess sales = new DomainAccess("root.sales.", "root.");
    private final DomainAccess salesNorth = new DomainAccess("root.sales.north.", "root.");

    @Test
    public void accessReachesDownTheDomainPathOnly() {
        assertTrue(sales.canAccess(salesNorth, false));
        assertFalse(salesNorth.canAccess(sales, false));
        assertTrue(salesNorth.canAccess(sales, true));
        assertTrue(sales.canAccess(new DomainAccess(null, "root."), false));
        // root.salesman. does not start with the dotted path root.sales., so access is refused.
        assertFalse(sales.canAccess(new DomainAccess("root.salesman.", "root."), false));
        // root.sales.north. has three dot-separated parts.
        assertEquals(3, salesNorth.getDomain1PathLength());
    }

    @Test
    public void matchesAllOrAnyDomain() {
        DomainAccess[] both = { salesNorth, new DomainAccess("root.hr.", "root.") };
        // Only one of the two domains lies under root.sales.; that passes with the first flag
        // false but fails with it true.
        assertTrue(sales.getMatchDomains(both, false, true, false));
        assertFalse(sales.getMatchDomains(both, true, true, false));
        assertFalse(sales.getMatchDomains(both, false, false, false));
        assertTrue(sales.getMatchDomains(new DomainAccess[0], true, false, false));
    }
}
