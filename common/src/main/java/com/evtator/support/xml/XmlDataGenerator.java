package com.evtator.support.xml;

/**
 * Generates the XML rows of a list (options, table rows).
 */
public interface XmlDataGenerator extends Iterable<AXml> {

    /** The first row whose value at the key equals the value, or null. */
    AXml get(String key, Object value);
}
