package com.evtator.client.support.data;

import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.Party;
import com.evtator.model.corpus.impl.PartyRole;
import com.evtator.model.corpus.impl.Partyrel;
import com.evtator.model.corpus.impl.UserParam;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Wraps a Party with its roles, their distinct domains and its parent party ids, all computed once
 * in the constructor.
 */
public class PParty {

    private CachedTables cachedTables;

    private Party party;

    private volatile Set<Integer> parentPartyIdSet;
    private volatile PPartyRole[] partyRoles;
    private volatile DomainAccess[] allDomains;

    public PParty(CachedTables cachedTables, Party party) {
        if (cachedTables == null) {
            throw new IllegalStateException("No cached tables");
        }
        this.cachedTables = cachedTables;
        this.party = party;
        initCachedFields();
    }

    public final DomainAccess getMainDomains() {
        return this.party.getMainDomains();
    }

    /**
     * all distinct domains of this party's roles
     */
    public final DomainAccess[] getAllDomains() {
        return allDomains;
    }

    /**
     * Checks parent/child relation with this party as child
     */
    public boolean isRelated(int parentPartyID) {
        // A party counts as related to itself, so its own user params and checks pass without a
        // Partyrel row.
        if (parentPartyID == party.getId()) {
            return true; // itself, for simplification here
        }
        // Only direct parents recorded in Partyrel are known; grandparents are not followed.
        return (parentPartyIdSet.contains(parentPartyID));
    }

    public final PPartyRole[] getPartyRoles() {
        return partyRoles;
    }

    public final boolean getMatchDomain(DomainAccess domainAccess,  boolean addChildItems) {
        // Groups are checked against their main domains only; other parties are checked against
        // the domains of each of their roles.
        if (party.isGroup()) {
            return getMainDomains().canAccess(domainAccess, addChildItems);
        }
        for (PPartyRole partyRole : getPartyRoles()) {
            if (partyRole.getDomainAccess().getMatchDomain(domainAccess, addChildItems)) {
                return true;
            }
        }
        return false;
    }

    /**
     * tests the given domains against the main domains (groups) or the party-role domains;
     * with matchAll every domain has to match, otherwise any single match is enough
     */
    public final boolean getMatchDomains(DomainAccess[] domainAccesses, boolean matchAll, boolean addChildItems) {
        if (domainAccesses != null) {
            for (DomainAccess domainAccess : domainAccesses) {
                // test if main domain or party-role domain matches
                if (getMatchDomain(domainAccess, addChildItems)) {
                    if (!matchAll) {
                        return true;
                    }
                } else {
                    if (matchAll) {
                        return false;
                    }
                }
            }
        }
        // Reached when no early return fired: with matchAll every domain matched, so true;
        // otherwise none matched, so false. A null or empty array therefore yields matchAll
        // itself.
        return matchAll;
    }

    /**
     * @param key the preference key
     * @return the user params with this key that are global or belong to a related party
     */
    public UserParam[] getUserParams(String key) {
        List<UserParam> userParams=new ArrayList<UserParam>();
         for (UserParam userParam: cachedTables.getTable(UserParam.class).getRecords()) {
            if (userParam.getKey().equals(key)) {
                int pID = userParam.getPartyId();
                // A party id of -1 marks a global record that applies to every party.
                if (pID==-1 || isRelated(pID)) { // global records and records of this party or its parents
                    userParams.add(userParam);
                }
            }
        }
        return  userParams.toArray(new UserParam[userParams.size()]);
    }

    // --- data records ---

    private void initCachedFields() {
        int id = party.getId();
        
        // party roles
        ArrayList<PPartyRole> partyRoleList = new ArrayList<PPartyRole>();
        for (PartyRole partyRole : cachedTables.getTable(PartyRole.class).getRecords()) {
            if (id == partyRole.getPartyId()) {
                partyRoleList.add(new PPartyRole(cachedTables, partyRole));
            }
        }
        partyRoles = partyRoleList.toArray(new PPartyRole[partyRoleList.size()]);

        // collect all domains
        ArrayList<DomainAccess> domainSet = new ArrayList<DomainAccess>();
        for (PPartyRole partyRole : partyRoles) {
            DomainAccess domain = partyRole.getDomainAccess();
            // contains relies on DomainAccess equality, because each getDomainAccess call builds a
            // new object.
            if (!domainSet.contains(domain)) {
                domainSet.add(domain);
            }
        }
        allDomains = domainSet.toArray(new DomainAccess[domainSet.size()]);

        // fill parent parties set to perform checks by IDs
        parentPartyIdSet = new HashSet<Integer>();
        for (Object r : cachedTables.getTable(Partyrel.class).getRecords()) {
            Partyrel<?> partyRel = (Partyrel<?>)r;
            if (partyRel.getChildId() == id) {
                parentPartyIdSet.add(partyRel.getParentId());
            }
        }
    }
}
