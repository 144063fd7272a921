/*
 * Looks up rows by scanning the generator's own iteration.
 */
package com.evtator.support.xml;

/**
 * An {@link XmlDataGenerator} finding single rows by iterating.
 */
public abstract class XmlDataGeneratorAdapter implements XmlDataGenerator {

    @Override
    public AXml get(String key, Object value) {
        // A null value never matches; otherwise the first row whose key value equals the value's
        // string form wins.
        String v = value == null ? null : AXml.toStr(value);
        for (AXml row : this) {
            if (v != null && v.equals(row.get(key))) {
                return row;
            }
        }
        return null;
    }
}
