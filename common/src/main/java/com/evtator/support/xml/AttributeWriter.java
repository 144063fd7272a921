package com.evtator.support.xml;

import java.io.IOException;
import java.io.Writer;

/**
 * An attribute value object that writes itself when its element is written.
 */
public interface AttributeWriter {

    /** Writes ' qName="..."' escaped. */
    void writeEscapedAttr(Writer out, String qName) throws IOException;
}
