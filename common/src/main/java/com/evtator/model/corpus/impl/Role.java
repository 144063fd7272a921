/*
 * Wraps one row of the role table, keyed by its role name, with newPk building that key.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.CorpusDataObject;
import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.xml.AXml;

/**
 * A record of the role table.
 */
public class Role extends CorpusDataObject<Role> {

    private static final long serialVersionUID = 1L;

    public Role() {
        this(AXml.createElement("role"));
    }

    public Role(AXml xml) {
        super(xml);
    }

    /**
     * Builds a bare Role carrying only the role name and pairs it with the role table's primary
     * key definition.
     */
    public static DataObjectKey<Role> newPk(String role) {
        Role dto = new Role();
        dto.xml().setAttr("role", role);
        return new DataObjectKey<Role>(dto, QSchemaDef.SCHEMA_DEF.getTableDefinition("role").getPrimaryKey());
    }


    public String getRole() {
        return xml().getAttr("role");
    }
}
