/*
 * Wraps one asset_rel_typedef row, the definition of a relation type found by its key: names,
 * kind, cardinality, edit flag and XML match criteria. Enum columns are stored as strings and
 * mapped with dbValueOf.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.AssetRelTypedefBase;
import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.xml.AXml;

import java.util.Locale;

/**
 * A record of the asset_rel_typedef table.
 */
public class AssetRelTypedef extends AssetRelTypedefBase {

    private static final long serialVersionUID = 1L;

    public AssetRelTypedef() {
        this(AXml.createElement("asset_rel_typedef"));
    }

    public AssetRelTypedef(AXml xml) {
        super(xml);
    }

    /**
     * Fills a blank record with only the key and pairs it with the table's primary key definition,
     * giving a key without loading the row.
     */
    public static DataObjectKey<AssetRelTypedef> newPk(String key) {
        AssetRelTypedef dto = new AssetRelTypedef();
        dto.xml().setAttr("key", key);
        return new DataObjectKey<AssetRelTypedef>(dto, QSchemaDef.SCHEMA_DEF.getTableDefinition("asset_rel_typedef").getPrimaryKey());
    }

    public String getDisplayName() {
        // Passes the JVM default locale to the locale-taking base overload.
        return getDisplayName(Locale.getDefault());
    }


    public AssetRelTypedefBase.AssetTypeDefCardinalities getCardinality() {
        return AssetRelTypedefBase.AssetTypeDefCardinalities.dbValueOf(xml().getAttr("cardinality"));
    }

    public String getChildName() {
        return xml().getAttr("child_name");
    }

    public String getKey() {
        return xml().getAttr("key");
    }

    public AssetRelTypedefBase.AssetTypeDefKinds getKind() {
        return AssetRelTypedefBase.AssetTypeDefKinds.dbValueOf(xml().getAttr("kind"));
    }

    public AXml getMatchCriteria() {
        // The criteria column holds nested XML, read through xmlColumn.
        return xmlColumn("match_criteria");
    }

    public String getName() {
        return xml().getAttr("name");
    }

    public String getParentName() {
        return xml().getAttr("parent_name");
    }

    public boolean isUserEditable() {
        return xml().getAttrBoolean("user_editable");
    }
}
