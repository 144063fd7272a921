/*
 * Wraps one row of partyrel, a parent-to-child link between two party ids; the self-bounded type
 * parameter lets subclasses keep their own type in the inherited CorpusDataObject methods.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.CorpusDataObject;
import com.evtator.support.xml.AXml;

/**
 * A record of the partyrel table.
 */
public class Partyrel<T extends Partyrel<T>> extends CorpusDataObject<T> {

    private static final long serialVersionUID = 1L;

    public Partyrel(AXml xml) {
        super(xml);
    }


    public int getChildId() {
        return xml().getAttrInt("child_id");
    }

    public int getChildId(int def) {
        return xml().getAttrInt("child_id", def);
    }

    public int getParentId() {
        return xml().getAttrInt("parent_id");
    }

    public int getParentId(int def) {
        return xml().getAttrInt("parent_id", def);
    }
}
