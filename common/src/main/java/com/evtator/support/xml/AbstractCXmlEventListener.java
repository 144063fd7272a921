/*
 * Gives each CXmlEventListener callback an empty body, so a subclass overrides only the events it
 * handles and the others are dropped.
 */
package com.evtator.support.xml;

/**
 * A {@link CXmlEventListener} ignoring every event; override those of interest.
 */
public abstract class AbstractCXmlEventListener implements CXmlEventListener {

    /**
     * Left empty, so attribute changes sent by CXmlEventManager.fire with kind 1 are ignored
     * unless a subclass overrides this.
     */
    @Override
    public void attributeModified(AXml observable, AXml element, String qName) {
    }

    @Override
    public void elementContentModified(AXml observable, AXml element) {
    }

    @Override
    public void elementAdded(AXml observable, AXml element, AXml parent) {
    }

    @Override
    public void elementRemoved(AXml observable, AXml element, AXml parent) {
    }

    @Override
    public void elementStateChanged(AXml observable, AXml element) {
    }
}
