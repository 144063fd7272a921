package com.evtator.support.xml;

/**
 * The element view used by code that only reads and writes attributes and sub elements.
 */
public interface Xml {

    /**
     * The setters return an Xml, so calls can be chained.
     */
    Xml create(String path);

    String getAttr(String name);

    String getAttr(String name, String def);

    boolean getAttrBoolean(String name, boolean def);

    int getAttrInt(String name, int def);

    double getAttrDouble(String name, double def);

    Xml setAttr(String name, String value);

    Xml setAttr(String name, double value);
}
