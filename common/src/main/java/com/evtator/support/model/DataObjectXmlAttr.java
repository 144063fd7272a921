package com.evtator.support.model;

/**
 * Marks a data object whose element is one value as a whole: its child elements are part of that
 * value and are not mapped to data objects of their own.
 */
public interface DataObjectXmlAttr {
}
