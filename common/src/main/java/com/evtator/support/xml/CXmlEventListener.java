package com.evtator.support.xml;

/**
 * Told of changes in an XML tree with change tracking ({@link DXml}). The observable is the node
 * the listener is registered with.
 */
public interface CXmlEventListener {

    /**
     * element is the changed node. observable is the node the listener was registered with: that
     * node or one of its ancestors.
     */
    void attributeModified(AXml observable, AXml element, String qName);

    void elementContentModified(AXml observable, AXml element);

    /**
     * parent is the node the element was added to or removed from.
     */
    void elementAdded(AXml observable, AXml element, AXml parent);

    void elementRemoved(AXml observable, AXml element, AXml parent);

    /** The new/deleted/modified state of the element changed. */
    void elementStateChanged(AXml observable, AXml element);
}
