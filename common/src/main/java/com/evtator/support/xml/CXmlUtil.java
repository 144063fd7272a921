/*
 * Reads XML into AXml trees, compares trees, resolves localized texts, and writes trees back as
 * escaped XML. A parse overload wraps its input in an InputSource, and getXMLReader makes a
 * non-validating reader. CXmlSAXContentHandler must be registered both as content handler and as
 * lexical handler before parsing; it then builds elements, text, CDATA, comments, processing
 * instructions and the doctype under one document node. On output, exportXml picks HTML wrapping
 * or an XML declaration, then XmlOut walks the tree, sharing escape for text and attribute values,
 * with ExportOptions steering every step.
 */
package com.evtator.support.xml;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Parsing and writing of {@link AXml} trees.
 */
public final class CXmlUtil {

    /**
     * The class has only static methods and nested types, so it is never instantiated.
     */
    private CXmlUtil() {
    }

    /** Options for writing XML. */
    public static final class ExportOptions implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Indents children two spaces per level on new lines, except inside elements that hold
         * text or CDATA.
         */
        public boolean pretty;
        /** write characters outside ASCII as character references */
        public boolean escapeSpecialCharacters;
        /**
         * Attributes in name order instead of the element's own order.
         */
        public boolean sortAttributes;
        /** write empty elements as start and end tag */
        boolean classicCloseTag;
        /** write an XML declaration with this encoding */
        String encoding;
        /**
         * When set, exportXml uses no other option and writes a pretty copy escaped inside pre
         * tags.
         */
        boolean asHtml;
        /** without comments */
        boolean canonical;

        /** As HTML: escaped, indented, for display in an HTML view. */
        public ExportOptions setAsHtml(boolean asHtml) {
            this.asHtml = asHtml;
            return this;
        }

        /**
         * Each setter returns this for chaining, e.g. new
         * ExportOptions().setPretty(true).setSortAttributes(true).
         */
        public ExportOptions setPretty(boolean pretty) {
            this.pretty = pretty;
            return this;
        }

        public ExportOptions setSortAttributes(boolean sortAttributes) {
            this.sortAttributes = sortAttributes;
            return this;
        }

        public ExportOptions setEncodingXMLHeader(String encoding) {
            this.encoding = encoding;
            return this;
        }

        public ExportOptions setEscapeSpecialCharacters(boolean escapeSpecialCharacters) {
            this.escapeSpecialCharacters = escapeSpecialCharacters;
            return this;
        }
    }

    // ------------------------------------------------------------------ parsing

    /** Builds a tree from SAX events; {@link #getRoot()} gives the root element. */
    public static class CXmlSAXContentHandler extends DefaultHandler implements LexicalHandler {
        /**
         * Document node holding the doctype, top-level comments and PIs, and the root element; it
         * is never replaced, so getRoot finds the root afterwards.
         */
        private final AXml document = AXml.createDocument();
        /**
         * Node receiving new children: moves down on startElement and back up on endElement.
         */
        private AXml current = document;
        /**
         * Pending character data, null when none; SAX may split one text run into several
         * characters calls, so chunks are joined here and flushed before any other node is added.
         */
        private StringBuilder text;
        /**
         * True between startCDATA and endCDATA, when characters go to the CDATA node instead of
         * the buffer.
         */
        private boolean inCData;

        public AXml getRoot() {
            // Without a child element, the document node itself is returned, so the result is not
            // null.
            AXml root = document.getFirstChildElement();
            return root != null ? root : document;
        }

        private void flushText() {
            if (text != null) {
                String s = text.toString();
                text = null;
                // Whitespace-only runs and any text directly under the document are dropped; e.g.
                // a newline plus indent between tags adds nothing, while ' a ' is kept untrimmed.
                if (!s.trim().isEmpty() && current != document) {
                    current.appendChild(CXml.createTextNode(s));
                }
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            // Pending text precedes this element among the parent's children, so it is flushed
            // first.
            flushText();
            AXml e = new CXml(qName.isEmpty() ? localName : qName);
            for (int i = 0; i < atts.getLength(); i++) {
                String n = atts.getQName(i);
                e.appendAttribute(n.isEmpty() ? atts.getLocalName(i) : n, atts.getValue(i));
            }
            // Attached before descending, so its children are appended under it.
            current.appendChild(e);
            current = e;
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            // Flushing before moving up keeps trailing text in the closing element rather than its
            // parent.
            flushText();
            current = current.getParentNode();
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (inCData) {
                // The last child here is the CDATA node startCDATA appended; chunks are
                // concatenated, e.g. 'ab' then 'c' gives 'abc'.
                AXml last = current.kids().isEmpty() ? null : current.kids().get(current.kids().size() - 1);
                last.value = last.getTextValue() + new String(ch, start, length);
                return;
            }
            (text == null ? text = new StringBuilder() : text).append(ch, start, length);
        }

        @Override
        public void processingInstruction(String target, String data) {
            flushText();
            // The target becomes the node name and the data its value, written back by XmlOut as
            // <?target data?>.
            AXml pi = new CXml(Node.PROCESSING_INSTRUCTION_NODE, target);
            pi.value = data;
            current.appendChild(pi);
        }

        @Override
        public void startDTD(String name, String publicId, String systemId) {
            // Builds the doctype text after the name: with publicId, 'name PUBLIC "p"' plus ' "s"'
            // if systemId is given; with only systemId, 'name SYSTEM "s"'; with neither, just the
            // name.
            String ref = name + (publicId != null ? " PUBLIC \"" + publicId + "\"" + (systemId != null ? " \"" + systemId + "\"" : "")
                    : systemId != null ? " SYSTEM \"" + systemId + "\"" : "");
            // Appended to the document node, not current, since the doctype comes before the root
            // element.
            document.appendChild(AXml.createDocType(ref));
        }

        /**
         * These LexicalHandler callbacks keep nothing: DTD contents and entity boundaries do not
         * enter the tree.
         */
        @Override
        public void endDTD() {
        }

        @Override
        public void startEntity(String name) {
        }

        @Override
        public void endEntity(String name) {
        }

        @Override
        public void startCDATA() {
            // The CDATA node is created up front with an empty value, so the first characters call
            // has something to append to.
            flushText();
            AXml c = new CXml(Node.CDATA_SECTION_NODE, "#cdata-section");
            c.value = "";
            current.appendChild(c);
            inCData = true;
        }

        @Override
        public void endCDATA() {
            // Later characters go to the text buffer again.
            inCData = false;
        }

        @Override
        public void comment(char[] ch, int start, int length) {
            flushText();
            AXml c = new CXml(Node.COMMENT_NODE, "#comment");
            c.value = new String(ch, start, length);
            current.appendChild(c);
        }
    }

    /** A non validating SAX reader that loads no external DTD. */
    public static XMLReader getXMLReader() {
        try {
            SAXParserFactory f = SAXParserFactory.newInstance();
            // Namespace-unaware, so names keep their prefixes as written, e.g. dxml:new, which
            // attrNames matches by prefix.
            f.setNamespaceAware(false);
            f.setValidating(false);
            XMLReader r = f.newSAXParser().getXMLReader();
            // DefaultHandler ignores warnings and recoverable errors and throws on fatal ones, so
            // parsing fails only on text that is not well-formed.
            r.setErrorHandler(new DefaultHandler());
            try {
                // Turns off external entities and the external DTD so only the given input is
                // read; any unsupported feature throws and ends this block, and the reader is
                // returned as set up so far.
                r.setFeature("http://xml.org/sax/features/external-general-entities", false);
                r.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                r.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (SAXException ignore) {
                // parser without this feature
            }
            return r;
        } catch (ParserConfigurationException | SAXException e) {
            // Factory and parser setup failures surface as the unchecked CXmlException.
            throw new CXmlException(e);
        }
    }

    /**
     * Parses with the reader; returns the root element.
     * @throws SAXException when the text is not well-formed XML
     */
    public static CXml parse(XMLReader reader, InputSource in) throws SAXException, IOException {
        CXmlSAXContentHandler h = new CXmlSAXContentHandler();
        // The lexical-handler property delivers comments, CDATA bounds and the DTD start to the
        // same handler; without it CDATA text would arrive as plain characters and comments would
        // be lost.
        reader.setContentHandler(h);
        reader.setProperty("http://xml.org/sax/properties/lexical-handler", h);
        reader.parse(in);
        // startElement creates CXml nodes, so a found root element is a CXml.
        return (CXml) h.getRoot();
    }

    public static CXml parse(InputSource in) throws SAXException, IOException {
        // A new reader per call, so no reader is shared between parses.
        return parse(getXMLReader(), in);
    }

    public static CXml parse(String xml) throws SAXException, IOException {
        return parse(new InputSource(new StringReader(xml)));
    }

    public static CXml parse(InputStream in) throws SAXException, IOException {
        return parse(new InputSource(in));
    }

    public static CXml parse(byte[] xml) throws SAXException, IOException {
        // Bytes go through a stream, so the parser detects the encoding from the declaration or
        // byte order mark.
        return parse(new ByteArrayInputStream(xml));
    }

    public static CXml parse(File file) throws SAXException, IOException {
        // A system id URI lets the parser open the file itself and resolve relative references
        // against it.
        return parse(new InputSource(file.toURI().toString()));
    }

    public static CXml parse(URL url) throws SAXException, IOException {
        return parse(new InputSource(url.toString()));
    }

    /** A new, empty document node. */
    public static AXml newDocument() {
        return AXml.createDocument();
    }

    // ------------------------------------------------------------------ comparing

    /** Same names, attribute values, texts and children. */
    public static boolean isEqualXml(AXml a, AXml b) {
        return equal(a, b, false);
    }

    /** As {@link #isEqualXml(AXml, AXml)}, not counting the change tracking attributes. */
    public static boolean isEqualXmlIgnoringFlags(AXml a, AXml b) {
        return equal(a, b, true);
    }

    private static boolean equal(AXml a, AXml b, boolean ignoreFlags) {
        // Two nulls are equal; null and a node are not.
        if (a == null || b == null) {
            return a == b;
        }
        if (a.getNodeType() != b.getNodeType() || !a.getNodeName().equals(b.getNodeName())) {
            return false;
        }
        // Non-element nodes compare by text; String.valueOf makes two null values equal, as both
        // become 'null'.
        if (a.getNodeType() != Node.ELEMENT_NODE && a.getNodeType() != Node.DOCUMENT_NODE) {
            return String.valueOf(a.getTextValue()).equals(String.valueOf(b.getTextValue()));
        }
        // Sorted name lists make attribute order irrelevant: <a x="1" y="2"/> equals <a y="2"
        // x="1"/>.
        if (!attrNames(a, ignoreFlags).equals(attrNames(b, ignoreFlags))) {
            return false;
        }
        // Names already match, so each name here exists on both elements.
        for (String n : attrNames(a, ignoreFlags)) {
            if (!a.getAttr(n).equals(b.getAttr(n))) {
                return false;
            }
        }
        List<AXml> ka = a.kids();
        List<AXml> kb = b.kids();
        // Children must match in count and order: <a><b/><c/></a> differs from <a><c/><b/></a>.
        if (ka.size() != kb.size()) {
            return false;
        }
        for (int i = 0; i < ka.size(); i++) {
            if (!equal(ka.get(i), kb.get(i), ignoreFlags)) {
                return false;
            }
        }
        return true;
    }

    private static List<String> attrNames(AXml x, boolean ignoreFlags) {
        List<String> l = new ArrayList<>();
        for (String n : x.getAttrNames()) {
            // With ignoreFlags, names starting 'dxml:' are left out, so change tracking attributes
            // don't affect the result.
            if (!ignoreFlags || !n.startsWith(DXml.NS_PREFIX + ":")) {
                l.add(n);
            }
        }
        java.util.Collections.sort(l);
        return l;
    }

    // ------------------------------------------------------------------ paths

    /** The element part of a path: "a.b@c" gives "a.b"; null (a widget's literal value) gives null. */
    public static String stripAttributeFromKey(String key) {
        if (key == null) {
            return null;
        }
        // Only the first '@' splits: 'a@b@c' gives 'a'; a key without '@' is returned whole.
        int i = key.indexOf('@');
        return i < 0 ? key : key.substring(0, i);
    }

    /**
     * The texts of a localization element for the locale: each child with a "key" attribute
     * gives one entry; its value is the text of its child whose "lang" attribute fits the locale
     * best (language_COUNTRY, then language), else its first child or own text.
     */
    public static Properties getLocalizationPropsFromXml(AXml localizationXml, Locale locale) {
        Properties props = new Properties();
        for (AXml entry : localizationXml.findAll()) {
            String key = entry.getAttr("key");
            if (key == null) {
                continue;
            }
            AXml best = null;
            // Starting at -1 lets the first child win even with score 0; later ones replace it
            // only with a strictly higher score, so among equal scores the first stays.
            int bestScore = -1;
            for (AXml t : entry.findAll()) {
                String lang = t.getAttr("lang", "");
                // Case-insensitive: for locale de_CH, children lang 'de', 'DE_ch' and none score
                // 1, 2 and 0, so 'DE_ch' is chosen.
                int score = lang.equalsIgnoreCase(locale.toString()) ? 2 : lang.equalsIgnoreCase(locale.getLanguage()) ? 1 : 0;
                if (score > bestScore) {
                    best = t;
                    bestScore = score;
                }
            }
            // With no child seen, best stays null and the entry's own text is used.
            props.setProperty(key, best != null ? best.getTextValue() : entry.getTextValue());
        }
        return props;
    }

    // ------------------------------------------------------------------ writing

    public static void exportXml(ExportOptions options, Writer out, AXml xml) throws IOException {
        // Null options means defaults: compact, attributes in element order, no declaration.
        ExportOptions o = options == null ? new ExportOptions() : options;
        if (o.asHtml) {
            // A fresh pretty-only options renders the tree, which is escaped as text so tags show
            // as &lt;...&gt;; the caller's encoding and other options are not used.
            ExportOptions p = new ExportOptions();
            p.pretty = true;
            out.write("<pre>");
            escape(out, toString(xml, p), false, null, false);
            out.write("</pre>");
            return;
        }
        if (o.encoding != null) {
            // The declaration only names the encoding; the caller's Writer turns characters into
            // bytes.
            out.write("<?xml version=\"1.0\" encoding=\"" + o.encoding + "\"?>\n");
        }
        // Each call uses a new XmlOut starting at level 0.
        new XmlOut(out, o).node(xml, 0);
    }

    /**
     * @param encoding written in an XML declaration, none when null
     * @param classicCloseTag empty elements as start and end tag
     */
    public static void exportXml(Writer out, AXml xml, String encoding, boolean classicCloseTag) throws IOException {
        // encoding and classicCloseTag are package fields set directly; other options stay
        // default.
        ExportOptions o = new ExportOptions();
        o.encoding = encoding;
        o.classicCloseTag = classicCloseTag;
        exportXml(o, out, xml);
    }

    /** As {@link #exportXml(Writer, AXml, String, boolean)}, indented. */
    public static void exportXmlPretty(Writer out, AXml xml, String encoding, boolean classicCloseTag) throws IOException {
        ExportOptions o = new ExportOptions();
        o.encoding = encoding;
        o.classicCloseTag = classicCloseTag;
        o.pretty = true;
        exportXml(o, out, xml);
    }

    /** Writes with the attributes sorted by name, without comments. */
    public static void exportXmlCanonical(Writer out, AXml xml, String encoding, boolean classicCloseTag) throws IOException {
        ExportOptions o = new ExportOptions();
        o.encoding = encoding;
        o.classicCloseTag = classicCloseTag;
        o.sortAttributes = true;
        // canonical only drops comments; with sortAttributes the output no longer depends on
        // attribute insertion order.
        o.canonical = true;
        exportXml(o, out, xml);
    }

    static String toString(AXml xml, ExportOptions o) {
        StringWriter sw = new StringWriter();
        try {
            // A checked IOException from writing is rethrown as CXmlException.
            exportXml(o, sw, xml);
        } catch (IOException e) {
            throw new CXmlException(e);
        }
        return sw.toString();
    }

    /** Writes ' qName="value"' with the value escaped; chars the encoder cannot write as references. */
    public static void writeEscapedAttr(Writer out, CharsetEncoder encoder, String qName, String value) throws IOException {
        // The leading space separates this attribute from the tag name or the previous attribute.
        out.write(' ');
        out.write(qName);
        out.write("=\"");
        escape(out, value, true, encoder, false);
        out.write('"');
    }

    /**
     * Markup characters always become entities. In attribute values quotes, newlines and tabs
     * become references so attribute-value normalization on reading keeps them; in text they stay
     * literal. A carriage return is always a reference, so it isn't folded into a newline when
     * read back.
     */
    static void escape(Writer out, String s, boolean attr, CharsetEncoder encoder, boolean ascii) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': out.write("&amp;"); break;
            case '<': out.write("&lt;"); break;
            case '>': out.write("&gt;"); break;
            case '"': out.write(attr ? "&quot;" : "\""); break;
            case '\n': out.write(attr ? "&#10;" : "\n"); break;
            case '\r': out.write("&#13;"); break;
            case '\t': out.write(attr ? "&#9;" : "\t"); break;
            default:
                // Other characters below 32, above 127 when ascii is set, or not encodable by a
                // given encoder become decimal references.
                if ((ascii && c > 127) || (encoder != null && !encoder.canEncode(c)) || (c < 32)) {
                    // A surrogate pair becomes one code point and i skips its second half, e.g.
                    // U+1F600 is written as &#128512; rather than two references.
                    int cp = Character.codePointAt(s, i);
                    if (Character.isSupplementaryCodePoint(cp)) {
                        i++;
                    }
                    out.write("&#" + cp + ";");
                } else {
                    out.write(c);
                }
            }
        }
    }

    /** The writer of a tree. */
    private static final class XmlOut {
        private final Writer out;
        private final ExportOptions o;

        XmlOut(Writer out, ExportOptions o) {
            this.out = out;
            this.o = o;
        }

        /**
         * No-op unless pretty; level 2 writes a newline and four spaces.
         */
        private void indent(int level) throws IOException {
            if (o.pretty) {
                out.write('\n');
                for (int i = 0; i < level; i++) {
                    out.write("  ");
                }
            }
        }

        void node(AXml x, int level) throws IOException {
            switch (x.getNodeType()) {
            // Document children are separated by newlines even when not pretty, and each starts at
            // level 0.
            case Node.DOCUMENT_NODE:
                boolean first = true;
                for (AXml c : x.kids()) {
                    if (!first) {
                        out.write('\n');
                    }
                    first = false;
                    node(c, 0);
                }
                break;
            case Node.ELEMENT_NODE:
                element(x, level);
                break;
            case Node.TEXT_NODE:
                // escapeSpecialCharacters acts as the ascii flag, so non-ASCII becomes references
                // only when requested.
                escape(out, x.getTextValue(), false, null, o.escapeSpecialCharacters);
                break;
            case Node.CDATA_SECTION_NODE:
                // CDATA content is written raw, not escaped.
                out.write("<![CDATA[" + x.getTextValue() + "]]>");
                break;
            case Node.COMMENT_NODE:
                if (!o.canonical) {
                    out.write("<!--" + x.getTextValue() + "-->");
                }
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                // A null or empty value gives <?target?> without a trailing space.
                out.write("<?" + x.getNodeName() + (x.value == null || x.getTextValue().isEmpty() ? "" : " " + x.getTextValue()) + "?>");
                break;
            case Node.DOCUMENT_TYPE_NODE:
                out.write("<!DOCTYPE " + x.getTextValue() + ">");
                break;
            // Other node types write nothing.
            default:
            }
        }

        private void element(AXml x, int level) throws IOException {
            out.write('<');
            out.write(x.getNodeName());
            String[] names = x.getAttrNames();
            if (o.sortAttributes) {
                // String order: 'B' sorts before 'a'.
                Arrays.sort(names);
            }
            for (String n : names) {
                Object v = x.getAttrObject(n);
                // An AttributeWriter value writes its own name and escaped value; other values go
                // through AXml.toStr and attribute escaping.
                if (v instanceof AttributeWriter) {
                    ((AttributeWriter) v).writeEscapedAttr(out, n);
                } else {
                    out.write(' ');
                    out.write(n);
                    out.write("=\"");
                    escape(out, AXml.toStr(v), true, null, o.escapeSpecialCharacters);
                    out.write('"');
                }
            }
            List<AXml> kids = x.kids();
            if (kids.isEmpty()) {
                // A childless element gives <a/>, or <a></a> with classicCloseTag.
                out.write(o.classicCloseTag ? "></" + x.getNodeName() + ">" : "/>");
                return;
            }
            out.write('>');
            // Any text or CDATA child makes the element mixed, and no indentation is added among
            // its children since it would change the text; e.g. <p>hi<b/></p> stays on one line
            // when pretty.
            boolean mixed = false;
            for (AXml c : kids) {
                mixed |= c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE;
            }
            for (AXml c : kids) {
                if (!mixed) {
                    indent(level + 1);
                }
                node(c, level + 1);
            }
            // The closing tag gets its own line at the element's level only after indented
            // children.
            if (!mixed) {
                indent(level);
            }
            out.write("</" + x.getNodeName() + ">");
        }
    }
}
