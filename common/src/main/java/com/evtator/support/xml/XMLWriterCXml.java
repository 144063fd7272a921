package com.evtator.support.xml;

/**
 * Builds a tree from elements written one after the other.
 */
public class XMLWriterCXml {

    private AXml root;
    private AXml current;

    public void startElement(String name) {
        AXml e = AXml.createElement(name);
        // Inside an open element the new one becomes its child. At top level only one root is
        // allowed.
        if (current != null) {
            current.appendChild(e);
        } else if (root == null) {
            root = e;
        } else {
            throw new CXmlException("second root element: " + name);
        }
        current = e;
    }

    /** Sets an attribute of the element last started. */
    public void addAttribute(String name, String value) {
        // Attributes go to the innermost open element, so they must come after its startElement
        // and before its endElement.
        if (current == null) {
            throw new CXmlException("attribute outside of an element: " + name);
        }
        current.setAttr(name, value);
    }

    public void endElement() {
        if (current == null) {
            throw new CXmlException("no element to end");
        }
        current = current.getParentNode();
    }

    /** A copy of the first element written with its content, or null when nothing was written. */
    public AXml cloneDepth() {
        return root == null ? null : root.cloneMutableDeep();
    }
}
