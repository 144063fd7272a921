/*
 * Holds an XPath sequence as a list copied from the given collection, plus a flag saying whether a
 * caller made it. The public constructor sets external to true; the package's other constructors
 * set false for computed results. fragment lazily creates one Fragment per sequence, a read-only
 * document node whose children are the sequence's Node items. ProxyNode wraps a node, passes every
 * Node method on to it, keeps a parent beside it, and compares by identity of the underlying
 * implementation node.
 */
package com.evtator.support.xml.xpath;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.Node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A sequence of items (nodes, strings, numbers, booleans) as XPath expressions give it. A
 * sequence made by a caller (a context or variable value) stands in expressions for a document
 * node holding its nodes as children: with $x bound to the element "a", $x/a selects it.
 */
public final class XPathNodes implements Iterable<Object>, Serializable {

    private static final long serialVersionUID = 1L;

    final List<Object> items;
    /** made by a caller: evaluated as document node */
    final boolean external;
    /**
     * Transient, so it is dropped on serialization and rebuilt on the next fragment call; creating
     * it once keeps the same document object for every later call.
     */
    private transient Fragment fragment;

    public XPathNodes(Collection<?> items) {
        this(items, true);
    }

    XPathNodes(Collection<?> items, boolean external) {
        // Copied into a new list, so later changes to the caller's collection do not reach the
        // sequence.
        this.items = new ArrayList<>(items);
        this.external = external;
    }

    XPathNodes() {
        this(new ArrayList<>(), false);
    }

    /** The document node standing for a caller's sequence. */
    synchronized Fragment fragment() {
        if (fragment == null) {
            fragment = new Fragment(this);
        }
        return fragment;
    }

    @Override
    public Iterator<Object> iterator() {
        return items.iterator();
    }

    @Override
    public String toString() {
        return XPathType.join(this, " ");
    }

    /** The document node of a caller's sequence; its children are the sequence's nodes. */
    static final class Fragment implements Node, Serializable {
        private static final long serialVersionUID = 1L;
        final XPathNodes nodes;

        Fragment(XPathNodes nodes) {
            this.nodes = nodes;
        }

        @Override
        public Node getNodeImpl() {
            return this;
        }

        @Override
        public short getNodeType() {
            return DOCUMENT_NODE;
        }

        @Override
        public String getNodeName() {
            return "#document";
        }

        @Override
        public String getNodeValue() {
            // The string value joins the atomized Node items and leaves out non-node items such as
            // strings or numbers, so ("y", a node with value "x") gives "x".
            StringBuilder sb = new StringBuilder();
            for (Object o : nodes.items) {
                if (o instanceof Node) {
                    sb.append(XPathType.atomize(o));
                }
            }
            return sb.toString();
        }

        @Override
        public Object getNodeValueObject() {
            return getNodeValue();
        }

        @Override
        public void setNodeValue(Object value) {
            throw new XPathException("cannot set the value of a document");
        }

        @Override
        public Node getAttrNode(String name) {
            return null;
        }

        @Override
        public Node getFirstChild() {
            // The first child is the first Node item; later children are reached through that
            // node's own getNextSibling, not through the sequence.
            for (Object o : nodes.items) {
                if (o instanceof Node) {
                    return (Node) o;
                }
            }
            return null;
        }

        @Override
        public Node getNextSibling() {
            return null;
        }

        @Override
        public AXml cloneMutableDeep() {
            // The deep copy clones each Node item into a new document and drops non-node items.
            AXml doc = AXml.createDocument();
            for (Object o : nodes.items) {
                if (o instanceof Node) {
                    doc.appendChild(((Node) o).cloneMutableDeep());
                }
            }
            return doc;
        }
    }

    /**
     * A node standing for another; for attributes it also knows the element holding them.
     */
    public static class ProxyNode implements Node, Serializable {
        private static final long serialVersionUID = 1L;
        final Node node;
        /**
         * The element holding the node when it is an attribute; no delegated method uses it.
         */
        final Node parent;

        public ProxyNode(Node node, Node parent) {
            this.node = node;
            this.parent = parent;
        }

        @Override
        public Node getNodeImpl() {
            // Asks the wrapped node, so proxies wrapped in proxies resolve to the innermost
            // implementation node.
            return node.getNodeImpl();
        }

        @Override
        public short getNodeType() {
            return node.getNodeType();
        }

        @Override
        public String getNodeName() {
            return node.getNodeName();
        }

        @Override
        public String getNodeValue() {
            return node.getNodeValue();
        }

        @Override
        public Object getNodeValueObject() {
            return node.getNodeValueObject();
        }

        @Override
        public void setNodeValue(Object value) {
            node.setNodeValue(value);
        }

        @Override
        public Node getAttrNode(String name) {
            return node.getAttrNode(name);
        }

        @Override
        public Node getFirstChild() {
            return node.getFirstChild();
        }

        @Override
        public Node getNextSibling() {
            return node.getNextSibling();
        }

        @Override
        public AXml cloneMutableDeep() {
            return node.cloneMutableDeep();
        }

        @Override
        public boolean equals(Object o) {
            // Two proxies are equal when they wrap the same implementation node, whatever their
            // parents; a proxy never equals a bare node, not even the one it wraps.
            return o instanceof ProxyNode && ((ProxyNode) o).getNodeImpl() == getNodeImpl();
        }

        @Override
        public int hashCode() {
            // Uses the identity hash of the same implementation node that equals compares, so
            // equal proxies hash alike.
            return System.identityHashCode(getNodeImpl());
        }

        @Override
        public String toString() {
            return node.toString();
        }
    }
}
