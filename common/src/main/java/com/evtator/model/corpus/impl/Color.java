/*
 * Wraps one color record held as an XML element and turns its screencolor text into an AWT color.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.ColorBase;
import com.evtator.support.xml.AXml;

/**
 * A record of the color table.
 */
public class Color extends ColorBase {

    private static final long serialVersionUID = 1L;

    public Color() {
        this(AXml.createElement("color"));
    }

    public Color(AXml xml) {
        super(xml);
    }

    public java.awt.Color getAWTScreencolor() {
        String c = xml().getAttr("screencolor");
        // Null or empty text gives null. Otherwise a missing leading # is added before
        // Color.decode, so "ff0000" and "#ff0000" give the same color; text decode cannot read
        // makes it throw NumberFormatException.
        return c == null || c.isEmpty() ? null : java.awt.Color.decode(c.startsWith("#") ? c : "#" + c);
    }


    public String getName() {
        return xml().getAttr("name");
    }
}
