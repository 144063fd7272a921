/*
 * Wraps one ext_app_mimetype record as an XML element and reads its ext_app and mimetype columns
 * as strings; with no no-arg constructor it is built only from an existing element.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.CorpusDataObject;
import com.evtator.support.xml.AXml;

/**
 * A record of the ext_app_mimetype table.
 */
public class ExtAppMimetype extends CorpusDataObject<ExtAppMimetype> {

    private static final long serialVersionUID = 1L;

    public ExtAppMimetype(AXml xml) {
        super(xml);
    }


    public String getExtApp() {
        return xml().getAttr("ext_app");
    }

    public String getMimetype() {
        return xml().getAttr("mimetype");
    }
}
