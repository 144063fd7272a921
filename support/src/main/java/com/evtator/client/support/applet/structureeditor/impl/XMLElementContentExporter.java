/*
 * Writes element content as an XML document to a Writer by acting as the handler that an
 * ElementContentProvider drives. export builds the exporter, which writes the XML declaration and
 * the root start tag with escaped attributes at once. The provider then calls the handle methods,
 * and finish writes the root end tag and closes the writer. Each start tag pushes its name on a
 * stack so that each end writes the matching tag, which relies on starts and ends arriving
 * properly nested. I/O failures are rethrown as the unchecked XMLElementContentExportException,
 * with the IOException as cause.
 */
package com.evtator.client.support.applet.structureeditor.impl;

import com.evtator.client.support.applet.misc.XMLUtil;
import com.evtator.client.support.applet.richtexteditor.Style;
import com.evtator.client.support.applet.structureeditor.ElementContentHandler;
import com.evtator.client.support.applet.structureeditor.ElementContentProvider;
import com.evtator.client.support.applet.structureeditor.TextContent;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

public class XMLElementContentExporter implements ElementContentHandler {

    private Writer writer;
    private String rootTagName;
    /**
     * Names of the open elements below the root; every end call pops one.
     */
    private Stack<String>elementNameStack = new Stack<String>(); // keeps track of the element names

    private XMLElementContentExporter(Writer writer, String rootTagName, Map<String, String> rootAttributes) throws XMLElementContentExportException {
        this.writer = writer;
        this.rootTagName = rootTagName;

        try {
            // The declaration states UTF-8, but the bytes that result depend on the encoding of
            // the caller's Writer.
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            writer.write("<" + rootTagName);
            if (rootAttributes != null) {
                for (Iterator<Map.Entry<String, String>> iterator = rootAttributes.entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry<String, String> entry = iterator.next();
                    writer.write(" " + entry.getKey() + "=\"");
                    writeAttrValue(entry.getValue());
                    writer.write("\"");
                }
            }
            writer.write(">");
        }
        catch (IOException e) {
            throw new XMLElementContentExportException(e);
        }
    }

    /**
     * Exports <code>content</code> as XML to <code>writer</code>
     * and <em>closes</em> <code>writer</code>.
     */
     public static void export(ElementContentProvider content, Writer writer) throws XMLElementContentExportException {
        XMLElementContentExporter exporter = new XMLElementContentExporter(writer, content.getRootElementName(), content.getRootAttributes());
        content.provideContent(exporter);
        exporter.finish();
    }

    @Override
    public void handleElementEnd(boolean openAtRight) throws XMLElementContentExportException {
        try {
            // Pops the latest start so that end tags match; an end with no open element makes
            // Stack.pop throw EmptyStackException.
            writer.write("</" + elementNameStack.pop() + ">");
        }
        catch (IOException e) {
            throw new XMLElementContentExportException(e);
        }
    }

    @Override
    public void handleElementStart( String elementName, Map<String, String> attributes
                                  , boolean openAtLeft) throws XMLElementContentExportException {
        String startTag = XMLUtil.createXMLStartTag(elementName, attributes, false);
        try {
            writer.write(startTag);
        }
        catch (IOException e) {
            throw new XMLElementContentExportException(e);
        }
        // Pushed only after the tag was written, so a failed write leaves the stack unchanged.
        elementNameStack.push(elementName);
    }

    @Override
    public void handleElementStart( String elementName, Map<String, String> attributes
                                  , boolean openAtLeft
                                  , Style paragraphStyle, Style characterStyle)
      throws XMLElementContentExportException {
        // paragraph and character styles are ignored
        handleElementStart(elementName, attributes, openAtLeft);
    }

    @Override
    public void handleText(TextContent text) throws XMLElementContentExportException {
        try {
            // Only the plain text of the content is written, through XMLUtil.writeXMLText.
            XMLUtil.writeXMLText(writer, text.getPlainText());
        }
        catch (IOException e) {
            throw new XMLElementContentExportException(e);
        }
    }

    public void finish() throws XMLElementContentExportException {
        try {
            // Must be the last call: it closes the root opened in the constructor and then the
            // writer, so no output may follow.
            writer.write("</" + rootTagName + " >");
            writer.close();
        }
        catch (IOException e) {
            throw new XMLElementContentExportException(e);
        }
    }

    /**
     * Throws the unchecked export exception itself, so callers need no IOException handling of
     * their own.
     */
    private void writeAttrValue(String text) {
        try {
            writer.write(XMLUtil.escapeXMLAttrValue(text));
        }
        catch (IOException e) {
            throw new XMLElementContentExportException(e);
        }
    }

    public static class XMLElementContentExportException extends RuntimeException {
        public XMLElementContentExportException(IOException e) {
            super(e);
        }

        @Override
        public IOException getCause() {
            // The only constructor takes an IOException, so this cast always holds.
            return (IOException)super.getCause();
        }
    }

}
