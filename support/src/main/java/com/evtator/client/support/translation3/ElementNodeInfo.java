/*
 * Pairs an element name with its attribute map in final fields; the constructor stores the map
 * reference as passed in.
 */
package com.evtator.client.support.translation3;

import java.util.Map;

/**
 * Element node info.
 */
public class ElementNodeInfo {
    public final String elementName;
    public final Map<String, String> attributes;
    public ElementNodeInfo(String elementName, Map<String, String> attributes) {
        this.elementName = elementName;
        this.attributes = attributes;
    }
}
