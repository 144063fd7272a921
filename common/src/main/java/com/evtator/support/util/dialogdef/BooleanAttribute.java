package com.evtator.support.util.dialogdef;

import com.evtator.support.xml.AXml;

/** A flag of a dialog definition. */
public class BooleanAttribute extends Attribute<Boolean> {

    /**
     * The value kept until a set call reads it from the XML.
     */
    public BooleanAttribute(boolean value) {
        super(value);
    }

    /** Reads the XML attribute, def if it is missing. */
    public void set(AXml xml, String name, boolean def) {
        // Replaces whatever the constructor gave.
        value = xml.getAttrBoolean(name, def);
    }
}
