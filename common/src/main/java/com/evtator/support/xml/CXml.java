package com.evtator.support.xml;

/**
 * The plain, mutable XML node.
 */
public class CXml extends AXml {

    private static final long serialVersionUID = 1L;

    public CXml(String name) {
        super(ELEMENT_NODE, name);
    }

    CXml(short type, String name) {
        super(type, name);
    }

    public static CXml createTextNode(String text) {
        // Text nodes are named "#text" and keep their text in value.
        CXml x = new CXml(TEXT_NODE, "#text");
        x.value = text;
        return x;
    }

    /** All text of the subtree joined. */
    public String getAllTextValuesRec() {
        return getAllTextValues();
    }
}
