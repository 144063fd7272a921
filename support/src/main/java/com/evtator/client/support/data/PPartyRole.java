/*
 * Wraps one PartyRole record and, when built, resolves its role name to a Role entry and wraps
 * that in a PRole, which in turn loads the role's permissions.
 */
package com.evtator.client.support.data;

import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.PartyRole;
import com.evtator.model.corpus.impl.Role;

public class PPartyRole {
    
    private CachedTables cachedTables;

    private PartyRole partyRole;
    private volatile PRole roleRecord;

    protected PPartyRole(CachedTables cachedTables, PartyRole partyRole) {
        this.cachedTables = cachedTables;
        this.partyRole = partyRole;
        initCachedFields();
    }

    public final DomainAccess getDomainAccess() {
        // A new DomainAccess is built from the two domain fields on every call, so callers compare
        // domains by equality rather than by identity.
        return new DomainAccess(partyRole.getDomain(), partyRole.getDomain2());
    }

    public PartyRole getPartyRole() {
        return partyRole;
    }

    public final PRole getPRole() {
        return roleRecord;
    }

    // --- data records ---

    public void initCachedFields() {
        // A role name with no Role entry aborts construction.
        Role role = cachedTables.getEntry(Role.newPk(partyRole.getRole()));
        if (role == null) {
            throw new IllegalStateException("Unable to find role '"+partyRole.getRole()+"' by name.");
        }
        this.roleRecord = new PRole(cachedTables, role);
    }
}
