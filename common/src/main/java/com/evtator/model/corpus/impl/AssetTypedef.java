/*
 * Wraps one asset_typedef row, the definition of an asset type keyed by asset_type, with its name,
 * element name, default application, file setting and display colour. newPk gives a lookup key
 * from the type string alone.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.AssetTypedefBase;
import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.xml.AXml;

import java.util.Locale;

/**
 * A record of the asset_typedef table.
 */
public class AssetTypedef extends AssetTypedefBase {

    private static final long serialVersionUID = 1L;

    public AssetTypedef() {
        this(AXml.createElement("asset_typedef"));
    }

    public AssetTypedef(AXml xml) {
        super(xml);
    }

    public static DataObjectKey<AssetTypedef> newPk(String assetType) {
        AssetTypedef dto = new AssetTypedef();
        dto.xml().setAttr("asset_type", assetType);
        return new DataObjectKey<AssetTypedef>(dto, QSchemaDef.SCHEMA_DEF.getTableDefinition("asset_typedef").getPrimaryKey());
    }

    /**
     * The color column is turned into an AWT colour by the base helper awtColor.
     */
    public java.awt.Color getAWTColor() {
        return awtColor("color");
    }

    public String getDisplayName() {
        // Passes the JVM default locale to the locale-taking base overload.
        return getDisplayName(Locale.getDefault());
    }

    /** The name, or the default if there is none. */
    public String getName(String dflt) {
        // getName("Asset") returns the stored name if one is present, otherwise "Asset".
        String name = getName();
        return name != null ? name : dflt;
    }


    public String getAssetType() {
        return xml().getAttr("asset_type");
    }

    public String getDefApplication() {
        return xml().getAttr("def_application");
    }

    public String getElementName() {
        return xml().getAttr("element_name");
    }

    public AssetTypedefBase.AssetTypeDefHasFiles getHasfiles() {
        // hasfiles is stored as a number and mapped through dbValueOf.
        return AssetTypedefBase.AssetTypeDefHasFiles.dbValueOf(intO("hasfiles"));
    }

    public String getName() {
        return xml().getAttr("name");
    }
}
