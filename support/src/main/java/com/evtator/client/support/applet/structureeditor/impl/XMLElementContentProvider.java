/*
 * Supplies a parsed XML element tree as element content by walking it and reporting its pieces to
 * an ElementContentHandler. The root's name and attributes come from the getters, while
 * provideContent reports only what lies below the root. Text children are reported as plain text,
 * and element children as a start, then their own content, then an end, in document order.
 * Children that are neither text nor element nodes are skipped.
 */
package com.evtator.client.support.applet.structureeditor.impl;

import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.XMLUtil;
import com.evtator.client.support.applet.richtexteditor.Style;
import com.evtator.client.support.applet.structureeditor.ElementContentHandler;
import com.evtator.client.support.applet.structureeditor.ElementContentProvider;
import com.evtator.client.support.applet.structureeditor.PlainTextContent;
import com.evtator.client.support.applet.structureeditor.TextContent;

import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLElementContentProvider implements ElementContentProvider {

    private ElementTreeNode rootNode;

    public XMLElementContentProvider(InputSource inputSource)
      throws SAXException, ParserConfigurationException, IOException {
        // Parse and I/O failures surface as the declared exceptions, so no provider exists for
        // unreadable input.
        rootNode = ElementTreeNode.read(inputSource, false);
    }

    /**
     * Use an already parsed XML structure.
     */
    public XMLElementContentProvider(ElementTreeNode node) {
        rootNode = node;
    }

    @Override
    public String getRootElementName() {
        return rootNode.elementName;
    }

    @Override
    public Map<String, String> getRootAttributes() {
        return rootNode.getAttributes();
    }

    @Override
    public void provideContent(ElementContentHandler contentHandler) {
        provideContent(rootNode, contentHandler);
    }

    /**
     * The walk is depth-first: every start is matched by an end before the next sibling, which
     * keeps stack-based handlers such as the XML exporter balanced.
     */
    private void provideContent(ElementTreeNode node, ElementContentHandler contentHandler) {
        for (ElementTreeNode child : node.children) {
            if (child.isTextNode()) {
                contentHandler.handleText(new PlainTextContent(child.text));
            }
            else if (child.isElementNode()) {
                // Both open flags are passed as false for every element.
                contentHandler.handleElementStart(child.elementName, child.getAttributes(), false);
                provideContent(child, contentHandler);
                contentHandler.handleElementEnd(false);
            }
        }
    }

    @Override
    public String toString() {
        // Renders the content below the root with XMLUtil start tags but writes every end as
        // '</>', so neither the root nor end-tag names appear.
        final StringBuilder sb = new StringBuilder();
        provideContent(new ElementContentHandler() {

            @Override
            public void handleElementEnd(boolean openAtRight) {
                sb.append("</>");
            }

            @Override
            public void handleElementStart(String elementName, Map<String, String> attributes, boolean openAtLeft) {
                sb.append(XMLUtil.createXMLStartTag(elementName, attributes, false));
            }

            @Override
            public void handleElementStart(String elementName, Map<String, String> attributes, boolean openAtLeft,
                                           Style paragraphStyle, Style characterStyle) {
                sb.append(XMLUtil.createXMLStartTag(elementName, attributes, false));
            }

            @Override
            public void handleText(TextContent text) {
                sb.append(text.getPlainText());
            }
        });
        
        return sb.toString();
    }

}
