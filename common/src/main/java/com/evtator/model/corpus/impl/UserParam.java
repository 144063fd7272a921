/*
 * Wraps one user_param record as an XML element. Most values are attributes, while params is a
 * nested XML column read and written through the superclass helpers. newPk keys records by integer
 * id, and cloneDeep copies the whole element.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.CorpusDataObject;
import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DTOMetaInfo;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.xml.AXml;

/**
 * A record of the user_param table.
 */
public class UserParam extends CorpusDataObject<UserParam> implements DTOMetaInfo.DomainDependent {

    private static final long serialVersionUID = 1L;

    public UserParam() {
        this(AXml.createElement("user_param"));
    }

    public UserParam(AXml xml) {
        super(xml);
    }

    /**
     * The key record carries only the id attribute: newPk(5) gives a key whose record has id set
     * to 5 and nothing else.
     */
    public static DataObjectKey<UserParam> newPk(Integer id) {
        UserParam dto = new UserParam();
        dto.xml().setAttr("id", id);
        return new DataObjectKey<UserParam>(dto, QSchemaDef.SCHEMA_DEF.getTableDefinition("user_param").getPrimaryKey());
    }

    public DomainAccess getDomainAccess() {
        return new DomainAccess(xml().getAttr("domain"), xml().getAttr("domain2"));
    }

    @Override
    public UserParam cloneDeep() {
        // Copies the XML deeply and maps it back to a data object. The cast fails if that mapping
        // does not yield a UserParam.
        return (UserParam) QSchemaDef.mapRecursive(xml().cloneDeep());
    }


    public String getDomain() {
        return xml().getAttr("domain");
    }

    public String getDomain2() {
        return xml().getAttr("domain2");
    }

    public int getId() {
        return xml().getAttrInt("id");
    }

    public String getKey() {
        return xml().getAttr("key");
    }

    public String getName() {
        return xml().getAttr("name");
    }

    public AXml getParams() {
        return xmlColumn("params");
    }

    public int getPartyId() {
        return xml().getAttrInt("party_id");
    }

    public String getRole() {
        return xml().getAttr("role");
    }

    public String getShortcutMac() {
        return xml().getAttr("shortcut_mac");
    }

    public String getShortcutWin() {
        return xml().getAttr("shortcut_win");
    }

    /**
     * Returns this so that calls can be chained.
     */
    public UserParam setParams(AXml value) {
        setXmlColumn("params", value);
        return this;
    }
}
