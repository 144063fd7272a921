/*
 * Base of the colour data object, with a factory for colour record keys.
 */
package com.evtator.model.corpus.generated;

import com.evtator.model.corpus.impl.Color;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.xml.AXml;

public abstract class ColorBase extends CorpusDataObject<Color> {

    private static final long serialVersionUID = 1L;

    protected ColorBase(AXml xml) {
        super(xml);
    }

    public static DataObjectKey<Color> newPk(Integer id) {
        // A fresh Color holds only the id; QSchemaDef registers "color" with id as its key column.
        Color dto = new Color();
        dto.xml().setAttr("id", id);
        return new DataObjectKey<Color>(dto, QSchemaDef.SCHEMA_DEF.getTableDefinition("color").getPrimaryKey());
    }
}
