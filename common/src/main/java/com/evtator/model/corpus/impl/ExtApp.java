/*
 * Wraps one ext_app record held as an XML element and exposes its name, key, icon key,
 * per-platform shortcuts and bundle id as attribute getters. newPk builds a lookup key from the
 * key column alone.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.CorpusDataObject;
import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.xml.AXml;

/**
 * A record of the ext_app table.
 */
public class ExtApp extends CorpusDataObject<ExtApp> {

    private static final long serialVersionUID = 1L;

    public ExtApp() {
        this(AXml.createElement("ext_app"));
    }

    public ExtApp(AXml xml) {
        super(xml);
    }

    public static DataObjectKey<ExtApp> newPk(String key) {
        // A throwaway record carries only the key attribute. DataObjectKey pairs it with the
        // table's primary key definition from QSchemaDef, so the key holds whatever columns that
        // definition names.
        ExtApp dto = new ExtApp();
        dto.xml().setAttr("key", key);
        return new DataObjectKey<ExtApp>(dto, QSchemaDef.SCHEMA_DEF.getTableDefinition("ext_app").getPrimaryKey());
    }


    public String getAppleBundleId() {
        return xml().getAttr("apple_bundle_id");
    }

    public String getIconKey() {
        return xml().getAttr("icon_key");
    }

    public String getKey() {
        return xml().getAttr("key");
    }

    public String getName() {
        return xml().getAttr("name");
    }

    public String getShortcutMac() {
        return xml().getAttr("shortcut_mac");
    }

    public String getShortcutWin() {
        return xml().getAttr("shortcut_win");
    }
}
