/*
 * Wraps one unit record as an XML element, keyed by name, and exposes its symbol.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.CorpusDataObject;
import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.xml.AXml;

/**
 * A record of the unit table.
 */
public class Unit extends CorpusDataObject<Unit> {

    private static final long serialVersionUID = 1L;

    public Unit() {
        this(AXml.createElement("unit"));
    }

    public Unit(AXml xml) {
        super(xml);
    }

    /**
     * newPk("m") gives a key whose record holds only name set to "m". The table literal matches
     * the element name of the no-arg constructor.
     */
    public static DataObjectKey<Unit> newPk(String name) {
        Unit dto = new Unit();
        dto.xml().setAttr("name", name);
        return new DataObjectKey<Unit>(dto, QSchemaDef.SCHEMA_DEF.getTableDefinition("unit").getPrimaryKey());
    }


    public String getSymbol() {
        return xml().getAttr("symbol");
    }
}
