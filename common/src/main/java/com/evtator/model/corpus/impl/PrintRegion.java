/*
 * Wraps one row of print_region as an XML element and exposes its name and pathid columns
 * read-only.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.CorpusDataObject;
import com.evtator.support.xml.AXml;

/**
 * A record of the print_region table.
 */
public class PrintRegion extends CorpusDataObject<PrintRegion> {

    private static final long serialVersionUID = 1L;

    public PrintRegion(AXml xml) {
        super(xml);
    }


    public String getName() {
        return xml().getAttr("name");
    }

    public String getPathid() {
        return xml().getAttr("pathid");
    }
}
