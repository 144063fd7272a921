/*
 * Data object of one db_locale record, whose locale column, read from the element's attribute, is
 * also its key.
 */
package com.evtator.model.corpus.generated;

import com.evtator.support.xml.AXml;

/**
 * A record of the db_locale table.
 */
public class DbLocaleBase extends CorpusDataObject<DbLocaleBase> {

    private static final long serialVersionUID = 1L;

    public DbLocaleBase(AXml xml) {
        super(xml);
    }


    public String getLocale() {
        return xml().getAttr("locale");
    }
}
