/*
 * Wraps one mimetype record held as an XML element, keyed by the mimetype string. It reads that
 * record's extension, name, default application and asset type. newPk builds a lookup key from
 * that string.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.CorpusDataObject;
import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.xml.AXml;

/**
 * A record of the mimetype table.
 */
public class Mimetype extends CorpusDataObject<Mimetype> {

    private static final long serialVersionUID = 1L;

    public Mimetype() {
        this(AXml.createElement("mimetype"));
    }

    public Mimetype(AXml xml) {
        super(xml);
    }

    public static DataObjectKey<Mimetype> newPk(String mimetype) {
        Mimetype dto = new Mimetype();
        dto.xml().setAttr("mimetype", mimetype);
        return new DataObjectKey<Mimetype>(dto, QSchemaDef.SCHEMA_DEF.getTableDefinition("mimetype").getPrimaryKey());
    }

    /**
     * Public constant for the generic binary type string.
     */
    public static final String DEFAULT_MIMETYPE = "application/octet-stream";

    public boolean isOsxBundle(boolean def) {
        // Two overloads read osx_bundle: this one passes def to getAttrBoolean as the fallback,
        // and the one without an argument passes none.
        return xml().getAttrBoolean("osx_bundle", def);
    }


    public String getDefApplication() {
        return xml().getAttr("def_application");
    }

    public String getDefAssettype() {
        return xml().getAttr("def_assettype");
    }

    public String getExtension() {
        return xml().getAttr("extension");
    }

    public String getMimetype() {
        return xml().getAttr("mimetype");
    }

    public String getName() {
        return xml().getAttr("name");
    }

    public boolean isOsxBundle() {
        return xml().getAttrBoolean("osx_bundle");
    }
}
