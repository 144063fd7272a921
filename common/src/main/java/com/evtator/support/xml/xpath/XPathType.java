/*
 * Converts XPath values between the forms that evaluation uses, and walks node trees. items()
 * turns any value into a list, whether it is null, a sequence, an Iterable, an array or a single
 * object. The other conversions build on items(), and the string, number and boolean ones look
 * only at the first item. Navigation handles attribute proxies, which carry their owner element as
 * parent, and fragments, which expose a sequence's nodes as children, alongside plain AXml nodes.
 * docOrder uses navigation to sort node lists and drop duplicates by underlying node.
 */
package com.evtator.support.xml.xpath;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.Node;
import com.evtator.support.xml.XsDateTime;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Conversions between XPath values: sequences ({@link XPathNodes}), nodes, strings, numbers
 * (Long for integers, Double otherwise) and booleans; and navigation over node trees.
 */
public final class XPathType {

    private XPathType() {
    }

    /** The element/document nodes of a value: an AXml, a sequence or any Iterable. */
    @SuppressWarnings("unchecked")
    public static Iterable<AXml> toAXmls(Object value) {
        List<AXml> l = new ArrayList<>();
        // Fragments are flattened recursively into the AXml nodes of their sequence. Wrapper nodes
        // are unwrapped through getNodeImpl, and items that are not AXml, such as strings or
        // numbers, are skipped.
        for (Object o : items(value)) {
            if (o instanceof XPathNodes.Fragment) {
                l.addAll((java.util.Collection<AXml>) toAXmls(((XPathNodes.Fragment) o).nodes.items));
                continue;
            }
            Object n = o instanceof Node ? ((Node) o).getNodeImpl() : o;
            if (n instanceof AXml) {
                l.add((AXml) n);
            }
        }
        return l;
    }

    /** A caller's sequence (context or variable value) as its document node; else the value. */
    static Object bound(Object value) {
        return value instanceof XPathNodes && ((XPathNodes) value).external ? ((XPathNodes) value).fragment() : value;
    }

    /** The items of a value: a sequence's items, nothing for null, else the value alone. */
    static List<Object> items(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        if (value instanceof XPathNodes) {
            // Returns the sequence's own item list, not a copy.
            return ((XPathNodes) value).items;
        }
        // An AXml stays a single item even when it is Iterable; it is never iterated here.
        if (value instanceof Iterable && !(value instanceof AXml)) {
            List<Object> l = new ArrayList<>();
            for (Object o : (Iterable<?>) value) {
                l.add(o);
            }
            return l;
        }
        if (value instanceof Object[]) {
            List<Object> l = new ArrayList<>();
            Collections.addAll(l, (Object[]) value);
            return l;
        }
        return Collections.singletonList(value);
    }

    /** The string values of the items joined with the separator. */
    static String join(Object value, String sep) {
        List<Object> l = items(value);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < l.size(); i++) {
            // Each item is converted on its own: items 'a' and 2L joined with ', ' give 'a, 2'.
            sb.append(i > 0 ? sep : "").append(toStringValue(l.get(i)));
        }
        return sb.toString();
    }

    /** The atomic value of an item: nodes give their string value. */
    static Object atomize(Object o) {
        if (o instanceof Node) {
            Node n = (Node) o;
            // Element and document nodes give all their text, and other AXml nodes give their own
            // text. Other nodes keep a numeric, boolean or date-time value typed and otherwise
            // give their string node value; a node with no value gives the empty string.
            if (n.getNodeImpl() instanceof AXml) {
                AXml x = (AXml) n.getNodeImpl();
                return x.getNodeType() == Node.ELEMENT_NODE || x.getNodeType() == Node.DOCUMENT_NODE ? x.getAllTextValues() : x.getTextValue();
            }
            Object v = n.getNodeValueObject();
            if (v == null) {
                return "";
            }
            return v instanceof Number || v instanceof Boolean || v instanceof XsDateTime ? v : n.getNodeValue();
        }
        return o;
    }

    static String toStringValue(Object value) {
        List<Object> l = items(value);
        if (l.isEmpty()) {
            return "";
        }
        // Only the first item counts, so the sequence ('a', 'b') gives 'a'.
        Object a = atomize(l.get(0));
        if (a instanceof Double || a instanceof Float) {
            double d = ((Number) a).doubleValue();
            if (Double.isNaN(d)) {
                return "NaN";
            }
            if (Double.isInfinite(d)) {
                return d > 0 ? "Infinity" : "-Infinity";
            }
            // Whole doubles below 1e15 print without a fraction, so 3.0 gives '3'. Other values go
            // through BigDecimal in plain notation: 1.0E20 prints as '100000000000000000000' and
            // 0.5 as '0.5'.
            if (d == Math.rint(d) && Math.abs(d) < 1e15) {
                return String.valueOf((long) d);
            }
            return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(a);
    }

    /** The value as number; NaN when not numeric. */
    static Number toNumber(Object value) {
        List<Object> l = items(value);
        if (l.isEmpty()) {
            return Double.NaN;
        }
        Object a = atomize(l.get(0));
        // A Number comes back in its own type, so a Long stays a Long, and a boolean gives 1 or 0.
        // A string is trimmed, then read as a Long and then as a Double: ' 42 ' gives 42L, '4.5'
        // gives 4.5, and 'abc' gives NaN.
        if (a instanceof Number) {
            return (Number) a;
        }
        if (a instanceof Boolean) {
            return (Boolean) a ? 1L : 0L;
        }
        String s = String.valueOf(a).trim();
        try {
            return Long.valueOf(s);
        } catch (NumberFormatException e) {
            try {
                return Double.valueOf(s);
            } catch (NumberFormatException e2) {
                return Double.NaN;
            }
        }
    }

    /** The effective boolean value. */
    static boolean toBoolean(Object value) {
        List<Object> l = items(value);
        if (l.isEmpty()) {
            return false;
        }
        // The first item decides, without atomizing. Any node is true, zero and NaN are false, and
        // any non-empty string is true, including 'false'.
        Object o = l.get(0);
        if (o instanceof Node) {
            return true;
        }
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            double d = ((Number) o).doubleValue();
            return d != 0 && !Double.isNaN(d);
        }
        return !String.valueOf(o).isEmpty();
    }

    // ------------------------------------------------------------------ navigation

    static Node parent(Node n) {
        // A proxy's stored parent wins, which for attributes is the owner element; otherwise the
        // wrapped node's parent is used. Nodes that are neither proxies nor AXml have no parent
        // here.
        if (n instanceof XPathNodes.ProxyNode) {
            XPathNodes.ProxyNode p = (XPathNodes.ProxyNode) n;
            return p.parent != null ? p.parent : parent(p.node);
        }
        return n instanceof AXml ? ((AXml) n).getParentNode() : null;
    }

    static List<Node> children(Node n) {
        List<Node> l = new ArrayList<>();
        Node impl = n.getNodeImpl();
        // A fragment's children are the nodes of its sequence; items that are not nodes are left
        // out.
        if (impl instanceof XPathNodes.Fragment) {
            for (Object o : ((XPathNodes.Fragment) impl).nodes.items) {
                if (o instanceof Node) {
                    l.add((Node) o);
                }
            }
        }
        if (impl instanceof AXml) {
            for (AXml c = ((AXml) impl).getFirstChild(); c != null; c = c.getNextSibling()) {
                l.add(c);
            }
        }
        return l;
    }

    static List<Node> attributes(Node n) {
        List<Node> l = new ArrayList<>();
        Node impl = n.getNodeImpl();
        if (impl instanceof AXml && impl.getNodeType() == Node.ELEMENT_NODE) {
            for (Node a : ((AXml) impl).getAttributes()) {
                // Each attribute is wrapped with its element as parent, so parent() and orderKey
                // can walk back up from it.
                l.add(new XPathNodes.ProxyNode(a, impl));
            }
        }
        return l;
    }

    static Node root(Node n) {
        Node r = n;
        for (Node p = parent(n); p != null; p = parent(p)) {
            r = p;
        }
        return r;
    }

    /** Sorts nodes in document order and drops duplicates; other items stay in their order. */
    static List<Object> docOrder(List<Object> l) {
        // Fewer than two items need no work. A list holding any non-node comes back unchanged,
        // neither sorted nor deduplicated.
        if (l.size() < 2) {
            return l;
        }
        Map<Node, List<Integer>> keys = new IdentityHashMap<>();
        List<Object> out = new ArrayList<>();
        for (Object o : l) {
            if (!(o instanceof Node)) {
                return l;
            }
            Node impl = ((Node) o).getNodeImpl();
            // Duplicates are detected by the identity of the underlying node, and the first
            // occurrence is kept.
            if (!keys.containsKey(impl)) {
                keys.put(impl, orderKey((Node) o));
                out.add(o);
            }
        }
        out.sort((a, b) -> compareKeys(keys.get(((Node) a).getNodeImpl()), keys.get(((Node) b).getNodeImpl())));
        return out;
    }

    private static List<Integer> orderKey(Node n) {
        // The key lists positions from the root down. It starts with the root's identity hash,
        // then has one entry per level: the attribute index, or 1,000,000 plus the child index.
        // Take an element that is child 2 of a root with hash h: its first attribute gets [h,
        // 1000002, 0] and its first child gets [h, 1000002, 1000000]. Attributes therefore sort
        // before the children of the same element, and nodes of different trees group by tree in
        // identity-hash order.
        List<Integer> k = new ArrayList<>();
        Node x = n;
        Node p = parent(x);
        while (p != null) {
            if (x.getNodeType() == Node.ATTRIBUTE_NODE) {
                List<Node> attrs = ((AXml) p.getNodeImpl()).getAttributes();
                k.add(0, indexOf(attrs, x.getNodeImpl()));
            } else {
                k.add(0, 1_000_000 + indexOf(children(p), x.getNodeImpl()));
            }
            x = p;
            p = parent(x);
        }
        k.add(0, System.identityHashCode(x.getNodeImpl()));
        return k;
    }

    private static int indexOf(List<Node> l, Node impl) {
        for (int i = 0; i < l.size(); i++) {
            if (l.get(i).getNodeImpl() == impl) {
                return i;
            }
        }
        return -1;
    }

    private static int compareKeys(List<Integer> a, List<Integer> b) {
        // Entries are compared in turn. When one key is a prefix of the other, the shorter one
        // comes first, which places an ancestor before its descendants.
        for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
            int c = Integer.compare(a.get(i), b.get(i));
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(a.size(), b.size());
    }
}
