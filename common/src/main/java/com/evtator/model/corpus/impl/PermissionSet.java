/*
 * Wraps one row of permission_set, whose only column shown, permission_set, is also the value
 * newPk uses to build a primary key.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.CorpusDataObject;
import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.xml.AXml;

/**
 * A record of the permission_set table.
 */
public class PermissionSet extends CorpusDataObject<PermissionSet> {

    private static final long serialVersionUID = 1L;

    public PermissionSet() {
        this(AXml.createElement("permission_set"));
    }

    public PermissionSet(AXml xml) {
        super(xml);
    }

    /**
     * Creates a bare PermissionSet holding just the given name and pairs it with the table's
     * primary key definition taken from the schema.
     */
    public static DataObjectKey<PermissionSet> newPk(String permissionSet) {
        PermissionSet dto = new PermissionSet();
        dto.xml().setAttr("permission_set", permissionSet);
        return new DataObjectKey<PermissionSet>(dto, QSchemaDef.SCHEMA_DEF.getTableDefinition("permission_set").getPrimaryKey());
    }


    public String getPermissionSet() {
        return xml().getAttr("permission_set");
    }
}
