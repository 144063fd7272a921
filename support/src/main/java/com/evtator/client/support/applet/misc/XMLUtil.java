/*
 * Static helpers for XML handling: a shared SAX parser factory with external entities turned off,
 * resolution of a system identifier against a base identifier, and a converter that writes an
 * element tree back out as HTML text. The converter walks the tree recursively with a shared
 * counter so it can cut off visible text at a maximum length. It relies on the attribute escaping
 * and text escaping helpers defined at the end of the class.
 */
package com.evtator.client.support.applet.misc;

import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.MiscUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Utility for XML processing.
 */
public class XMLUtil
{
    private final static Logger logger = MiscUtil.getLogger();

    /**
     * Created on the first call to getSAXParserFactory and reused by every later call.
     */
    private static SAXParserFactory saxParserFactory;

    /**
     * Returns the initialized SAX parser factory instance.
     */
    public static SAXParserFactory getSAXParserFactory() throws ParserConfigurationException, SAXNotRecognizedException,
        SAXNotSupportedException
    {
        // Lazy creation with a plain null check; the features are set only when the factory is
        // first created.
        if (saxParserFactory == null)
        {
            saxParserFactory = SAXParserFactory.newInstance();
            // Stops the parser from loading external general and parameter entities, so documents
            // produced by this factory never pull in content from outside.
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        return saxParserFactory;
    }

    /**
     * Resolves a system identifier against the base system identifier and logs the result.
     */
    public String resolveEntity(String baseSystemId, String systemId)
    {
        // A systemId that parses as a URL whose path starts with "/" is returned unchanged.
        // Anything else, including a string that is not a URL, is treated as relative to the base.
        try
        {
            URL url = new URL(systemId);
            if (url.getPath().startsWith("/"))
            {
                logger.info("StructureEditorBuilder: resolve(" + baseSystemId + ", " + systemId + ") -> " + systemId);
                return systemId;
            }
        }
        catch (Exception e)
        {
            // not an absolute URL, resolve relative to the base below
        }
        int index = baseSystemId.lastIndexOf('/');
        if (index >= 0)
        {
            String front = baseSystemId.substring(0, index + 1);
            String result = front + systemId;
            logger.info("StructureEditorBuilder: resolve(" + baseSystemId + ", " + systemId + ") -> " + result);
            return result;
        }
        // A base that contains no '/' cannot be used as a prefix, so null is returned.
        logger.info("StructureEditorBuilder: resolve(" + baseSystemId + ", " + systemId + ") -> null");
        return null;
    }

    /**
     * Translate XHTML to HTML. Also catches exceptions.
     *
     * @param xhtml xhtml source
     * @param maxLength maximum length of text extracted. Longer text will be truncated and "..." will be appended.
     * @return equivalent HTML string or the input xhtml if the conversion failed
     */
    public static String xhtmlToHtmlNoEx(String xhtml, int maxLength)
    {
        // Any exception from parsing or conversion is logged and the unconverted input is
        // returned, so callers always get a string back.
        try
        {
            return xhtmlToHtml(xhtml, maxLength);
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "Error converting xhtml to html", e);
            logger.log(Level.FINE, "Converted xhtml:\n" + xhtml);
            return xhtml;
        }
    }

    /**
     * Translate XHTML to HTML.
     *
     * @param xhtml xhtml source
     * @param maxLength maximum length of text extracted. Longer text will be truncated and "..." will be appended.
     * @return equivalent HTML string
     */
    public static String xhtmlToHtml(String xhtml, int maxLength)
    {
        // Any negative maxLength means no limit.
        if (maxLength < 0)
        {
            maxLength = Integer.MAX_VALUE;
        }
        ElementTreeNode node = AppletUtil.buildElementTreeNode(xhtml);
        return xhtmlToHtml(node, maxLength);
    }

    /**
     * @see #xhtmlToHtml(String, int)
     */
    public static String xhtmlToHtml(ElementTreeNode node, int maxLength)
    {
        if (maxLength < 0)
        {
            maxLength = Integer.MAX_VALUE;
        }
        // One state object is shared by the whole recursion, so the length limit applies to the
        // combined text of the entire tree, not to each element separately.
        StringWriter writer = new StringWriter();
        HTMLExportState state = new HTMLExportState();
        processXhtmlNode(node, writer, true, maxLength, state);
        return writer.toString();
    }

    /**
     * @param state mutable state object
     */
    private static void processXhtmlNode(ElementTreeNode node, StringWriter writer, boolean createEndTag,
        int maxLength, HTMLExportState state)
    {
        // Writes the element's start tag, then handles its children in order, then writes the end
        // tag if one was requested. Tags are still written after the text limit has been reached;
        // only text and br are cut.
        if (node == null)
        {
            return;
        }
        writer.append(createStartTag(node));
        for (ElementTreeNode child : node.children)
        {
            if (child.isElementNode())
            {
                // br is written as an unclosed HTML tag and only while the text limit has not yet
                // been reached; any attributes or children it has are dropped.
                if ("br".equals(child.elementName))
                {
                    if (state.currentTextLength < maxLength)
                    {
                        writer.append("<br>");
                    }
                }
                else if ("p".equals(child.elementName))
                {
                    // keep the <p> start tag, but omit its end tag
                    processXhtmlNode(child, writer, false, maxLength, state);
                }
                else
                {
                    processXhtmlNode(child, writer, true, maxLength, state); // recurse if element node
                }
            }
            else
            {
                if (child.isTextNode() && state.currentTextLength < maxLength)
                {
                    String text = child.text;
                    // Whitespace-only text is never truncated. For example, with maxLength 10, a
                    // count already at 6 and the text "hello world" (11 characters): 6+11 > 10, so
                    // the text becomes "hell..." and the count rises by 7 to 13, which blocks all
                    // later text.
                    if (text.trim().length() > 0 && state.currentTextLength + text.length() > maxLength)
                    {
                        text = text.substring(0, Math.max(maxLength - state.currentTextLength, 0)) + "...";
                    }
                    try
                    {
                        writeXMLText(writer, text);
                    }
                    catch (IOException e)
                    {
                        throw new RuntimeException(e); // must not happen for StringWriter
                    }
                    // The added "..." is counted as well, so the count can end up above maxLength.
                    state.currentTextLength += text.length();
                }
            }
        }
        if (createEndTag)
        {
            writer.append("</" + node.elementName + ">");
        }
    }

    /**
     * Mutable counter passed through the recursion in processXhtmlNode.
     */
    private static class HTMLExportState
    {
        /**
         * Current length of exported text.
         */
        public int currentTextLength = 0;
    }

    private static String createStartTag(ElementTreeNode node)
    {
        return createXMLStartTag(node.elementName, node.getAttributes(), false);
    }

    /**
     * Writes the attributes in the map's iteration order, each value escaped and wrapped in double
     * quotes. isEmpty chooses a self-closing "/>" instead of ">". A null map gives a tag with no
     * attributes.
     */
    public static String createXMLStartTag(String elementName, Map<String,String> attributes, boolean isEmpty)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<" + elementName);
        if (attributes != null)
        {
            for (Iterator<Map.Entry<String,String>> iterator = attributes.entrySet().iterator(); iterator.hasNext();)
            {
                Map.Entry<String,String> entry = iterator.next();
                sb.append(" " + entry.getKey() + "=\"");
                String value = entry.getValue();
                // A null attribute value is logged and written as an empty string, so the tag
                // stays well formed.
                if (value == null)
                {
                    logger.warning("Detected null attribute value for attribute '" + entry.getKey() + "'");
                    value = "";
                }
                sb.append(escapeXMLAttrValue(value));
                sb.append("\"");
            }
        }
        if (!isEmpty)
        {
            sb.append(">");
        }
        else
        {
            sb.append("/>");
        }
        return sb.toString();
    }

    /**
     * Escapes the five markup characters. Tab, CR and LF become decimal character references, for
     * example '\n' becomes "&#10;", so they survive attribute-value normalisation. All other
     * characters below a space are dropped.
     */
    public static String escapeXMLAttrValue(String text)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0, n = text.length(); i < n; i++)
        {
            char c = text.charAt(i);
            if (c == '&')
            {
                sb.append("&amp;");
            }
            else if (c == '<')
            {
                sb.append("&lt;");
            }
            else if (c == '>')
            {
                sb.append("&gt;");
            }
            else if (c == '\'')
            {
                sb.append("&apos;");
            }
            else if (c == '"')
            {
                sb.append("&quot;");
            }
            else if (c < ' ')
            {
                // control character (XML 1.0)
                if (c == '\r' || c == '\n' || c == '\t')
                {
                    sb.append("&#" + Integer.toString(c) + ";");
                }
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Escapes text content. Quotes are left as they are, because they are not special outside
     * attributes. Tab, CR and LF are written unchanged.
     */
    public static void writeXMLText(Writer writer, String text) throws IOException
    {
        for (int i = 0, n = text.length(); i < n; i++)
        {
            char c = text.charAt(i);
            if (c == '&')
            {
                writer.write("&amp;");
            }
            else if (c == '<')
            {
                writer.write("&lt;");
            }
            else if (c == '>')
            {
                writer.write("&gt;");
            }
            else if (c < ' ')
            {
                // control character (XML 1.0)
                if (c == '\r' || c == '\n' || c == '\t')
                {
                    writer.write(c);
                }
                else
                {
                    // Other control characters are written as hex references, for example 0x01
                    // becomes "&#x1;".
                    writer.write("&#x" + Integer.toString(c, 16) + ";");
                }
            }
            else if (c >= 0x2000)
            {
                // For example, U+2014 is written as "&#x2014;".
                writer.write("&#x" + Integer.toString(c, 16) + ";"); // escape characters above 0x1FFF
            }
            else
            {
                writer.write(c);
            }
        }
    }

}
