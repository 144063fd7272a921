package com.evtator.support.xml;

/**
 * Creates elements for code that must not depend on a tree implementation; the application sets
 * {@link #instance} at start.
 */
public abstract class XmlElementFactory {

    /**
     * Stays null until the application sets it.
     */
    public static XmlElementFactory instance;

    public abstract Xml createElement(String qName);
}
