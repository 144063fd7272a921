/*
 * Implements XSL instructions as expression nodes evaluated against an XPathContext. Most
 * instructions append nodes or text to context.output and return null. Those with children run
 * them through XslSequence.body in a fresh variable scope, and those that build an element first
 * point a derived context's output at it. XslStylesheet evaluates its top-level children, then
 * matches templates to the context items by mode, priority and pattern, falling back to recursing
 * into children and writing text. Sort and with-param children are not run as instructions: sort()
 * and params() read them from their owner, and XslTemplate.call binds the parameters through
 * context.stylesheet, which the stylesheet sets.
 */
package com.evtator.support.xml.xpath;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.Node;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

import org.xml.sax.SAXException;

/**
 * The XSL instructions. Instructions write to the output node of the context
 * ({@link XPathContext#output}) and give null; a stylesheet gives its result document.
 */
public final class XslExprImpl {

    private XslExprImpl() {
    }

    /**
     * These codes are stored as each node's exprType; classes that serve several codes switch on
     * it.
     */
    static final int STYLESHEET = 100, TEMPLATE = 101, LITERAL = 103, TEXT = 104, VALUE_OF = 105,
            FOR_EACH = 106, IF = 107, CHOOSE = 108, APPLY = 109, CALL = 110, COPY_OF = 111, COPY = 112, ELEMENT = 113,
            ATTRIBUTE = 114, VARIABLE = 115, WITH_PARAM = 116, MESSAGE = 117, COMMENT = 118, PI = 119, SORT = 120;

    /** A value with {expr} parts, as in attribute value templates. */
    static final class Avt implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Literal strings and XPathExpr parts in source order. Each expression's result is joined
         * with single spaces, so 'a-' followed by an expression giving (1, 2) evaluates to 'a-1
         * 2'.
         */
        final List<Object> parts = new ArrayList<>();

        String eval(XPathContext c) {
            StringBuilder sb = new StringBuilder();
            for (Object p : parts) {
                if (p instanceof String) {
                    sb.append(p);
                } else {
                    sb.append(XPathType.join(((XPathExpr) p).eval(c), " "));
                }
            }
            return sb.toString();
        }
    }

    /** Instructions evaluated one after the other in one variable scope. */
    static class XslSequence extends XslExpr {
        private static final long serialVersionUID = 1L;

        XslSequence(AXml xml, int type, XPathExpr parentExpr) {
            super(xml, type, parentExpr);
        }

        @Override
        public Object evalImpl(XPathContext context) {
            return body(context);
        }

        /** Evaluates the instructions in a new variable scope. */
        final Object body(XPathContext context) {
            // The new scope keeps variables bound by the instructions from leaking to the caller.
            // Sort and with-param children are skipped because sort() and params() read them from
            // the owner instead of running them.
            XPathContext c = context.scope();
            for (XPathExpr a : args) {
                if (!(a instanceof XslSort) && !(a instanceof XslWithParam)) {
                    a.eval(c);
                }
            }
            return null;
        }

        /** The output of the instructions as a new document. */
        AXml evalToDocument(XPathContext context) {
            // Output is redirected to a fresh document in a child scope, so the caller's output is
            // left untouched; this is how content-defined values are built.
            AXml doc = AXml.createDocument();
            XPathContext c = context.scope();
            c.output = doc;
            body(c);
            return doc;
        }

        List<XslWithParam> params() {
            List<XslWithParam> l = new ArrayList<>();
            for (XPathExpr a : args) {
                if (a instanceof XslWithParam) {
                    l.add((XslWithParam) a);
                }
            }
            return l;
        }
    }

    /** The whole stylesheet. */
    public static final class XslStylesheet extends XslSequence {
        private static final long serialVersionUID = 1L;
        /**
         * Match templates in stylesheet order, an order that find relies on for ties; named maps a
         * name to its template.
         */
        final List<XslTemplate> templates = new ArrayList<>();
        final Map<String, XslTemplate> named = new HashMap<>();
        final XslSerializer serializer = new XslSerializer();
        List<XPathException> parseErrors;

        XslStylesheet(AXml xml) {
            super(xml, STYLESHEET, null);
        }

        public XslSerializer getXslSerializer() {
            return serializer;
        }

        /** The errors found while parsing lazily, or null when there were none. */
        public List<XPathException> getParseErrors() {
            return parseErrors;
        }

        /**
         * Transforms the context item (or each item of a context sequence; the element of a
         * document stands for its document); gives the result document.
         */
        @Override
        public Object evalImpl(XPathContext context) {
            AXml doc = AXml.createDocument();
            // The stylesheet's scope gets the result document as output, itself as stylesheet and
            // the default null mode. The top-level children are evaluated first, so top-level
            // variables and params are bound before any template runs.
            XPathContext c = context.scope();
            c.output = doc;
            c.stylesheet = this;
            c.mode = null;
            for (XPathExpr a : args) {
                a.eval(c);
            }
            List<Object> items = new ArrayList<>();
            for (Object o : XPathType.items(context.item())) {
                AXml p = o instanceof AXml ? ((AXml) o).getParentNode() : null;
                items.add(p != null && p.getNodeType() == Node.DOCUMENT_NODE ? p : o);
            }
            applyTemplates(c, items, null, Collections.<XslWithParam>emptyList());
            return doc;
        }

        XslTemplate find(Node n, String mode, XPathContext c) {
            XslTemplate best = null;
            for (XslTemplate t : templates) {
                // Templates without a pattern never match, and the mode must be equal, with null
                // as the default. Using >= lets a later template replace an earlier one of equal
                // priority: of two matching templates with priority 0.5, the one further down
                // wins. A template of lower priority than the current best is not even tested.
                if (t.pattern != null && Objects.equals(mode, t.mode) && (best == null || t.priority >= best.priority) && t.matches(n, c)) {
                    best = t;
                }
            }
            return best;
        }

        void applyTemplates(XPathContext c, List<Object> items, String mode, List<XslWithParam> params) {
            for (int i = 0; i < items.size(); i++) {
                Object item = items.get(i);
                // Each item gets a context holding its 1-based position (1 to 3 for three items)
                // and the item count.
                XPathContext ic = new XPathContext(c, item, i + 1, items.size());
                ic.mode = mode;
                XslTemplate t = item instanceof Node ? find((Node) item, mode, ic) : null;
                if (t != null) {
                    t.call(ic, params, c);
                } else if (item instanceof Node) {
                    Node n = (Node) item;
                    short type = n.getNodeType();
                    if (type == Node.ELEMENT_NODE || type == Node.DOCUMENT_NODE) {
                        List<Object> kids = new ArrayList<Object>(XPathType.children(n));
                        applyTemplates(ic, kids, mode, params);
                    } else if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE || type == Node.ATTRIBUTE_NODE) {
                        text(c, n.getNodeValue());
                    }
                } else {
                    text(c, XPathType.toStringValue(item));
                }
            }
        }
    }

    static void text(XPathContext c, String s) {
        if (s != null && !s.isEmpty()) {
            // Text goes into the output's last child when that child is a text node, so writing
            // 'a' and then 'b' leaves one text node 'ab'. Null and empty strings add nothing.
            AXml last = c.output.getFirstChild() == null ? null : lastChild(c.output);
            if (last != null && last.getNodeType() == Node.TEXT_NODE) {
                last.setNodeValue(last.getTextValue() + s);
            } else {
                c.output.appendChild(CXml.createTextNode(s));
            }
        }
    }

    private static AXml lastChild(AXml x) {
        // Walks every sibling from the first child, the only way the code reaches the last one.
        AXml l = null;
        for (AXml k = x.getFirstChild(); k != null; k = k.getNextSibling()) {
            l = k;
        }
        return l;
    }

    /** xsl:template */
    static final class XslTemplate extends XslSequence {
        private static final long serialVersionUID = 1L;
        /**
         * The match pattern; null for a template that is only called by name.
         */
        XPathExpr pattern;
        /**
         * When set, the node must have exactly this name before the pattern is evaluated at all.
         */
        String lastName;
        String mode;
        double priority;

        XslTemplate(AXml xml, XPathExpr parentExpr) {
            super(xml, TEMPLATE, parentExpr);
        }

        boolean matches(Node n, XPathContext c) {
            if (lastName != null && !lastName.equals(n.getNodeName())) {
                return false;
            }
            // The pattern is evaluated with n and then each of its ancestors as context item, and
            // n matches when a result is n itself. For the pattern 'b/c' and a node c under b
            // under a, evaluating at a yields c.
            for (Node a = n; a != null; a = XPathType.parent(a)) {
                for (Object o : XPathType.items(pattern.eval(new XPathContext(c, a, 1, 1)))) {
                    if (o instanceof Node && ((Node) o).getNodeImpl() == n.getNodeImpl()) {
                        return true;
                    }
                }
            }
            return false;
        }

        void call(XPathContext c, List<XslWithParam> params, XPathContext caller) {
            // Children run in order in one template scope. A param takes the caller's with-param
            // of the same name, the last one if there are several, evaluated in the caller's
            // context. Without one, its default is evaluated in the template scope, so a default
            // can use params declared before it.
            XPathContext tc = c.scope();
            for (XPathExpr a : args) {
                if (a instanceof XslVariable && ((XslVariable) a).param) {
                    XslVariable p = (XslVariable) a;
                    XslWithParam given = null;
                    for (XslWithParam w : params) {
                        if (w.name.equals(p.name)) {
                            given = w;
                        }
                    }
                    tc.setVariable(p.name, given != null ? given.value(caller) : p.value(tc));
                } else {
                    a.eval(tc);
                }
            }
        }
    }

    /** An element of the stylesheet that is not an instruction: copied with its attribute templates. */
    static final class XslLiteralElement extends XslSequence {
        private static final long serialVersionUID = 1L;
        /**
         * Parallel lists: the name at an index goes with the value template at the same index.
         */
        final List<String> attrNames = new ArrayList<>();
        final List<Avt> attrValues = new ArrayList<>();

        XslLiteralElement(AXml xml, XPathExpr parentExpr) {
            super(xml, LITERAL, parentExpr);
        }

        @Override
        public Object evalImpl(XPathContext context) {
            AXml e = context.output.appendChild(AXml.createElement(xml.getNodeName()));
            String uri = xml.getNamespaceURI();
            // If the stylesheet element's namespace differs from that of the new element, a
            // declaration is written: 'xmlns:h' for a name h:p, and plain 'xmlns' for an
            // unprefixed name.
            if (uri != null && !uri.equals(e.getNamespaceURI())) {
                int p = xml.getNodeName().indexOf(':');
                e.setDataAttr(p < 0 ? "xmlns" : "xmlns:" + xml.getNodeName().substring(0, p), uri);
            }
            for (int i = 0; i < attrNames.size(); i++) {
                // Attribute templates are evaluated while the output is still the parent; the
                // children then run with the new element as output.
                e.setAttr(attrNames.get(i), attrValues.get(i).eval(context));
            }
            XPathContext c = context.scope();
            c.output = e;
            return body(c);
        }
    }

    /** Literal text and xsl:text */
    static final class XslText extends XslExpr {
        private static final long serialVersionUID = 1L;
        final String text;

        XslText(AXml xml, XPathExpr parentExpr, String text) {
            super(xml, TEXT, parentExpr);
            this.text = text;
        }

        @Override
        public Object evalImpl(XPathContext context) {
            text(context, text);
            return null;
        }
    }

    /** xsl:value-of, xsl:comment, xsl:processing-instruction, xsl:message: select or content as text. */
    static final class XslValueOf extends XslSequence {
        private static final long serialVersionUID = 1L;
        XPathExpr select;
        Avt separator;
        Avt name;
        boolean terminate;

        XslValueOf(AXml xml, int type, XPathExpr parentExpr) {
            super(xml, type, parentExpr);
        }

        String value(XPathContext c) {
            // Without select, the content is run into a temporary document and its text taken.
            // With select, the items are joined by the separator, or by a single space when none
            // is given.
            if (select == null) {
                return evalToDocument(c).getAllTextValues();
            }
            return XPathType.join(select.eval(c), separator != null ? separator.eval(c) : " ");
        }

        @Override
        public Object evalImpl(XPathContext context) {
            String v = value(context);
            switch (exprType) {
            case COMMENT: {
                try {
                    // A space is added after each '-' followed by another '-' or by the end, so
                    // the text never contains '--' or ends in '-': 'a--b-' becomes 'a- -b- '. The
                    // text is parsed inside a wrapper element and the comment node is taken from
                    // it; a parse failure becomes an XPathException.
                    context.output.appendChild(CXmlUtil.parse("<c><!--" + v.replaceAll("-(?=-|\\z)", "- ") + "--></c>").getFirstChild());
                } catch (SAXException | IOException e) {
                    throw new XPathException(xml, "bad comment: " + v);
                }
                break;
            }
            case PI:
                context.output.appendChild(AXml.createProcessingInstruction(name.eval(context), v));
                break;
            case MESSAGE:
                // The message is written at SEVERE when it terminates and at INFO otherwise, and
                // only if a writer is set. Termination throws after writing, whether or not a
                // writer exists.
                if (context.messageWriter != null) {
                    context.messageWriter.write(v, terminate ? Level.SEVERE : Level.INFO);
                }
                if (terminate) {
                    throw new XPathException(xml, "terminated: " + v);
                }
                break;
            default:
                // xsl:value-of and any other code end here and write the value as text.
                text(context, v);
            }
            return null;
        }
    }

    /** xsl:for-each */
    static final class XslForEach extends XslSequence {
        private static final long serialVersionUID = 1L;
        XPathExpr select;

        XslForEach(AXml xml, XPathExpr parentExpr) {
            super(xml, FOR_EACH, parentExpr);
        }

        @Override
        public Object evalImpl(XPathContext context) {
            // Items are sorted by the sort children first; each one then runs the body with its
            // own position and the item count.
            List<Object> items = sort(this, context, XPathType.items(select.eval(context)));
            for (int i = 0; i < items.size(); i++) {
                body(new XPathContext(context, items.get(i), i + 1, items.size()));
            }
            return null;
        }
    }

    /** xsl:sort */
    static final class XslSort extends XslExpr {
        private static final long serialVersionUID = 1L;
        XPathExpr select;
        Avt order;
        Avt dataType;

        XslSort(AXml xml, XPathExpr parentExpr) {
            super(xml, SORT, parentExpr);
        }

        @Override
        public Object evalImpl(XPathContext context) {
            // Does nothing when run; sort() reads this node's select, order and data type
            // directly.
            return null;
        }
    }

    static List<Object> sort(XslSequence owner, XPathContext c, List<Object> items) {
        List<XslSort> sorts = new ArrayList<>();
        for (XPathExpr a : owner.args) {
            if (a instanceof XslSort) {
                sorts.add((XslSort) a);
            }
        }
        if (sorts.isEmpty() || items.size() < 2) {
            return items;
        }
        final int n = items.size();
        final Object[][] keys = new Object[n][sorts.size()];
        final boolean[] desc = new boolean[sorts.size()];
        for (int k = 0; k < sorts.size(); k++) {
            XslSort s = sorts.get(k);
            // order and data-type are evaluated once in the outer context, not per item. select is
            // evaluated per item, with that item as context and its position in the unsorted list;
            // without select, the item itself is the key.
            desc[k] = s.order != null && "descending".equals(s.order.eval(c));
            boolean number = s.dataType != null && "number".equals(s.dataType.eval(c));
            for (int i = 0; i < n; i++) {
                XPathContext ic = new XPathContext(c, items.get(i), i + 1, n);
                Object v = s.select != null ? s.select.eval(ic) : items.get(i);
                // Number keys become doubles, NaN for non-numeric values, and all other keys
                // become strings. With data type number, '10' and '2' sort as 2, 10; as strings
                // the collator puts '10' first.
                keys[i][k] = number ? (Object) XPathType.toNumber(v).doubleValue() : XPathType.toStringValue(v);
            }
        }
        final Collator collator = Collator.getInstance(c.getLocale());
        List<Integer> idx = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            idx.add(i);
        }
        // Sorting indices with List.sort is stable, so items with equal keys keep their input
        // order. Keys are compared in sort-child order and the first difference decides;
        // descending negates only that key's result. Double.compare puts NaN above every number,
        // so NaN keys come last when ascending.
        idx.sort((x, y) -> {
            for (int k = 0; k < desc.length; k++) {
                Object a = keys[x][k];
                Object b = keys[y][k];
                int r = a instanceof Double ? Double.compare((Double) a, (Double) b) : collator.compare(a, b);
                if (r != 0) {
                    return desc[k] ? -r : r;
                }
            }
            return 0;
        });
        List<Object> out = new ArrayList<>();
        for (int i : idx) {
            out.add(items.get(i));
        }
        return out;
    }

    /** xsl:if (when/otherwise inside xsl:choose) */
    static final class XslIf extends XslSequence {
        private static final long serialVersionUID = 1L;
        XPathExpr test;

        XslIf(AXml xml, XPathExpr parentExpr) {
            super(xml, XslExprImpl.IF, parentExpr);
        }

        boolean holds(XPathContext c) {
            // A missing test always holds, which is how xsl:otherwise is represented inside
            // xsl:choose.
            return test == null || XPathType.toBoolean(test.eval(c));
        }

        @Override
        public Object evalImpl(XPathContext context) {
            if (holds(context)) {
                body(context);
            }
            return null;
        }
    }

    /** xsl:choose */
    static final class XslChoose extends XslExpr {
        private static final long serialVersionUID = 1L;

        XslChoose(AXml xml, XPathExpr parentExpr) {
            super(xml, CHOOSE, parentExpr);
        }

        @Override
        public Object evalImpl(XPathContext context) {
            for (XPathExpr a : args) {
                // Every child is treated as an XslIf. The first whose test holds runs and the rest
                // are skipped, so an otherwise placed last runs only when no when matched.
                XslIf w = (XslIf) a;
                if (w.holds(context)) {
                    w.evalImpl(context);
                    break;
                }
            }
            return null;
        }
    }

    /** xsl:apply-templates */
    static final class XslApplyTemplates extends XslSequence {
        private static final long serialVersionUID = 1L;
        XPathExpr select;
        String mode;

        XslApplyTemplates(AXml xml, XPathExpr parentExpr) {
            super(xml, APPLY, parentExpr);
        }

        @Override
        public Object evalImpl(XPathContext context) {
            // Without select, the children of a node context item are processed; a non-node
            // context item gives none.
            List<Object> items = select != null ? XPathType.items(select.eval(context))
                    : context.item() instanceof Node ? new ArrayList<Object>(XPathType.children((Node) context.item())) : Collections.emptyList();
            // '#current' keeps the mode of the template being applied; any other value, null
            // included, is used as given.
            String m = "#current".equals(mode) ? context.mode : mode;
            // Parameters are passed as with-param nodes and evaluated later, in this context, when
            // a template binds them.
            context.stylesheet.applyTemplates(context, sort(this, context, items), m, params());
            return null;
        }
    }

    /** xsl:call-template */
    static final class XslCallTemplate extends XslSequence {
        private static final long serialVersionUID = 1L;
        String name;

        XslCallTemplate(AXml xml, XPathExpr parentExpr) {
            super(xml, CALL, parentExpr);
        }

        @Override
        public Object evalImpl(XPathContext context) {
            // context.stylesheet must have been set by a running stylesheet. The template runs
            // with the context item unchanged, and the same context serves as caller for the
            // parameter values.
            XslTemplate t = context.stylesheet.named.get(name);
            if (t == null) {
                throw new XPathException(xml, "no template named " + name);
            }
            t.call(context, params(), context);
            return null;
        }
    }

    /** xsl:copy-of and xsl:sequence */
    static final class XslCopyOf extends XslExpr {
        private static final long serialVersionUID = 1L;
        XPathExpr select;

        XslCopyOf(AXml xml, XPathExpr parentExpr) {
            super(xml, COPY_OF, parentExpr);
        }

        @Override
        public Object evalImpl(XPathContext context) {
            // Atomic values are written as text with a space before each item except the first,
            // and adjacent text merges, so select (1, 2) outputs '1 2'. The flag also clears after
            // a node, so a value that follows a node gets a leading space.
            boolean first = true;
            for (Object o : XPathType.items(select.eval(context))) {
                if (o instanceof Node) {
                    copy(context, (Node) o);
                } else {
                    text(context, (first ? "" : " ") + XPathType.toStringValue(o));
                }
                first = false;
            }
            return null;
        }

        static void copy(XPathContext c, Node n) {
            // An attribute is set on the current output element with its typed value. A document
            // contributes its children, not itself. Every other node is deep-copied as a mutable
            // clone and appended.
            if (n.getNodeType() == Node.ATTRIBUTE_NODE) {
                c.output.setAttr(n.getNodeName(), n.getNodeValueObject());
            } else if (n.getNodeType() == Node.DOCUMENT_NODE) {
                for (Node k : XPathType.children(n)) {
                    copy(c, k);
                }
            } else {
                c.output.appendChild(n.getNodeImpl().cloneMutableDeep());
            }
        }
    }

    /** xsl:copy */
    static final class XslCopy extends XslSequence {
        private static final long serialVersionUID = 1L;

        XslCopy(AXml xml, XPathExpr parentExpr) {
            super(xml, COPY, parentExpr);
        }

        @Override
        public Object evalImpl(XPathContext context) {
            Object v = context.item();
            // A context item that is not a node is written as text.
            if (!(v instanceof Node)) {
                text(context, XPathType.toStringValue(v));
                return null;
            }
            Node n = (Node) v;
            switch (n.getNodeType()) {
            // An element is copied shallowly, by name only and without attributes or children, and
            // the body fills the copy. A document adds nothing of its own and runs the body into
            // the current output. Other kinds are copied whole, as in copy-of.
            case Node.ELEMENT_NODE: {
                XPathContext c = context.scope();
                c.output = context.output.appendChild(AXml.createElement(n.getNodeName()));
                return body(c);
            }
            case Node.DOCUMENT_NODE:
                return body(context);
            default:
                XslCopyOf.copy(context, n);
                return null;
            }
        }
    }

    /** xsl:element, xsl:attribute */
    static final class XslElement extends XslSequence {
        private static final long serialVersionUID = 1L;
        Avt name;
        XPathExpr select;

        XslElement(AXml xml, int type, XPathExpr parentExpr) {
            super(xml, type, parentExpr);
        }

        @Override
        public Object evalImpl(XPathContext context) {
            String n = name.eval(context);
            // The name template is evaluated first. An attribute is set on the current output
            // element from select, joined with spaces, or from the content's text. An element is
            // appended, and its body runs with it as output.
            if (exprType == ATTRIBUTE) {
                context.output.setAttr(n, select != null ? XPathType.join(select.eval(context), " ") : evalToDocument(context).getAllTextValues());
                return null;
            }
            XPathContext c = context.scope();
            c.output = context.output.appendChild(AXml.createElement(n));
            return body(c);
        }
    }

    /** xsl:variable, xsl:param: binds the name in the enclosing scope. */
    static final class XslVariable extends XslSequence {
        private static final long serialVersionUID = 1L;
        String name;
        XPathExpr select;
        boolean param;

        XslVariable(AXml xml, XPathExpr parentExpr) {
            super(xml, XslExprImpl.VARIABLE, parentExpr);
        }

        Object value(XPathContext c) {
            if (select != null) {
                return select.eval(c);
            }
            // No select and no content give the empty string; content gives a temporary document
            // holding its output.
            if (args.isEmpty()) {
                return "";
            }
            return evalToDocument(c);
        }

        @Override
        public Object evalImpl(XPathContext context) {
            // A top-level param keeps a value already bound under its name and evaluates its
            // default only when none is. The binding goes into the context that was passed in,
            // which is the enclosing body's scope, so the siblings that follow can see it.
            if (!(param && parentExpr instanceof XslStylesheet && context.hasVariable(name))) {
                context.setVariable(name, value(context));
            }
            return null;
        }
    }

    /** xsl:with-param */
    public static final class XslWithParam extends XslSequence {
        private static final long serialVersionUID = 1L;
        String name;
        XPathExpr select;

        XslWithParam(AXml xml, XPathExpr parentExpr) {
            super(xml, WITH_PARAM, parentExpr);
        }

        Object value(XPathContext c) {
            // Unlike xsl:variable, empty content still gives an empty document, not the empty
            // string.
            if (select != null) {
                return select.eval(c);
            }
            return evalToDocument(c);
        }

        @Override
        public Object evalImpl(XPathContext context) {
            return value(context);
        }
    }
}
