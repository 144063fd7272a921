/*
 * Wraps one row of the party table as an XML element, reading and writing its columns as
 * attributes of that element. A party can be a user with a login or a group, flagged by isgroup,
 * and newPk builds a lookup key from an id alone.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.CorpusDataObject;
import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.xml.AXml;

import java.util.Locale;

/**
 * A record of the party table.
 */
public class Party extends CorpusDataObject<Party> {

    private static final long serialVersionUID = 1L;

    public Party() {
        this(AXml.createElement("party"));
    }

    public Party(AXml xml) {
        super(xml);
    }

    /**
     * Builds a bare Party that carries only the id attribute and pairs it with the party table's
     * primary key definition from the schema.
     */
    public static DataObjectKey<Party> newPk(Integer id) {
        Party dto = new Party();
        dto.xml().setAttr("id", id);
        return new DataObjectKey<Party>(dto, QSchemaDef.SCHEMA_DEF.getTableDefinition("party").getPrimaryKey());
    }

    public String getDisplayName() {
        return getDisplayName(Locale.getDefault());
    }

    /**
     * Same as getId(), but def is passed to getAttrInt as the fallback for an absent id.
     */
    public int getId(int def) {
        return xml().getAttrInt("id", def);
    }

    /** The main domains of a group. */
    public DomainAccess getMainDomains() {
        return new DomainAccess(xml().getAttr("domain"), xml().getAttr("domain2"));
    }


    public int getId() {
        return xml().getAttrInt("id");
    }

    public String getLogin() {
        return xml().getAttr("login");
    }

    public String getName() {
        return xml().getAttr("name");
    }

    public boolean isActive() {
        return xml().getAttrBoolean("active");
    }

    public boolean isGroup() {
        return xml().getAttrBoolean("isgroup");
    }

    public boolean isVisible() {
        return xml().getAttrBoolean("visible");
    }

    public Party setId(int value) {
        return set("id", value);
    }
}
