package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.CorpusDataObject;
import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.xml.AXml;

/**
 * A record of the domain table.
 */
public class Domain1 extends CorpusDataObject<Domain1> {

    private static final long serialVersionUID = 1L;

    public Domain1() {
        this(AXml.createElement("domain"));
    }

    public Domain1(AXml xml) {
        super(xml);
    }

    public static DataObjectKey<Domain1> newPk(String id) {
        Domain1 dto = new Domain1();
        dto.xml().setAttr("id", id);
        // Builds a throwaway record that holds only the id. It serves just to carry the primary
        // key of domain.
        return new DataObjectKey<Domain1>(dto, QSchemaDef.SCHEMA_DEF.getTableDefinition("domain").getPrimaryKey());
    }

    /** Whether this domain lies on the path of one of the domains (above, at or below it). */
    public boolean getMatchDomains(String[] domainIDs) {
        String id = xml().getAttr("id");
        for (String d : domainIDs) {
            // The prefix test runs both ways: "root.sales." matches "root." and
            // "root.sales.east.". A null id or null entry matches anything. An empty array gives
            // false. The test follows the path only if every id ends with a dot.
            if (id == null || d == null || id.startsWith(d) || d.startsWith(id)) {
                return true;
            }
        }
        return false;
    }


    public String getName() {
        return xml().getAttr("name");
    }
}
