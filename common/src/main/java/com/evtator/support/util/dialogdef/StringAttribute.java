package com.evtator.support.util.dialogdef;

import com.evtator.support.xml.AXml;

/** A text value of a dialog definition. */
public class StringAttribute extends Attribute<String> {

    /** Reads the XML attribute; null if it is missing. */
    public void set(AXml xml, String name) {
        set(xml, name, null);
    }

    /** Reads the XML attribute, def if it is missing. */
    public void set(AXml xml, String name, String def) {
        // Always replaces the earlier value, so after a second read only the last result counts.
        value = xml.getAttr(name, def);
    }
}
