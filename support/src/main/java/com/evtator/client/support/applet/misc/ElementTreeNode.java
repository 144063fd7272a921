package com.evtator.client.support.applet.misc;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A light XML tree: a node is an element (with name, attributes and children), a text node or a
 * processing instruction. Elements keep their attributes in document order.
 */
public class ElementTreeNode {
    private static final Logger logger = Logger.getLogger(ElementTreeNode.class.getName());

    /** Position of a node in its source document; -1 where unknown. */
    public static final class PositionDescr {
        public static final PositionDescr UNKNOWN_POSITION_DESCR = new PositionDescr(-1, -1);
        public final int line;
        public final int column;

        private PositionDescr(int line, int column) {
            this.line = line;
            this.column = column;
        }

        public static PositionDescr create(int line, int column) {
            return new PositionDescr(line, column);
        }

        @Override
        public String toString() {
            // The unknown position prints as "line -1".
            return column >= 0 ? "line " + line + ", column " + column : "line " + line;
        }
    }

    /** Target and data of a processing instruction node. */
    public static final class PIInfo {
        public final String target;
        public final String data;

        public PIInfo(String target, String data) {
            this.target = target;
            this.data = data;
        }
    }

    public ElementTreeNode parent;
    /** Null for text and processing instruction nodes. */
    public final String elementName;
    /** The text of a text node, else null. */
    public final String text;
    /**
     * Adding to this list directly leaves the child's parent unset; addChild sets it.
     */
    public final List<ElementTreeNode> children;
    /** Set for processing instruction nodes only. */
    public final PIInfo piInfo;
    public final PositionDescr positionDescr;
    private final Map<String, String> attributes;

    public ElementTreeNode(ElementTreeNode parent, String text, String elementName, Map<String, String> attributes,
            List<ElementTreeNode> children, PIInfo piInfo, PositionDescr positionDescr) {
        this.parent = parent;
        this.text = text;
        this.elementName = elementName;
        // The attributes are copied, so later changes to the caller's map do not reach this node;
        // a LinkedHashMap copy keeps the order the given map iterates in.
        this.attributes = attributes != null ? new LinkedHashMap<String, String>(attributes) : new LinkedHashMap<String, String>();
        // The given children list is used itself, not copied, so the caller's list and this node
        // share it; every child's parent is set to this node even if another node still lists it.
        this.children = children != null ? children : new ArrayList<ElementTreeNode>();
        for (ElementTreeNode child : this.children)
            child.parent = this;
        this.piInfo = piInfo;
        this.positionDescr = positionDescr != null ? positionDescr : PositionDescr.UNKNOWN_POSITION_DESCR;
    }

    public static ElementTreeNode createBranchNode(String elementName) {
        return createBranchNode(elementName, null);
    }

    public static ElementTreeNode createBranchNode(String elementName, Map<String, String> attributes) {
        return new ElementTreeNode(null, null, elementName, attributes, null, null, null);
    }

    /** Creates an element and appends it to the children of parent. */
    public static ElementTreeNode createBranchNode(ElementTreeNode parent, String elementName) {
        ElementTreeNode node = createBranchNode(elementName);
        parent.addChild(node);
        return node;
    }

    public static ElementTreeNode createTextNode(String text) {
        return createTextNode(text, null);
    }

    public static ElementTreeNode createTextNode(String text, PositionDescr positionDescr) {
        return new ElementTreeNode(null, text, null, null, null, null, positionDescr);
    }

    /** Creates a processing instruction node, appended to the children of parent unless parent is null. */
    public static ElementTreeNode createPINode(ElementTreeNode parent, String target, String data, PositionDescr positionDescr) {
        ElementTreeNode node = new ElementTreeNode(null, null, null, null, null, new PIInfo(target, data), positionDescr);
        if (parent != null)
            parent.addChild(node);
        return node;
    }

    public boolean isElementNode() {
        return elementName != null;
    }

    public boolean isTextNode() {
        // Processing instruction nodes have a null text, so they are neither text nor element
        // nodes.
        return text != null && elementName == null;
    }

    public boolean isProcessingInstructionNode() {
        return piInfo != null;
    }

    public void addChild(ElementTreeNode child) {
        // The child is not removed from the children of a previous parent, so it must be detached
        // first or it ends up listed twice.
        child.parent = this;
        children.add(child);
    }

    public void addChild(int index, ElementTreeNode child) {
        child.parent = this;
        children.add(index, child);
    }

    public void removeChild(ElementTreeNode child) {
        // by identity: equal-looking siblings are distinct nodes
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i) == child) {
                removeChild(i);
                return;
            }
        }
    }

    public ElementTreeNode removeChild(int index) {
        ElementTreeNode child = children.remove(index);
        child.parent = null;
        return child;
    }

    /** Puts node in the place of this node among its parent's children. */
    public void replaceWith(ElementTreeNode node) {
        // Needs a parent, else this throws NullPointerException; if this node is not found among
        // its parent's children nothing changes. The old parent of node is not updated.
        List<ElementTreeNode> siblings = parent.children;
        for (int i = 0; i < siblings.size(); i++) {
            if (siblings.get(i) == this) {
                siblings.set(i, node);
                node.parent = parent;
                parent = null;
                return;
            }
        }
    }

    /** The first child element with the given name, or null. */
    public ElementTreeNode findChild(String name) {
        for (ElementTreeNode child : children) {
            // Calling equals on name skips text and processing instruction children, whose
            // elementName is null; a null name throws.
            if (name.equals(child.elementName))
                return child;
        }
        return null;
    }

    /** Follows a path of child element names separated by '/', e.g. "Properties/UserColor"; null if a step is missing. */
    public ElementTreeNode find(String path) {
        ElementTreeNode node = this;
        // An empty step, as in "a//b", matches no element and gives null; split drops a trailing
        // '/', so "a/" finds the same node as "a".
        for (String name : path.split("/")) {
            node = node.findChild(name);
            if (node == null)
                return null;
        }
        return node;
    }

    public ElementTreeNode findFirstChildElement() {
        for (ElementTreeNode child : children) {
            if (child.isElementNode())
                return child;
        }
        return null;
    }

    /** The text of a text node, or the text of all descendant text nodes of an element. */
    public String getTextContent() {
        if (isTextNode())
            return text;
        StringBuilder sb = new StringBuilder();
        appendText(sb);
        return sb.toString();
    }

    /**
     * Processing instructions add no text.
     */
    private void appendText(StringBuilder sb) {
        for (ElementTreeNode child : children) {
            if (child.isTextNode())
                sb.append(child.text);
            else if (child.isElementNode())
                child.appendText(sb);
        }
    }

    public String getAttr(String name) {
        return attributes.get(name);
    }

    public String getAttr(String name, String dflt) {
        String value = attributes.get(name);
        return value != null ? value : dflt;
    }

    /** A missing or unparsable value gives dflt. */
    public int getAttrInt(String name, int dflt) {
        String value = attributes.get(name);
        if (value != null) {
            try {
                // Surrounding whitespace is allowed, so " 12 " gives 12.
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                logger.warning("Unparsable integer '" + value + "' in attribute '" + name + "' of '" + elementName + "'");
            }
        }
        return dflt;
    }

    /** A missing or unparsable value gives dflt. */
    public long getAttrLong(String name, long dflt) {
        String value = attributes.get(name);
        if (value != null) {
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                logger.warning("Unparsable long '" + value + "' in attribute '" + name + "' of '" + elementName + "'");
            }
        }
        return dflt;
    }

    /** A missing or unparsable value gives dflt. */
    public double getAttrDouble(String name, double dflt) {
        String value = attributes.get(name);
        if (value != null) {
            try {
                return Double.parseDouble(value.trim());
            } catch (NumberFormatException e) {
                logger.warning("Unparsable number '" + value + "' in attribute '" + name + "' of '" + elementName + "'");
            }
        }
        return dflt;
    }

    /** Sets an attribute; a null value removes it. */
    public void setAttr(String name, String value) {
        if (value == null)
            attributes.remove(name);
        else
            attributes.put(name, value);
    }

    /** The attributes themselves, in document order; changes go to the node. */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    public Map<String, String> getAttributesCopy() {
        return new LinkedHashMap<String, String>(attributes);
    }

    /**
     * Removing through this iterator removes the attribute from the node.
     */
    public Iterator<Map.Entry<String, String>> getAttributesIterator() {
        return attributes.entrySet().iterator();
    }

    public void putAttributes(Map<String, String> attrs) {
        // A null value in attrs removes that attribute.
        for (Map.Entry<String, String> e : attrs.entrySet())
            setAttr(e.getKey(), e.getValue());
    }

    /** A deep copy without parent. */
    public ElementTreeNode copySubtree() {
        List<ElementTreeNode> newChildren = new ArrayList<ElementTreeNode>(children.size());
        for (ElementTreeNode child : children)
            newChildren.add(child.copySubtree());
        // The attributes map is copied by the constructor; piInfo and positionDescr are shared,
        // which is harmless as their fields are final.
        return new ElementTreeNode(null, text, elementName, attributes, newChildren, piInfo, positionDescr);
    }

    /** Deep comparison of names, attributes, texts, processing instructions and children; positions do not count. */
    public static boolean isEqual(ElementTreeNode n1, ElementTreeNode n2) {
        if (n1 == n2)
            return true;
        if (n1 == null || n2 == null)
            return false;
        // Map equality ignores entry order, so nodes whose attributes differ only in order are
        // equal here even though they are written out differently.
        if (!Objects.equals(n1.elementName, n2.elementName) || !Objects.equals(n1.text, n2.text)
                || !n1.attributes.equals(n2.attributes) || n1.children.size() != n2.children.size())
            return false;
        if (n1.piInfo != null || n2.piInfo != null) {
            if (n1.piInfo == null || n2.piInfo == null || !Objects.equals(n1.piInfo.target, n2.piInfo.target)
                    || !Objects.equals(n1.piInfo.data, n2.piInfo.data))
                return false;
        }
        for (int i = 0; i < n1.children.size(); i++) {
            if (!isEqual(n1.children.get(i), n2.children.get(i)))
                return false;
        }
        return true;
    }

    /** A hash code matching {@link #isEqual(ElementTreeNode, ElementTreeNode)}. */
    public static int hashCode(ElementTreeNode node) {
        if (node == null)
            return 0;
        // Map hash codes do not depend on order and positions are left out, so equal nodes by
        // isEqual always hash alike; children are folded in their order, as isEqual compares them
        // by index.
        int h = Objects.hash(node.elementName, node.text, node.attributes);
        if (node.piInfo != null)
            h = h * 31 + Objects.hash(node.piInfo.target, node.piInfo.data);
        for (ElementTreeNode child : node.children)
            h = h * 31 + hashCode(child);
        return h;
    }

    /** Reads a document, keeping the positions of the nodes; an external DTD is not loaded. */
    public static ElementTreeNode read(InputSource inputSource) throws SAXException, ParserConfigurationException, IOException {
        return read(inputSource, true, false);
    }

    public static ElementTreeNode read(InputSource inputSource, boolean withPositions)
            throws SAXException, ParserConfigurationException, IOException {
        return read(inputSource, withPositions, false);
    }

    /**
     * Reads a document into a tree of its root element. All text is kept, whitespace included;
     * comments and processing instructions outside the root are dropped.
     *
     * @param withPositions   whether the nodes get the line and column they start at
     * @param loadExternalDTD whether an external DTD named in the document is loaded (for its default attributes and entities)
     */
    public static ElementTreeNode read(InputSource inputSource, boolean withPositions, boolean loadExternalDTD)
            throws SAXException, ParserConfigurationException, IOException {
        SAXParser parser = XMLUtil.getSAXParserFactory().newSAXParser();
        try {
            // A parser that does not know this feature throws SAXNotRecognizedException, a
            // SAXException; it is only logged, and the parser keeps its own setting for external
            // DTDs.
            parser.getXMLReader().setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", loadExternalDTD);
        } catch (SAXException e) {
            logger.fine("Parser cannot switch external DTD loading: " + e.getMessage());
        }
        TreeBuilder builder = new TreeBuilder(withPositions);
        parser.parse(inputSource, builder);
        return builder.root;
    }

    private static final class TreeBuilder extends DefaultHandler {
        private final boolean withPositions;
        private Locator locator;
        private ElementTreeNode root;
        private ElementTreeNode current;
        private final StringBuilder textBuffer = new StringBuilder();
        private PositionDescr textPosition;

        TreeBuilder(boolean withPositions) {
            this.withPositions = withPositions;
        }

        private PositionDescr position() {
            // A SAX locator reports where the text of the current event ends, so an element gets
            // the position just after its start tag.
            return withPositions && locator != null ? PositionDescr.create(locator.getLineNumber(), locator.getColumnNumber()) : null;
        }

        private void flushText() {
            if (textBuffer.length() > 0) {
                // SAX may deliver one run of text in several characters calls; the buffer joins
                // them into a single text node, which takes the position of the first piece.
                current.addChild(createTextNode(textBuffer.toString(), textPosition));
                textBuffer.setLength(0);
            }
        }

        @Override
        public void setDocumentLocator(Locator locator) {
            this.locator = locator;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attrs) {
            Map<String, String> attributes = new LinkedHashMap<String, String>();
            for (int i = 0; i < attrs.getLength(); i++)
                attributes.put(attrs.getQName(i), attrs.getValue(i));
            ElementTreeNode node = new ElementTreeNode(null, null, qName, attributes, null, null, position());
            if (current == null) {
                root = node;
            } else {
                // Text gathered so far must become a child before the new element does, or the
                // order of mixed content would change.
                flushText();
                current.addChild(node);
            }
            current = node;
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            flushText();
            // The root's parent is null, so once the root ends current is null again and later
            // text and processing instructions are dropped by the checks below.
            current = current.parent;
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Text before the root element is dropped.
            if (current == null)
                return;
            if (textBuffer.length() == 0)
                textPosition = position();
            textBuffer.append(ch, start, length);
        }

        @Override
        public void processingInstruction(String target, String data) {
            if (current == null)
                return;
            flushText();
            createPINode(current, target, data, position());
        }
    }

    public void writeXml(Writer writer, DTDRef dtdRef, boolean pretty) throws IOException {
        writeXml(writer, false, dtdRef, pretty);
    }

    /**
     * Writes this node as an XML document.
     *
     * @param withXmlDecl whether an XML declaration (for UTF-8) comes first
     * @param dtdRef      the DTD named in a DOCTYPE declaration, or null for none
     * @param pretty      whether elements holding only elements are indented, one child a line
     */
    public void writeXml(Writer writer, boolean withXmlDecl, DTDRef dtdRef, boolean pretty) throws IOException {
        if (withXmlDecl)
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // A DOCTYPE is written only when this node is an element, whose name becomes the document
        // type name.
        if (dtdRef != null && isElementNode()) {
            writer.write("<!DOCTYPE " + elementName);
            if (dtdRef.publicID != null)
                writer.write(" PUBLIC \"" + dtdRef.publicID + "\" \"" + dtdRef.systemID + "\"");
            else if (dtdRef.systemID != null)
                writer.write(" SYSTEM \"" + dtdRef.systemID + "\"");
            writer.write(">\n");
        }
        // -1 turns indenting off for the whole tree.
        write(writer, pretty ? 0 : -1);
        if (pretty)
            writer.write("\n");
        writer.flush();
    }

    /** indent < 0: no indenting. */
    private void write(Writer writer, int indent) throws IOException {
        if (isTextNode()) {
            XMLUtil.writeXMLText(writer, text);
        } else if (isProcessingInstructionNode()) {
            // Empty or null data writes only the target, as <?target?>.
            writer.write("<?" + piInfo.target + (piInfo.data != null && piInfo.data.length() > 0 ? " " + piInfo.data : "") + "?>");
        } else {
            // An element with no children gets no end tag from this method, so the start tag must
            // close itself.
            writer.write(XMLUtil.createXMLStartTag(elementName, attributes, children.isEmpty()));
            if (children.isEmpty())
                return;
            // Any text child turns indenting off for this element and its whole subtree, because
            // added newlines and spaces would become part of the mixed content; <p>a<b>c</b></p>
            // stays on one line.
            boolean indentChildren = indent >= 0;
            for (ElementTreeNode child : children) {
                if (child.isTextNode())
                    indentChildren = false;
            }
            for (ElementTreeNode child : children) {
                if (indentChildren)
                    newLine(writer, indent + 1);
                child.write(writer, indentChildren ? indent + 1 : -1);
            }
            if (indentChildren)
                newLine(writer, indent);
            writer.write("</" + elementName + ">");
        }
    }

    private static void newLine(Writer writer, int indent) throws IOException {
        writer.write("\n");
        for (int i = 0; i < indent; i++)
            writer.write("  ");
    }

    @Override
    public String toString() {
        if (isTextNode())
            return text;
        if (isProcessingInstructionNode())
            return "<?" + piInfo.target + " " + piInfo.data + "?>";
        return XMLUtil.createXMLStartTag(elementName, attributes, children.isEmpty());
    }
}
