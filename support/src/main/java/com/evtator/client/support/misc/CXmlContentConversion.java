package com.evtator.client.support.misc;

import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.richtexteditor.Style;
import com.evtator.client.support.applet.structureeditor.ElementContentHandler;
import com.evtator.client.support.applet.structureeditor.ElementContentProvider;
import com.evtator.client.support.applet.structureeditor.PlainTextContent;
import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.TextContent;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.support.xml.AXml;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Utility methods for conversion between CXml and other content formats.
 */
public class CXmlContentConversion {

    /**
     * Creates a CXml content tree from the provided element tree node.
     *
     * @param node the root of the element tree
     *
     * @return the root node of the converted XML content
     */
    public static AXml createCXml(ElementTreeNode node) {
        // Passes no position map, so no position info is collected.
        return createCXml(node, null);
    }

    /**
     * Creates a CXml content tree from the provided element tree node.
     *
     * @param node the root of the element tree
     * @param positionInfo if not <code>null</code>, will be filled with position info for CXml elements
     *
     * @return the root node of the converted XML content
     */
    public static AXml createCXml(ElementTreeNode node, Map<AXml, ElementTreeNode.PositionDescr> positionInfo) {
        // A null root gives a null result instead of an exception.
        if (node == null) {
            return null;
        }
        // The root must be an element; text and processing-instruction nodes are only accepted as
        // children in the loop below.
        if (!node.isElementNode()) {
            throw new IllegalArgumentException("node must be an element node");
        }
        AXml xml = AXml.createElement(node.elementName);
        Map<String, String> attributes = node.getAttributes();
        Set<Map.Entry<String, String>> attributeEntrySet = attributes.entrySet();
        for (Map.Entry<String, String> entry : attributeEntrySet) {
            xml.setAttr(entry.getKey(), entry.getValue());
        }

        // update position info map
        if (positionInfo != null && node.positionDescr != null) {
            positionInfo.put(xml, node.positionDescr);
        }

        // create children
        for (ElementTreeNode child : node.children) {
            if (child.isTextNode()) {
                xml.appendChild(AXml.createTextNode(child.text));
            } else if (child.isElementNode()) {
                xml.appendChild(createCXml(child, positionInfo));
            } else if (child.isProcessingInstructionNode()) {
                xml.appendChild(AXml.createProcessingInstruction(child.piInfo.target, child.piInfo.data));
            } else {
                // Any node kind other than text, element or processing instruction aborts the
                // whole conversion.
                throw new IllegalStateException("Unexpected type of element tree node");
            }
        }

        return xml;
    }

    /**
     * Creates an XML node in the provided document from the structure node and its content.
     *
     * @param doc the document
     * @param node the structure node of fragment to create in document
     * @return the newly created XML node
     */
    public static AXml createCXml(StructuredDocument doc, StructureNode node) {
        ElementContentNode content = StructuredDocumentUtil.getElementContent(doc, node);
        // The root element name comes from the element content, while the attributes come from the
        // structure node itself. The handler then appends all nested content below this root.
        AXml rootNode = AXml.createElement(content.getRootElementName());

        // create attributes
        setXmlNodeAttributes(rootNode, node.getAttributes());

        // create structure
        content.provideContent(new CXmlElementContentHandler(rootNode));

        return rootNode;
    }

    /**
     * A null attribute map is treated as having no attributes.
     */
    private static void setXmlNodeAttributes(AXml xmlNode, Map<String, String> attributes) {
        if (attributes != null) {
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                xmlNode.setAttr(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Creates an element content provider for the provided CXml tree.
     *
     * @param xml the root node of the CXml tree
     *
     * @return an element content provider for the CXml tree
     */
    public static ElementContentProvider getCXmlElementContentProvider(AXml xml) {
        return new CXmlElementContentProvider(xml);
    }

    /**
     * Creates an {@link ElementTreeNode} for the provided CXml tree.
     *
     * @param xml the root node of the CXml tree
     * @return an {@link ElementTreeNode} for the CXml tree
     */
    public static ElementTreeNode getCXmlElementTreeNode(AXml xml) {
        if (xml == null) {
            return null;
        }
        switch (xml.getNodeType()) {
        case 4: // document
            // A document is represented only by its first child element; other top-level nodes are
            // not carried over.
            return getCXmlElementTreeNode(xml.getFirstChildElement());
        case 6: { // element
            Map<String, String> attributeMap = new HashMap<String, String>();
            for (String attrName : xml.getAttrNames()) {
                attributeMap.put(attrName, xml.getAttr(attrName));
            }
            ElementTreeNode result = ElementTreeNode.createBranchNode(xml.getNodeName(), attributeMap);
            // Children that map to null are skipped, so unsupported node types disappear from the
            // result instead of failing the conversion.
            for (AXml child = xml.getFirstChild(); child != null; child = child.getNextSibling()) {
                ElementTreeNode child2 = getCXmlElementTreeNode(child);
                if (child2 != null) {
                    result.addChild(child2);
                }
            }
            return result;
        }
        case 10: { // processing instruction
            // AXml gives no position, so the descriptor is unknown; the first argument is passed
            // as null.
            return ElementTreeNode.createPINode(null, xml.getProcessingInstructionTarget(), xml.getTextValue(), ElementTreeNode.PositionDescr.UNKNOWN_POSITION_DESCR);
        }
        case 11: { // text
            return ElementTreeNode.createTextNode(xml.getTextValue(), ElementTreeNode.PositionDescr.UNKNOWN_POSITION_DESCR);
        }
        }
        // Other node types give null, and the element branch relies on that to skip them.
        return null;
    }

    /**
     * Implementation of the {@link ElementContentHandler} interface for CXml.
     */
    private static class CXmlElementContentHandler implements ElementContentHandler {

        /**
         * This is a cursor into the tree being built. Each element start descends into the new
         * child and each end climbs back to its parent, so starts and ends must be balanced or
         * later content lands at the wrong level.
         */
        private AXml currentNode;

        public CXmlElementContentHandler(AXml rootXml) {
            currentNode = rootXml;
        }

        @Override
        public void handleElementStart(String elementName, Map<String, String> attributes, boolean openAtLeft){
            AXml childNode = AXml.createElement(elementName);
            setXmlNodeAttributes(childNode, attributes);
            currentNode.appendChild(childNode);
            currentNode = childNode;
        }

        @Override
        public void handleElementStart(String elementName, Map<String, String> attributes, boolean openAtLeft,
                Style paragraphStyle, Style characterStyle) {

            // Styles are dropped; the CXml output keeps only element names, attributes and text.
            handleElementStart(elementName, attributes, openAtLeft);
        }

        @Override
        public void handleElementEnd(boolean openAtRight) {
            currentNode = currentNode.getParentNode();
        }

        @Override
        public void handleText(TextContent text) {
            // Only the plain text is kept; any formatting held by the text content is lost.
            AXml textNode = AXml.createTextNode(text.getPlainText());
            currentNode.appendChild(textNode);
        }

    }

    /**
     * Implementation of the {@link ElementContentProvider} interface for CXml.
     */
    private static class CXmlElementContentProvider implements ElementContentProvider {

        private AXml xml;
        private Map<String, String> rootAttributes;

        public CXmlElementContentProvider(AXml xml) {
            this.xml = xml;
            // Root attributes are read once into a new map here, so later changes to the root's
            // attributes are not reflected.
            this.rootAttributes = getAttributes(xml);
        }

        @Override
        public String getRootElementName() {
            return xml.getNodeName();
        }

        @Override
        public Map<String, String> getRootAttributes() {
            return rootAttributes;
        }

        @Override
        public void provideContent(ElementContentHandler contentHandler) {
            // The root element itself is not reported to the handler, only its content; its name
            // and attributes are exposed through the getters above.
            provideContent(contentHandler, xml);
        }

        public void provideContent(ElementContentHandler contentHandler, AXml xmlNode) {
            for (AXml child = xmlNode.getFirstChild(); child != null; child = child.getNextSibling()) {
                // Only element and text nodes are passed on. Other node types, such as processing
                // instructions, are skipped here, although getCXmlElementTreeNode keeps them.
                switch (child.getNodeType()) {
                case 6: // element
                    // Elements are always reported as complete: both open flags are false.
                    contentHandler.handleElementStart(child.getNodeName(), getAttributes(child), false);
                    provideContent(contentHandler, child);
                    contentHandler.handleElementEnd(false);
                    break;
                case 11: // text
                    contentHandler.handleText(new PlainTextContent(child.getTextValue()));
                    break;
                }
            }
        }

        private Map<String, String> getAttributes(AXml xml) {
            // A fresh map is built per call, so the handler can change it without touching the
            // XML.
            Map<String, String> result = new HashMap<String, String>();
            String[] attrNames = xml.getAttrNames();
            for (String attrName : attrNames) {
                result.put(attrName, xml.getAttr(attrName));
            }
            return result;
        }

    }

}
