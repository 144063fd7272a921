/*
 * Wraps one workflow record as an XML element, keyed by integer id. Its domain access is built
 * from the domain and domain2 attributes.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.CorpusDataObject;
import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DTOMetaInfo;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.xml.AXml;

import java.util.Locale;

/**
 * A record of the workflow table.
 */
public class Workflow extends CorpusDataObject<Workflow> implements DTOMetaInfo.DomainDependent {

    private static final long serialVersionUID = 1L;

    public Workflow() {
        this(AXml.createElement("workflow"));
    }

    public Workflow(AXml xml) {
        super(xml);
    }

    /**
     * The table literal must match the element name of the no-arg constructor. The key record
     * holds only id.
     */
    public static DataObjectKey<Workflow> newPk(Integer id) {
        Workflow dto = new Workflow();
        dto.xml().setAttr("id", id);
        return new DataObjectKey<Workflow>(dto, QSchemaDef.SCHEMA_DEF.getTableDefinition("workflow").getPrimaryKey());
    }

    /**
     * Builds a new DomainAccess on each call, so attribute changes show up on the next call.
     */
    public DomainAccess getDomainAccess() {
        return new DomainAccess(xml().getAttr("domain"), xml().getAttr("domain2"));
    }

    /**
     * Uses the JVM default locale, so the result depends on where the code runs.
     */
    public String getDisplayName() {
        return getDisplayName(Locale.getDefault());
    }


    public String getAssettypeDef() {
        return xml().getAttr("assettype_def");
    }

    public int getDefStep() {
        return xml().getAttrInt("def_step");
    }

    public int getId() {
        return xml().getAttrInt("id");
    }

    public String getName() {
        return xml().getAttr("name");
    }
}
