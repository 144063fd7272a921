package com.evtator.support.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds imported XML trees whose nodes are addressed by number ({@link BXml#getId()}); a
 * copy of a store keeps the numbers.
 */
public class BXmlStore implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    /** node by id; id 0 is no node */
    ArrayList<BXml> nodes = new ArrayList<>();
    private Map<String, String> pool;
    private boolean mapNodes = true;

    public BXmlStore() {
        // The null in slot 0 makes ids start at 1, so 0 can mean "no node".
        nodes.add(null);
    }

    /** Names and texts of imported nodes share equal strings. */
    public void useStringPooling() {
        if (pool == null) {
            pool = new HashMap<>();
        }
    }

    /** Whether nodes removed from their trees stay reachable by id after {@link #trimToSize()}. */
    public void setMapBXmlNodes(boolean mapNodes) {
        this.mapNodes = mapNodes;
    }

    /** Frees memory; without node mapping the numbers of nodes no longer in a tree are freed. */
    public void trimToSize() {
        if (!mapNodes) {
            for (int i = 1; i < nodes.size(); i++) {
                BXml n = nodes.get(i);
                // Documents and roots marked by toBXml are kept; other parentless nodes lose their
                // slot, and their ids then throw in node().
                if (n != null && n.getParentNode() == null && n.getNodeType() != Node.DOCUMENT_NODE && !n.root) {
                    nodes.set(i, null);
                }
            }
        }
        nodes.trimToSize();
    }

    public static BXml toBXml(BXmlStore store, AXml xml) {
        BXml b = store.importXml(xml);
        // Marking the root keeps it through trimToSize even though it has no parent.
        b.root = true;
        return b;
    }

    /** Copies the tree into the store; returns its root node. */
    public BXml importXml(AXml xml) {
        BXml b = new BXml(this, xml.getNodeType(), pooled(xml.getNodeName()));
        b.value = xml.value instanceof String ? pooled((String) xml.value) : xml.value;
        for (String n : xml.getAttrNames()) {
            Object v = xml.getDataAttr(n);
            b.setDataAttr(pooled(n), v instanceof String ? pooled((String) v) : v);
        }
        for (AXml c : xml.kids()) {
            BXml bc = importXml(c);
            // bc already belongs to this store and is not a cursor, so insertAt adds it without
            // importing it again.
            b.insertAt(b.kids().size(), bc);
        }
        return b;
    }

    private String pooled(String s) {
        if (pool == null || s == null) {
            return s;
        }
        // The first string stored wins; later equal strings are replaced by it.
        String p = pool.putIfAbsent(s, s);
        return p == null ? s : p;
    }

    int add(BXml node) {
        nodes.add(node);
        // The id is the list index. Ids only grow and are never reused, as trimToSize only nulls
        // slots.
        return nodes.size() - 1;
    }

    BXml node(int id) {
        // Out-of-range ids and freed slots both throw.
        BXml n = id > 0 && id < nodes.size() ? nodes.get(id) : null;
        if (n == null) {
            throw new CXmlException("no node " + id + " in store");
        }
        return n;
    }

    /** A copy with the same node numbers. */
    BXmlStore copy() {
        BXmlStore s = new BXmlStore();
        // The string pool is shared between the copies, not copied.
        s.pool = pool;
        s.mapNodes = mapNodes;
        s.nodes = new ArrayList<>(nodes.size());
        // Pre-filled with nulls so copyInto can set each node at its old index.
        for (int i = 0; i < nodes.size(); i++) {
            s.nodes.add(null);
        }
        for (BXml n : nodes) {
            // Only parentless nodes start a copy; their descendants follow through copyInto.
            if (n != null && n.getParentNode() == null) {
                n.copyInto(s, null);
            }
        }
        return s;
    }
}
