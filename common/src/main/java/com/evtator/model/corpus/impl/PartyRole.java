/*
 * Wraps one row of party_role, which links a party id to a role within a pair of domains; as a
 * domain-dependent record it exposes those domains through getDomainAccess.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.CorpusDataObject;
import com.evtator.support.model.DTOMetaInfo;
import com.evtator.support.xml.AXml;

/**
 * A record of the party_role table.
 */
public class PartyRole extends CorpusDataObject<PartyRole> implements DTOMetaInfo.DomainDependent {

    private static final long serialVersionUID = 1L;

    public PartyRole(AXml xml) {
        super(xml);
    }

    /**
     * Builds a new DomainAccess from the domain and domain2 attributes on every call, so a change
     * to either shows in the next result.
     */
    public DomainAccess getDomainAccess() {
        return new DomainAccess(xml().getAttr("domain"), xml().getAttr("domain2"));
    }


    public String getDomain() {
        return xml().getAttr("domain");
    }

    public String getDomain2() {
        return xml().getAttr("domain2");
    }

    public int getPartyId() {
        return xml().getAttrInt("party_id");
    }

    public Integer getPartyIdO() {
        return intO("party_id");
    }

    public String getRole() {
        return xml().getAttr("role");
    }
}
