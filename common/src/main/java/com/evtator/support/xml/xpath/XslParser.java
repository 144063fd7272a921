/*
 * Builds an expression tree for an XSL stylesheet from an XML node tree. parse and parseLazy set
 * the shared errors field and call stylesheet. That method either walks the top-level declarations
 * or wraps the whole root as one template. instruction turns each element into an expression node,
 * recursing through body for child nodes; attribute values are parsed by xpath, using namespace
 * prefixes gathered from ancestors, or by avt. The errors field decides what fail does, so an
 * instance should run one parse at a time.
 */
package com.evtator.support.xml.xpath;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.Node;
import com.evtator.support.xml.xpath.XslExprImpl.Avt;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Parses XSL stylesheets (XSLT 2.0 instructions as far as implemented) given as XML into
 * {@link XslExprImpl.XslStylesheet}. A root element that is not xsl:stylesheet is a simplified
 * stylesheet: the template of the document node. Instructions of other namespaces can be
 * registered with {@link #putStaticXslExpr(XslHelper.XslInstructionKey, Class)}.
 */
public class XslParser {

    /**
     * isXsl compares a node's namespace URI with this constant.
     */
    public static final String XSL_NS = "http://www.w3.org/1999/XSL/Transform";

    /**
     * Static and concurrent, so a registration from any thread applies to every parser. It is
     * keyed by namespace URI and local name.
     */
    private static final Map<XslHelper.XslInstructionKey, Class<? extends XslExpr>> INSTRUCTIONS = new ConcurrentHashMap<>();

    /**
     * Null makes fail rethrow; a list makes fail record the error and go on.
     */
    private List<XPathException> errors;

    /** The class (with a constructor (AXml node, XPathExpr parentExpr)) handling an instruction. */
    public static void putStaticXslExpr(XslHelper.XslInstructionKey key, Class<? extends XslExpr> cls) {
        // A second registration under the same key replaces the first.
        INSTRUCTIONS.put(key, cls);
    }

    /** @throws XPathException at the first error */
    public XslExprImpl.XslStylesheet parse(AXml xsl) {
        // Clearing this makes the first error abort the parse, even on an instance that earlier
        // ran parseLazy.
        errors = null;
        return stylesheet(xsl);
    }

    /** Parses what can be parsed; the errors are in {@link XslExprImpl.XslStylesheet#getParseErrors()}. */
    public XslExprImpl.XslStylesheet parseLazy(AXml xsl) {
        // A fresh list on every call, so errors of an earlier run are not reported again.
        errors = new ArrayList<>();
        XslExprImpl.XslStylesheet s = stylesheet(xsl);
        // An empty list is stored as null, so callers only need a null test.
        s.parseErrors = errors.isEmpty() ? null : errors;
        return s;
    }

    private XslExprImpl.XslStylesheet stylesheet(AXml xsl) {
        // A document node is replaced by its first child element; any other node serves as the
        // root itself.
        AXml root = xsl.getNodeType() == Node.DOCUMENT_NODE ? xsl.getFirstChildElement() : xsl;
        XslExprImpl.XslStylesheet s = new XslExprImpl.XslStylesheet(root);
        String local = AXml.getLocalName(root.getNodeName());
        // Only an XSL stylesheet or transform root holds declarations. Any other root, such as a
        // literal html element, becomes a single template.
        if (isXsl(root) && (local.equals("stylesheet") || local.equals("transform"))) {
            // Each node is handled in its own try, so in lazy mode one bad declaration leaves the
            // others parsed.
            for (AXml c : root.findAll()) {
                try {
                    topLevel(s, c);
                } catch (XPathException e) {
                    fail(e);
                }
            }
        } else {
            // Simplified stylesheet: the pattern is the document root, at the same priority -0.5
            // that priority() gives the root. The root element is the template's only instruction,
            // so it is output with its attributes.
            XslExprImpl.XslTemplate t = new XslExprImpl.XslTemplate(root, s);
            t.pattern = new XPathExpr.XPathExprRoot(t);
            t.priority = -0.5;
            t.addArgument(instruction(root, t));
            s.templates.add(t);
        }
        return s;
    }

    /**
     * Strict mode throws; lazy mode records the error and returns, letting the caller's loop
     * continue.
     */
    private void fail(XPathException e) {
        if (errors == null) {
            throw e;
        }
        errors.add(e);
    }

    private void topLevel(XslExprImpl.XslStylesheet s, AXml c) {
        // Top-level elements outside the XSL namespace are skipped without error.
        if (!isXsl(c)) {
            return;
        }
        switch (AXml.getLocalName(c.getNodeName())) {
        case "template": {
            String match = c.getAttr("match");
            String name = c.getAttr("name");
            // A template with only a name can be reached only through call-template.
            if (match == null && name == null) {
                throw new XPathException(c, "template without match or name");
            }
            // The body is parsed once here. This object is registered under the name and, when the
            // match has a single alternative, also used for matching.
            XslExprImpl.XslTemplate t = template(s, c, null);
            if (name != null) {
                s.named.put(name, t);
            }
            if (match != null) {
                // A match such as "a | b/c" splits into alternatives. Each alternative gets its
                // own template, which shares t's arguments and has its own pattern and default
                // priority. Here b/c, being neither the root nor a node test, gets 0.5.
                List<XPathExpr> alts = new ArrayList<>();
                split(xpath(c, match, t), alts);
                for (XPathExpr p : alts) {
                    XslExprImpl.XslTemplate ta = alts.size() == 1 ? t : template(s, c, t);
                    ta.pattern = p;
                    ta.mode = c.getAttr("mode");
                    ta.lastName = lastName(p);
                    // An explicit priority attribute wins. Text that is not a number throws
                    // NumberFormatException from both parse and parseLazy, since fail only handles
                    // XPathException.
                    ta.priority = c.getAttr("priority") != null ? Double.parseDouble(c.getAttr("priority")) : priority(p);
                    s.templates.add(ta);
                }
            }
            break;
        }
        case "variable":
        case "param":
            // Top-level variables and params become arguments of the stylesheet, in document
            // order.
            s.addArgument(instruction(c, s));
            break;
        case "output":
            // Defaults: method xml, indentation only for "yes", XML declaration omitted unless
            // "no", encoding UTF-8.
            s.serializer.method = c.getAttr("method", "xml");
            s.serializer.indent = "yes".equals(c.getAttr("indent"));
            s.serializer.omitXmlDeclaration = !"no".equals(c.getAttr("omit-xml-declaration"));
            s.serializer.encoding = c.getAttr("encoding", "UTF-8");
            break;
        case "include":
        case "import":
            // In lazy mode this only adds an error, and the other declarations are still parsed.
            throw new XPathException(c, "not supported");
        // Other XSL declarations are accepted and ignored.
        default:
            // declarations without effect here (strip-space, key, ...)
        }
    }

    private XslExprImpl.XslTemplate template(XslExprImpl.XslStylesheet s, AXml c, XslExprImpl.XslTemplate same) {
        XslExprImpl.XslTemplate t = new XslExprImpl.XslTemplate(c, s);
        if (same != null) {
            // The argument list is shared rather than parsed again, so all alternatives of one
            // match run the same body.
            t.args = same.args;
        } else {
            body(c, t);
        }
        return t;
    }

    private static void split(XPathExpr p, List<XPathExpr> out) {
        // Only the UNION token is split; other expressions of this class stay whole. Recursion
        // flattens "a|b|c" into three entries, left to right.
        if (p instanceof XPathExpr.XPathExprUnion && ((XPathExpr.XPathExprUnion) p).token == XPathLexer.Token.UNION) {
            split(p.getArg1(), out);
            split(p.getArg2(), out);
        } else {
            out.add(p);
        }
    }

    private static XPathExpr.XPathExprNodeTest lastStep(XPathExpr p) {
        // For a path only the final step counts. Predicates are then peeled off, so item[1] yields
        // the test item.
        if (p instanceof XPathExpr.XPathExprPath) {
            p = p.args.get(p.args.size() - 1);
        }
        while (p instanceof XPathExpr.XPathExprPredicate) {
            p = p.getArg1();
        }
        return p instanceof XPathExpr.XPathExprNodeTest ? (XPathExpr.XPathExprNodeTest) p : null;
    }

    private static String lastName(XPathExpr p) {
        XPathExpr.XPathExprNodeTest t = lastStep(p);
        // Kind tests and any name containing "*", such as * or x:*, give null.
        if (t == null || t.kindTest != null || t.test.value.contains("*")) {
            return null;
        }
        return t.test.value;
    }

    private static double priority(XPathExpr p) {
        // Root -0.5. Anything that is not a bare node test, such as a path or a predicate, gets
        // 0.5.
        if (p instanceof XPathExpr.XPathExprRoot) {
            return -0.5;
        }
        if (!(p instanceof XPathExpr.XPathExprNodeTest)) {
            return 0.5;
        }
        XPathExpr.XPathExprNodeTest t = (XPathExpr.XPathExprNodeTest) p;
        // A kind test that also has a name test gets 0. A kind test alone or "*" gets -0.5.
        if (t.kindTest != null || t.test.value.equals("*")) {
            return t.kindTest != null && t.test != null ? 0 : -0.5;
        }
        // Reached only without a kind test: ns:* or *:local gets -0.25, a plain name gets 0.
        return t.test.value.endsWith(":*") || t.test.value.startsWith("*:") ? -0.25 : 0;
    }

    // ------------------------------------------------------------------ instructions

    private static boolean isXsl(AXml x) {
        String uri = x.getNamespaceURI();
        // Without a namespace URI, only the literal prefix xsl: counts, so another prefix is
        // recognised only when the node reports its URI.
        return uri != null ? XSL_NS.equals(uri) : x.getNodeName().startsWith("xsl:");
    }

    /** The children of the element as instructions of the sequence. */
    private void body(AXml x, XPathExpr seq) {
        // Walks every child node; elements and text matter, comments and processing instructions
        // are dropped.
        for (AXml c = x.getFirstChild(); c != null; c = c.getNextSibling()) {
            try {
                XPathExpr e = null;
                if (c.getNodeType() == Node.ELEMENT_NODE) {
                    e = instruction(c, seq);
                } else if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE) {
                    // Whitespace-only text is dropped. Other text is kept untrimmed, so " a "
                    // keeps its spaces.
                    if (!c.getTextValue().trim().isEmpty()) {
                        e = new XslExprImpl.XslText(c, seq, c.getTextValue());
                    }
                }
                if (e != null) {
                    seq.addArgument(e);
                }
            } catch (XPathException e) {
                fail(e);
            }
        }
    }

    private XPathExpr instruction(AXml c, XPathExpr parent) {
        if (!isXsl(c)) {
            String n = c.getNodeName();
            int i = n.indexOf(':');
            // An unprefixed element never consults the registry, even if it has a default
            // namespace.
            String uri = i < 0 ? null : c.getNamespaceURI();
            Class<? extends XslExpr> cls = uri == null ? null : INSTRUCTIONS.get(new XslHelper.XslInstructionKey(uri, n.substring(i + 1)));
            if (cls != null) {
                XslExpr e = custom(cls, c, parent);
                // Nodes from findAll go straight to instruction, without body's text handling or
                // per-child error catching.
                for (AXml k : c.findAll()) {
                    e.addArgument(instruction(k, e));
                }
                return e;
            }
            XslExprImpl.XslLiteralElement e = new XslExprImpl.XslLiteralElement(c, parent);
            for (String a : c.getAttrNames()) {
                // xmlns declarations and xsl:-prefixed attributes are not copied. Every other
                // value is parsed as an attribute value template.
                if (!a.startsWith("xmlns") && !a.startsWith("xsl:")) {
                    e.attrNames.add(a);
                    e.attrValues.add(avt(c, c.getAttr(a), e));
                }
            }
            body(c, e);
            return e;
        }
        String local = AXml.getLocalName(c.getNodeName());
        switch (local) {
        case "text":
            return new XslExprImpl.XslText(c, parent, c.getTextValue());
        case "value-of":
        case "message":
        case "comment":
        case "processing-instruction": {
            // Four instructions share one class, told apart by the kind constant.
            XslExprImpl.XslValueOf e = new XslExprImpl.XslValueOf(c, local.equals("value-of") ? XslExprImpl.VALUE_OF
                    : local.equals("message") ? XslExprImpl.MESSAGE : local.equals("comment") ? XslExprImpl.COMMENT : XslExprImpl.PI, parent);
            // Only processing-instruction needs a name, and it may be computed, as in name="{$n}".
            e.name = local.equals("processing-instruction") ? avt(c, required(c, "name"), e) : null;
            e.select = optXPath(c, "select", e);
            e.separator = c.getAttr("separator") != null ? avt(c, c.getAttr("separator"), e) : null;
            e.terminate = "yes".equals(c.getAttr("terminate"));
            body(c, e);
            return e;
        }
        case "for-each": {
            XslExprImpl.XslForEach e = new XslExprImpl.XslForEach(c, parent);
            // select is required. xsl:sort children reach the body as ordinary instructions.
            e.select = xpath(c, required(c, "select"), e);
            body(c, e);
            return e;
        }
        case "sort": {
            XslExprImpl.XslSort e = new XslExprImpl.XslSort(c, parent);
            e.select = optXPath(c, "select", e);
            e.order = c.getAttr("order") != null ? avt(c, c.getAttr("order"), e) : null;
            e.dataType = c.getAttr("data-type") != null ? avt(c, c.getAttr("data-type"), e) : null;
            return e;
        }
        case "if":
        case "when":
        case "otherwise": {
            XslExprImpl.XslIf e = new XslExprImpl.XslIf(c, parent);
            // xsl:otherwise has a null test. when and if need one.
            e.test = local.equals("otherwise") ? null : xpath(c, required(c, "test"), e);
            body(c, e);
            return e;
        }
        case "choose": {
            XslExprImpl.XslChoose e = new XslExprImpl.XslChoose(c, parent);
            for (AXml w : c.findAll()) {
                String wl = AXml.getLocalName(w.getNodeName());
                // Any other child throws. In lazy mode the whole choose is then lost, because the
                // parent's body catches the error.
                if (!isXsl(w) || !(wl.equals("when") || wl.equals("otherwise"))) {
                    throw new XPathException(w, "xsl:when or xsl:otherwise expected");
                }
                e.addArgument(instruction(w, e));
            }
            return e;
        }
        case "apply-templates": {
            XslExprImpl.XslApplyTemplates e = new XslExprImpl.XslApplyTemplates(c, parent);
            e.select = optXPath(c, "select", e);
            e.mode = c.getAttr("mode");
            body(c, e);
            return e;
        }
        case "call-template": {
            XslExprImpl.XslCallTemplate e = new XslExprImpl.XslCallTemplate(c, parent);
            // The template name is kept as plain text, not as a template.
            e.name = required(c, "name");
            body(c, e);
            return e;
        }
        case "copy-of":
        case "sequence": {
            // xsl:sequence is handled exactly like copy-of.
            XslExprImpl.XslCopyOf e = new XslExprImpl.XslCopyOf(c, parent);
            e.select = xpath(c, required(c, "select"), e);
            return e;
        }
        case "copy": {
            XslExprImpl.XslCopy e = new XslExprImpl.XslCopy(c, parent);
            body(c, e);
            return e;
        }
        case "element":
        case "attribute": {
            XslExprImpl.XslElement e = new XslExprImpl.XslElement(c, local.equals("element") ? XslExprImpl.ELEMENT : XslExprImpl.ATTRIBUTE, parent);
            // The name is an attribute value template, so name="{$p}-x" builds it at run time.
            e.name = avt(c, required(c, "name"), e);
            e.select = optXPath(c, "select", e);
            body(c, e);
            return e;
        }
        case "variable":
        case "param": {
            XslExprImpl.XslVariable e = new XslExprImpl.XslVariable(c, parent);
            e.name = required(c, "name");
            e.param = local.equals("param");
            e.select = optXPath(c, "select", e);
            body(c, e);
            return e;
        }
        case "with-param": {
            XslExprImpl.XslWithParam e = new XslExprImpl.XslWithParam(c, parent);
            e.name = required(c, "name");
            e.select = optXPath(c, "select", e);
            body(c, e);
            return e;
        }
        default:
            // An XSL element not listed above fails; in lazy mode it is recorded and skipped.
            throw new XPathException(c, "unsupported XSL instruction");
        }
    }

    private static XslExpr custom(Class<? extends XslExpr> cls, AXml c, XPathExpr parent) {
        try {
            // The registered class needs a public constructor taking (AXml, XPathExpr).
            return cls.getConstructor(AXml.class, XPathExpr.class).newInstance(c, parent);
        } catch (InvocationTargetException e) {
            // An XPathException thrown by the constructor passes out unchanged; any other cause is
            // wrapped.
            throw e.getCause() instanceof XPathException ? (XPathException) e.getCause() : new XPathException(e.getCause());
        } catch (ReflectiveOperationException e) {
            // Covers a missing constructor, an abstract class and access failures.
            throw new XPathException(e);
        }
    }

    private static String required(AXml c, String attr) {
        String v = c.getAttr(attr);
        if (v == null) {
            throw new XPathException(c, "attribute " + attr + " missing");
        }
        return v;
    }

    private static XPathExpr optXPath(AXml c, String attr, XPathExpr parent) {
        String v = c.getAttr(attr);
        return v == null ? null : xpath(c, v, parent);
    }

    private static Map<String, String> namespaces(AXml c) {
        Map<String, String> m = new HashMap<>();
        // Walks from the element up to the root. A prefix already found is not overwritten, so the
        // innermost declaration wins. A default xmlns is not included.
        for (AXml x = c; x != null; x = x.getParentNode()) {
            if (x.getNodeType() == Node.ELEMENT_NODE) {
                for (String a : x.getAttrNames()) {
                    if (a.startsWith("xmlns:") && !m.containsKey(a.substring(6))) {
                        m.put(a.substring(6), x.getAttr(a));
                    }
                }
            }
        }
        return m;
    }

    static XPathExpr xpath(AXml c, String xpath, XPathExpr parent) {
        try {
            // Each expression gets its own XPathParser with the collected prefixes and its parent
            // node.
            return new XPathParser(namespaces(c), parent).parse(xpath);
        } catch (XPathException e) {
            // Rethrown with the element attached, so the error points into the stylesheet. Only
            // the message is kept.
            throw new XPathException(c, e.getMessage());
        }
    }

    /** Parses "text {expr} text"; "{{" and "}}" stand for braces. */
    static Avt avt(AXml c, String s, XPathExpr parent) {
        Avt a = new Avt();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // A doubled brace is checked first and becomes a single literal, so "a{{b}}" yields
            // one text part "a{b}". A lone "}" falls through and stays as text.
            if ((ch == '{' || ch == '}') && i + 1 < s.length() && s.charAt(i + 1) == ch) {
                sb.append(ch);
                i++;
            } else if (ch == '{') {
                // The first "}" ends the expression, without brace balancing, so "x{@id}y" gives
                // parts "x", @id and "y".
                int j = s.indexOf('}', i);
                if (j < 0) {
                    throw new XPathException(c, "unclosed { in " + s);
                }
                // Pending text is flushed first, so the parts keep their source order.
                if (sb.length() > 0) {
                    a.parts.add(sb.toString());
                    sb.setLength(0);
                }
                a.parts.add(xpath(c, s.substring(i + 1, j), parent));
                i = j;
            } else {
                sb.append(ch);
            }
        }
        if (sb.length() > 0) {
            a.parts.add(sb.toString());
        }
        return a;
    }
}
