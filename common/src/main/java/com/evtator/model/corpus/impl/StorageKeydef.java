/*
 * Wraps one storage_keydef record held as an XML element. The getters read attributes of that
 * element, and newPk builds a lookup key from a key string.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.CorpusDataObject;
import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.xml.AXml;

import java.util.Locale;

/**
 * A record of the storage_keydef table.
 */
public class StorageKeydef extends CorpusDataObject<StorageKeydef> {

    private static final long serialVersionUID = 1L;

    public StorageKeydef() {
        this(AXml.createElement("storage_keydef"));
    }

    public StorageKeydef(AXml xml) {
        super(xml);
    }

    /**
     * The key record is a fresh element with only the key attribute set. The table name passed
     * here must stay the same literal as the element name in the no-arg constructor.
     */
    public static DataObjectKey<StorageKeydef> newPk(String key) {
        StorageKeydef dto = new StorageKeydef();
        dto.xml().setAttr("key", key);
        return new DataObjectKey<StorageKeydef>(dto, QSchemaDef.SCHEMA_DEF.getTableDefinition("storage_keydef").getPrimaryKey());
    }

    public String getDisplayName() {
        return getDisplayName(Locale.getDefault());
    }


    public String getKey() {
        return xml().getAttr("key");
    }

    public String getName() {
        return xml().getAttr("name");
    }

    public boolean isEnabled() {
        return xml().getAttrBoolean("enabled");
    }
}
