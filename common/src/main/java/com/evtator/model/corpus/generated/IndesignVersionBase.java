/*
 * Data object of one indesign_version record: edition, its key column, is read as an attribute,
 * while the two XML valued columns are child elements found by name.
 */
package com.evtator.model.corpus.generated;

import com.evtator.support.xml.AXml;

/**
 * A record of the indesign_version table.
 */
public class IndesignVersionBase extends CorpusDataObject<IndesignVersionBase> {

    private static final long serialVersionUID = 1L;

    public IndesignVersionBase(AXml xml) {
        super(xml);
    }


    public AXml getAppVersions() {
        return xmlColumn("app_versions");
    }

    public AXml getApplications() {
        return xmlColumn("applications");
    }

    public String getEdition() {
        return xml().getAttr("edition");
    }
}
