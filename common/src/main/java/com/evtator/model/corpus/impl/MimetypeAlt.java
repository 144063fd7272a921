/*
 * Wraps one mimetype_alt record as an XML element, reading an extension, mactype and magic byte
 * pattern as strings alongside the mimetype column they are stored with.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.CorpusDataObject;
import com.evtator.support.xml.AXml;

/**
 * A record of the mimetype_alt table.
 */
public class MimetypeAlt extends CorpusDataObject<MimetypeAlt> {

    private static final long serialVersionUID = 1L;

    public MimetypeAlt(AXml xml) {
        super(xml);
    }


    public String getExtension() {
        return xml().getAttr("extension");
    }

    public String getMactype() {
        return xml().getAttr("mactype");
    }

    public String getMagicBytePattern() {
        return xml().getAttr("magic_byte_pattern");
    }

    public String getMimetype() {
        return xml().getAttr("mimetype");
    }
}
