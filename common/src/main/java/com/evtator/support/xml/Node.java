package com.evtator.support.xml;

/**
 * A node of an XML tree: element, text, attribute, ... Node types are numbered as the
 * constants below.
 */
public interface Node {

    /**
     * XPath node tests compare getNodeType() against these values. The numbering differs from
     * org.w3c.dom.Node, so the two sets of constants are not interchangeable.
     */
    short ATTRIBUTE_NODE = 0;
    short CDATA_SECTION_NODE = 1;
    short COMMENT_NODE = 2;
    short DOCUMENT_NODE = 4;
    short DOCUMENT_TYPE_NODE = 5;
    short ELEMENT_NODE = 6;
    short PROCESSING_INSTRUCTION_NODE = 10;
    short TEXT_NODE = 11;

    /** The node itself, or the node a proxy stands for. */
    Node getNodeImpl();

    short getNodeType();

    String getNodeName();

    /** The value as string: attribute value, text; for elements their text content. */
    String getNodeValue();

    /** The value as stored, which may be any object set as attribute value. */
    Object getNodeValueObject();

    /**
     * Takes any object. getNodeValueObject returns it as stored, while getNodeValue gives its
     * string form.
     */
    void setNodeValue(Object value);

    Node getAttrNode(String name);

    Node getFirstChild();

    Node getNextSibling();

    AXml cloneMutableDeep();
}
