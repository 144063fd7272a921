package com.evtator.support.xml;

import com.evtator.support.xml.xpath.XPathContext;
import com.evtator.support.xml.xpath.XPathParser;
import com.evtator.support.xml.xpath.XPathType;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A node of an XML tree (element, text, document, ...) with attribute and path access.
 * <p>
 * Paths name elements separated by '.', optionally ending in '@attribute': "assets.asset",
 * "columns.column@key", "@url". An empty element part is this element. In {@link #create(String)}
 * a step "name&lt;*&gt;" always appends a new element.
 */
public abstract class AXml implements Node, Xml, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Can change from document to element when a renamed document node is inserted elsewhere
     * (insertAt).
     */
    short type;
    String name;
    /** text of text/comment/CDATA/PI/doctype nodes */
    Object value;
    /**
     * Kept consistent with the parent's children by insertAt and detach; copy links its new nodes
     * directly.
     */
    AXml parent;
    ArrayList<AXml> children;
    ArrayList<Attr> attrs;
    /**
     * Transient: after deserialization a node has no change tracking or data object bound.
     */
    transient Object dataInterface;
    /**
     * Only a hint for indexIn; a stale or deserialized 0 is checked before use.
     */
    private transient int pos;

    AXml(short type, String name) {
        this.type = type;
        this.name = name;
    }

    // ---------------------------------------------------------------- factories

    public static AXml createElement(String name) {
        return new CXml(name);
    }

    public static AXml createTextNode(String text) {
        return CXml.createTextNode(text);
    }

    public static AXml createCDATASection(String text) {
        AXml x = new CXml(CDATA_SECTION_NODE, "#cdata-section");
        x.value = text;
        return x;
    }

    public static AXml createProcessingInstruction(String target, String data) {
        AXml x = new CXml(PROCESSING_INSTRUCTION_NODE, target);
        x.value = data;
        return x;
    }

    public static AXml createDocument() {
        return new CXml(DOCUMENT_NODE, "#document");
    }

    /** @param dtdRef the doctype declaration without "&lt;!DOCTYPE", e.g. "root SYSTEM \"x.dtd\"" */
    public static AXml createDocType(String dtdRef) {
        AXml x = new CXml(DOCUMENT_TYPE_NODE, "#doctype");
        x.value = dtdRef;
        return x;
    }

    public static String getLocalName(String qName) {
        int i = qName.indexOf(':');
        return i < 0 ? qName : qName.substring(i + 1);
    }

    /** A new element not yet appended. */
    public AXml newElement(String name) {
        return createElement(name);
    }

    // ---------------------------------------------------------------- node

    @Override
    public Node getNodeImpl() {
        return this;
    }

    @Override
    public short getNodeType() {
        return type;
    }

    @Override
    public String getNodeName() {
        return name;
    }

    public AXml setNodeName(String name) {
        this.name = name;
        return this;
    }

    public String getProcessingInstructionTarget() {
        return type == PROCESSING_INSTRUCTION_NODE ? name : null;
    }

    /** The namespace URI of this node's prefix, declared here or in an ancestor. */
    public String getNamespaceURI() {
        int i = name.indexOf(':');
        // "a:b" looks up "xmlns:a", an unprefixed name the default "xmlns"; the nearest declaring
        // ancestor wins.
        String decl = i < 0 ? "xmlns" : "xmlns:" + name.substring(0, i);
        for (AXml x = this; x != null; x = x.parent) {
            String uri = x.getAttr(decl);
            if (uri != null) {
                return uri;
            }
        }
        return null;
    }

    /**
     * Declares the prefix (xmlns:prefix, or xmlns for an empty one) for the namespace; a URI
     * ending in '/' is a base the prefix is appended to ("http://x/3.0.0/", "corpus" gives
     * "http://x/3.0.0/corpus").
     */
    public AXml addNamespaceDecl(String uri, String prefix) {
        boolean none = prefix == null || prefix.isEmpty();
        // setDataAttr: no change tracking and no events. The base rule applies only with a prefix;
        // a default namespace keeps the URI as given.
        setDataAttr(none ? "xmlns" : "xmlns:" + prefix, uri.endsWith("/") && !none ? uri + prefix : uri);
        return this;
    }

    @Override
    public String getNodeValue() {
        Object v = getNodeValueObject();
        return v == null ? null : toStr(v);
    }

    @Override
    public Object getNodeValueObject() {
        if (type == ELEMENT_NODE || type == DOCUMENT_NODE) {
            return getTextValue();
        }
        return value;
    }

    @Override
    public void setNodeValue(Object value) {
        if (type == ELEMENT_NODE) {
            setTextValue(value == null ? null : toStr(value));
        } else {
            this.value = value;
        }
    }

    /** Text of a text node, or the text children of an element joined. */
    public String getTextValue() {
        if (type != ELEMENT_NODE && type != DOCUMENT_NODE) {
            return value == null ? null : toStr(value);
        }
        StringBuilder sb = null;
        // Only direct text and CDATA children, not descendants; an element without any gives "",
        // never null.
        for (AXml c : kids()) {
            if (c.type == TEXT_NODE || c.type == CDATA_SECTION_NODE) {
                (sb == null ? sb = new StringBuilder() : sb).append(c.getTextValue());
            }
        }
        return sb == null ? "" : sb.toString();
    }

    /** Replaces the text children of an element by one text node with the value. */
    public AXml setTextValue(String text) {
        if (type != ELEMENT_NODE) {
            value = text;
            return this;
        }
        // With null every text child is removed; otherwise the first text or CDATA child takes the
        // text and later ones are removed. The list is copied because removing changes it.
        boolean set = text == null;
        for (AXml c : new ArrayList<>(kids())) {
            if (c.type == TEXT_NODE || c.type == CDATA_SECTION_NODE) {
                if (set) {
                    c.remove();
                } else {
                    c.value = text;
                    set = true;
                }
            }
        }
        // No text child existed: one is appended after the other children.
        if (!set) {
            appendChild(createTextNode(text));
        }
        fireModified();
        return this;
    }

    /** All text of this node and its descendants joined. */
    public String getAllTextValues() {
        StringBuilder sb = new StringBuilder();
        allText(sb);
        return sb.toString();
    }

    void allText(StringBuilder sb) {
        // Depth first, in document order, text and CDATA only.
        if (type == TEXT_NODE || type == CDATA_SECTION_NODE) {
            sb.append(getTextValue());
        }
        for (AXml c : kids()) {
            c.allText(sb);
        }
    }

    // ---------------------------------------------------------------- tree

    final List<AXml> kids() {
        // The live list, not a copy; callers that change children iterate over a copy.
        return children == null ? Collections.<AXml>emptyList() : children;
    }

    @Override
    public AXml getFirstChild() {
        return children == null || children.isEmpty() ? null : children.get(0);
    }

    @Override
    public AXml getNextSibling() {
        if (parent == null) {
            return null;
        }
        List<AXml> l = parent.children;
        // Setting the next node's hint makes stepping through siblings constant time instead of a
        // scan each step.
        int i = indexIn(l);
        if (i + 1 < l.size()) {
            AXml next = l.get(i + 1);
            next.pos = i + 1;
            return next;
        }
        return null;
    }

    public AXml getPreviousSibling() {
        if (parent == null) {
            return null;
        }
        int i = indexIn(parent.children);
        return i > 0 ? parent.children.get(i - 1) : null;
    }

    /** The index of this node in its parent's children; the last index found is tried first. */
    private int indexIn(List<AXml> l) {
        // Compared by identity, since a node equal to another must not count as it; falls back to
        // a scan when children moved.
        if (pos < l.size() && l.get(pos) == this) {
            return pos;
        }
        for (int i = 0; i < l.size(); i++) {
            if (l.get(i) == this) {
                pos = i;
                return i;
            }
        }
        return -1;
    }

    public AXml getFirstChildElement() {
        for (AXml c : kids()) {
            if (c.type == ELEMENT_NODE) {
                return c;
            }
        }
        return null;
    }

    public AXml getNextSiblingElement() {
        AXml x = getNextSibling();
        while (x != null && x.type != ELEMENT_NODE) {
            x = x.getNextSibling();
        }
        return x;
    }

    public AXml getPreviousSiblingElement() {
        AXml x = getPreviousSibling();
        while (x != null && x.type != ELEMENT_NODE) {
            x = x.getPreviousSibling();
        }
        return x;
    }

    public AXml getParentNode() {
        return parent;
    }

    /**
     * The path of element names from the root element (excluded) to this one, e.g. "a.b", as
     * {@link #find(String)} takes it.
     */
    public String getKey() {
        AXml r = getRootNode();
        // The document element is excluded too: for document/a/b/c, c.getKey() gives "b.c" and
        // a.getKey() gives "".
        return getKey(r.type == DOCUMENT_NODE ? r.getFirstChildElement() : r, null);
    }

    /** The path from the ancestor root (excluded) to this element, with "@attr" when attr is given. */
    public String getKey(AXml root, String attr) {
        StringBuilder sb = new StringBuilder();
        // Stops below root or at the first non-element (a document). Example: c under a/b with
        // getKey(a, "id") gives "b.c@id".
        for (AXml x = this; x != null && x != root && x.type == ELEMENT_NODE; x = x.parent) {
            sb.insert(0, sb.length() > 0 ? x.name + "." : x.name);
        }
        return attr == null ? sb.toString() : sb + "@" + attr;
    }

    /** The topmost ancestor (or this). */
    public AXml getRootNode() {
        AXml x = this;
        while (x.parent != null) {
            x = x.parent;
        }
        return x;
    }

    /** The document this node belongs to, or null when its tree has none. */
    public AXml getDocumentNode() {
        AXml r = getRootNode();
        return r.type == DOCUMENT_NODE ? r : null;
    }

    public int countChildElements() {
        int n = 0;
        for (AXml c : kids()) {
            if (c.type == ELEMENT_NODE) {
                n++;
            }
        }
        return n;
    }

    /** Appends the child, detaching it from its former parent. Returns the child. */
    public AXml appendChild(AXml child) {
        // Index -1 means at the end.
        return insertAt(-1, child);
    }

    public AXml appendChild(Xml child) {
        return appendChild((AXml) child);
    }

    /** Moves all children of the given node to the end of this node. */
    public AXml appendChildren(AXml from) {
        for (AXml c : new ArrayList<>(from.kids())) {
            appendChild(c);
        }
        return this;
    }

    public AXml appendNewChild(String name) {
        return appendChild(createElement(name));
    }

    /** Inserts the node right after this one. Returns the inserted node. */
    public AXml insertAfter(AXml node) {
        checkParent();
        // Detached first: if node is a sibling, removing it can shift this node's index, which is
        // taken afterwards.
        node.detach();
        return parent.insertAt(indexIn(parent.children) + 1, node);
    }

    /** Inserts the node right before this one. Returns the inserted node. */
    public AXml insertBefore(AXml node) {
        checkParent();
        node.detach();
        return parent.insertAt(indexIn(parent.children), node);
    }

    /** Puts the node in the place of this one, which is detached. Returns the new node. */
    public AXml replace(AXml node) {
        checkParent();
        AXml p = parent;
        // Order matters: node may be a sibling before this one, so it is removed before this index
        // is taken, and this is removed only then.
        node.detach();
        int i = indexIn(p.children);
        detach();
        p.insertAt(i, node);
        return node;
    }

    private void checkParent() {
        if (parent == null) {
            throw new CXmlException("node has no parent: " + name);
        }
    }

    AXml insertAt(int index, AXml child) {
        // Appending this node or one of its ancestors would make a cycle.
        if (child == this || isAncestor(child)) {
            throw new CXmlException("cannot append node to itself: " + child.name);
        }
        child.detach();
        if (child.type == DOCUMENT_NODE && !child.name.equals("#document")) {
            // a renamed document node put under another node stands there as an element of its name
            child.type = ELEMENT_NODE;
        }
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(index < 0 ? children.size() : index, child);
        child.parent = this;
        // The tracker is told after linking, so it sees child.parent set.
        if (dataInterface instanceof DXml) {
            ((DXml) dataInterface).added(this, child);
        }
        return child;
    }

    private boolean isAncestor(AXml x) {
        for (AXml p = parent; p != null; p = p.parent) {
            if (p == x) {
                return true;
            }
        }
        return false;
    }

    void detach() {
        if (parent != null) {
            AXml p = parent;
            // The index is taken before parent is cleared; the tracker is told after the removal.
            p.children.remove(indexIn(p.children));
            parent = null;
            if (p.dataInterface instanceof DXml) {
                ((DXml) p.dataInterface).removed(p, this);
            }
        }
    }

    /**
     * Removes this node from its parent. On a tree with change tracking ({@link DXml}) a node
     * not new is only marked deleted. Returns this node.
     */
    public AXml remove() {
        // A node of a change tracked tree may stay in the tree, marked deleted; callers must not
        // assume it is detached.
        DXml d = DXml.cast(this);
        if (d != null) {
            d.delete();
        } else {
            detach();
        }
        return this;
    }

    /** Removes the attribute (path ending in '@name') or all elements at the path. */
    public AXml remove(String path) {
        Path p = Path.of(path);
        if (p.attr != null) {
            for (AXml x : p.elements(this)) {
                x.setAttr(p.attr, (Object) null);
            }
        } else {
            for (AXml x : p.elements(this)) {
                x.remove();
            }
        }
        return this;
    }

    /** Removes the elements at the path whose attribute or text equals the value. */
    public AXml remove(String path, String value) {
        Path p = Path.of(path);
        for (AXml x : p.elements(this)) {
            // A null value throws NullPointerException; elements lacking the attribute are kept.
            if (value.equals(p.valueOf(x))) {
                x.remove();
            }
        }
        return this;
    }

    public AXml removeAllChildNodes() {
        // detach, not remove: tracked nodes are dropped, not marked deleted, though the tracker is
        // still told.
        for (AXml c : new ArrayList<>(kids())) {
            c.detach();
        }
        return this;
    }

    public AXml removeAttributes() {
        if (attrs != null) {
            attrs.clear();
            fireModified();
        }
        return this;
    }

    /** Joins adjacent text nodes and drops empty ones in this subtree. Returns this. */
    public AXml normalize() {
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                AXml c = children.get(i);
                if (c.type == TEXT_NODE) {
                    // Only plain text nodes merge; CDATA sections break a run and are kept.
                    while (i + 1 < children.size() && children.get(i + 1).type == TEXT_NODE) {
                        c.value = c.getTextValue() + children.get(i + 1).getTextValue();
                        // Removed straight from the list, so no tracker is told of merged or
                        // dropped nodes.
                        children.remove(i + 1).parent = null;
                    }
                    if (c.value == null || c.getTextValue().isEmpty()) {
                        // i-- so the child that moves into this index is looked at next.
                        children.remove(i--).parent = null;
                    }
                } else {
                    c.normalize();
                }
            }
        }
        return this;
    }

    // ---------------------------------------------------------------- clone

    /** Deep copy keeping stored attribute values and change tracking as they are. */
    public AXml cloneDeep() {
        // Stored values (change tracking values included) are kept; the tracker is then attached
        // to the copy.
        AXml c = copy(true, false);
        DXml d = DXml.cast(this);
        if (d != null) {
            DXml.attachCopy(this, c);
        }
        return c;
    }

    /**
     * Deep copy without change tracking: current values, but an element tracked by a plain
     * {@link DXml} (not a data object) keeps its stored values, so tracking attached again sees
     * its changes.
     */
    @Override
    public AXml cloneMutableDeep() {
        return copy(true, true);
    }

    /** The node with its attributes, without children. */
    public AXml cloneMutableFlat() {
        return copy(false, true);
    }

    AXml copy(boolean deep, boolean plain) {
        AXml c = new CXml(type, name);
        c.value = value;
        if (attrs != null) {
            c.attrs = new ArrayList<>(attrs.size());
            for (Attr a : attrs) {
                // The class is compared exactly, so a subclass of DXml (a data object) gets
                // current values.
                boolean keep = !plain || dataInterface != null && dataInterface.getClass() == DXml.class;
                // Bound to the copy, so its getNextSibling and setNodeValue act on the copy, not
                // on this node.
                c.attrs.add(c.new Attr(a.name, keep ? a.value : DXml.UpdateValue.current(a.value)));
            }
        }
        if (deep && children != null) {
            c.children = new ArrayList<>(children.size());
            for (AXml k : children) {
                AXml kc = k.copy(true, plain);
                // Linked directly, not through insertAt: no detaching and no tracker events; the
                // copy has no data interface.
                kc.parent = c;
                c.children.add(kc);
            }
        }
        return c;
    }

    // ---------------------------------------------------------------- data interface

    /** The object bound to this node: a {@link DXml} change tracker, a data object, or null. */
    public Object getDataInterface() {
        return dataInterface;
    }

    public void setDataInterface(Object dataInterface) {
        this.dataInterface = dataInterface;
    }

    public void removeDataInterface() {
        this.dataInterface = null;
    }

    void fireModified() {
        if (DXml.cast(this) != null) {
            CXmlEventManager.fire(this, 0, this, null, null);
        }
    }

    // ---------------------------------------------------------------- attributes

    Attr attr(String name) {
        if (attrs != null) {
            for (Attr a : attrs) {
                if (a.name.equals(name)) {
                    return a;
                }
            }
        }
        return null;
    }

    /** The stored value, which on change tracked trees may be a {@link DXml.UpdateValue}. */
    public Object getDataAttr(String name) {
        Attr a = attr(name);
        return a == null ? null : a.value;
    }

    /** Stores the value as it is, without change tracking; null removes the attribute. */
    public AXml setDataAttr(String name, Object value) {
        // A new attribute goes at the end; an existing one keeps its place.
        Attr a = attr(name);
        if (value == null) {
            if (a != null) {
                attrs.remove(a);
            }
        } else if (a != null) {
            a.value = value;
        } else {
            if (attrs == null) {
                attrs = new ArrayList<>(4);
            }
            attrs.add(new Attr(name, value));
        }
        return this;
    }

    public AXml setDataAttr(String name, int value) {
        // Stored as a string, as setAttr does, so reads see the same form.
        return setDataAttr(name, (Object) String.valueOf(value));
    }

    public AXml setDataAttr(String name, boolean value) {
        return setDataAttr(name, (Object) String.valueOf(value));
    }

    public Object getAttrObject(String name) {
        return DXml.UpdateValue.current(getDataAttr(name));
    }

    @Override
    public String getAttr(String name) {
        Object v = getAttrObject(name);
        return v == null ? null : toStr(v);
    }

    @Override
    public String getAttr(String name, String def) {
        String v = getAttr(name);
        return v == null ? def : v;
    }

    public boolean getAttrBoolean(String name) {
        return getAttrBoolean(name, false);
    }

    @Override
    public boolean getAttrBoolean(String name, boolean def) {
        return toBoolean(getAttrObject(name), def);
    }

    public int getAttrInt(String name) {
        return getAttrInt(name, 0);
    }

    @Override
    public int getAttrInt(String name, int def) {
        Object v = getAttrObject(name);
        Number n = toNumber(v);
        // a flag written by setAttr(name, boolean) reads as 1 or 0
        if (n == null && v != null) {
            String flag = toStr(v).trim();
            if (flag.equalsIgnoreCase("true") || flag.equalsIgnoreCase("false")) {
                return flag.equalsIgnoreCase("true") ? 1 : 0;
            }
        }
        return n == null ? def : n.intValue();
    }

    public long getAttrLong(String name) {
        return getAttrLong(name, 0L);
    }

    public long getAttrLong(String name, long def) {
        Number n = toNumber(getAttrObject(name));
        return n == null ? def : n.longValue();
    }

    public double getAttrDouble(String name) {
        return getAttrDouble(name, 0d);
    }

    @Override
    public double getAttrDouble(String name, double def) {
        Number n = toNumber(getAttrObject(name));
        return n == null ? def : n.doubleValue();
    }

    public float getAttrFloat(String name, float def) {
        return (float) getAttrDouble(name, def);
    }

    /** The attribute as xs:dateTime/date converted to a Date, or null. */
    public Date getAttrDate(String name) {
        Object v = getAttrObject(name);
        if (v instanceof Date) {
            return (Date) v;
        }
        // A stored Date is returned as is; text is parsed as xs:dateTime or xs:date.
        return v == null ? null : XsDateTime.fromString(toStr(v)).toDate2();
    }

    /**
     * Sets the attribute (null removes it). On change tracked trees the former value is kept in a
     * {@link DXml.UpdateValue} and listeners are told.
     */
    public AXml setAttr(String name, Object value) {
        DXml d = DXml.cast(this);
        if (d != null) {
            d.setAttr(this, name, value);
        } else {
            setDataAttr(name, value);
        }
        return this;
    }

    @Override
    public AXml setAttr(String name, String value) {
        return setAttr(name, (Object) value);
    }

    public AXml setAttr(String name, int value) {
        return setAttr(name, (Object) String.valueOf(value));
    }

    public AXml setAttr(String name, long value) {
        return setAttr(name, (Object) String.valueOf(value));
    }

    public AXml setAttr(String name, boolean value) {
        return setAttr(name, (Object) String.valueOf(value));
    }

    @Override
    public AXml setAttr(String name, double value) {
        return setAttr(name, (Object) String.valueOf(value));
    }

    public AXml setAttr(String name, float value) {
        return setAttr(name, (Object) String.valueOf(value));
    }

    /** Adds the attribute at the end, as the parser does. */
    public AXml appendAttribute(String name, String value) {
        return setDataAttr(name, value);
    }

    public AXml appendAttribute(String name, int value) {
        return setDataAttr(name, value);
    }

    public String[] getAttrNames() {
        // In the order the attributes were added.
        String[] names = new String[attrs == null ? 0 : attrs.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = attrs.get(i).name;
        }
        return names;
    }

    public List<Node> getAttributes() {
        // A new list holding the same attribute nodes; changing the list leaves the element as it
        // is.
        return attrs == null ? Collections.<Node>emptyList() : new ArrayList<Node>(attrs);
    }

    @Override
    public Node getAttrNode(String name) {
        return attr(name);
    }

    public Node getFirstAttrNode() {
        return attrs == null || attrs.isEmpty() ? null : attrs.get(0);
    }

    // ---------------------------------------------------------------- paths

    /** The first element at the path; with an attribute, the first one having it. */
    public AXml find(String path) {
        Path p = Path.of(path);
        for (AXml x : p.elements(this)) {
            if (p.attr == null || x.getAttrObject(p.attr) != null) {
                return x;
            }
        }
        return null;
    }

    /** The first element at the path whose attribute (or text) equals the value. */
    public AXml find(String path, String value) {
        Path p = Path.of(path);
        for (AXml x : p.elements(this)) {
            // Element text is "" rather than null, so a null value only matches on an attribute
            // path where the attribute is missing.
            if (value == null ? p.valueOf(x) == null : value.equals(p.valueOf(x))) {
                return x;
            }
        }
        return null;
    }

    /** The first element at the path whose attributes have all the values. */
    public AXml find(String path, String[] attrNames, String[] values) {
        for (AXml x : Path.of(path).elements(this)) {
            boolean ok = true;
            // values must be at least as long as attrNames; a null value asks for a missing
            // attribute.
            for (int i = 0; ok && i < attrNames.length; i++) {
                ok = values[i] == null ? x.getAttr(attrNames[i]) == null : values[i].equals(x.getAttr(attrNames[i]));
            }
            if (ok) {
                return x;
            }
        }
        return null;
    }

    /** Like {@link #find(String)} but throws a {@link CXmlException} when nothing is found. */
    public AXml findEx(String path) {
        AXml x = find(path);
        if (x == null) {
            throw new CXmlException("element not found: " + path + " in " + name);
        }
        return x;
    }

    public AXml findEx(String path, String value) {
        AXml x = find(path, value);
        if (x == null) {
            throw new CXmlException("element not found: " + path + "=" + value + " in " + name);
        }
        return x;
    }

    /** All child elements. */
    public XmlIterator<AXml> findAll() {
        List<AXml> l = new ArrayList<>();
        for (AXml c : kids()) {
            if (c.type == ELEMENT_NODE) {
                l.add(c);
            }
        }
        return new XmlIterator<>(l);
    }

    /** All elements at the path; with an attribute, those having it. */
    public XmlIterator<AXml> findAll(String path) {
        Path p = Path.of(path);
        List<AXml> l = new ArrayList<>();
        for (AXml x : p.elements(this)) {
            if (p.attr == null || x.getAttrObject(p.attr) != null) {
                l.add(x);
            }
        }
        return new XmlIterator<>(l);
    }

    /** The next sibling element of the same name. */
    public AXml findNext() {
        return findNext(name);
    }

    /** The next sibling element of the given name. */
    public AXml findNext(String name) {
        AXml x = getNextSiblingElement();
        while (x != null && !Path.matches(name, x.name)) {
            x = x.getNextSiblingElement();
        }
        return x;
    }

    public int count(String path) {
        int n = 0;
        for (AXml x : findAll(path)) {
            n++;
        }
        return n;
    }

    /** The first node an XPath expression selects from this node, or null. */
    public AXml findX(String xpath) {
        for (AXml x : findAllX(xpath)) {
            return x;
        }
        return null;
    }

    /** The nodes an XPath expression selects from this node. */
    public Iterable<AXml> findAllX(String xpath) {
        return XPathType.toAXmls(new XPathParser().parse(xpath).eval(new XPathContext(this)));
    }

    /**
     * The elements at the path, created where missing; "name&lt;*&gt;" steps always append a
     * new element, "name&lt;n&gt;" steps take the n-th element of that name (0-based), appending
     * elements up to it. Returns the last element.
     */
    @Override
    public AXml create(String path) {
        Path p = Path.of(path);
        AXml x = this;
        // Example: "a<2>" on an element without a's appends three and returns the third; "a<*>.b"
        // appends a new a and creates b inside it.
        for (int i = 0; i < p.steps.length; i++) {
            if (p.isNew[i]) {
                x = x.appendNewChild(p.steps[i]);
                continue;
            }
            AXml next;
            // A plain step (-1) takes the first element of that name.
            while ((next = x.child(p.steps[i], Math.max(0, p.index[i]))) == null) {
                x.appendNewChild(p.steps[i]);
            }
            x = next;
        }
        return x;
    }

    /** The n-th child element of that name (0-based), or null. */
    AXml child(String n, int index) {
        for (AXml c : kids()) {
            // index counts down only on matching elements, so it is 0-based among elements of that
            // name.
            if (c.type == ELEMENT_NODE && Path.matches(n, c.name) && index-- == 0) {
                return c;
            }
        }
        return null;
    }

    /** The attribute or text at the path, or null when missing. */
    public String get(String path) {
        Object v = getObject(path);
        return v == null ? null : toStr(v);
    }

    public String get(String path, String def) {
        String v = get(path);
        return v == null ? def : v;
    }

    /** Like {@link #get(String)} but throws a {@link CXmlException} when missing. */
    public String getEx(String path) {
        String v = get(path);
        if (v == null) {
            throw new CXmlException("value not found: " + path + " in " + name);
        }
        return v;
    }

    /**
     * The stored value at the path, change tracking values included; on a change tracked element
     * an unchanged value comes as a {@link DXml.UpdateValue} too.
     */
    public Object getData(String path) {
        if (path == null) {
            return null;
        }
        Path p = Path.of(path);
        AXml x = find(path);
        // With an attribute, find returns the first element having it; text paths give "" rather
        // than null for existing elements.
        Object v = x == null ? null : p.attr != null ? x.getDataAttr(p.attr) : x.getTextValue();
        // On tracked elements a plain value is wrapped, so callers always get an UpdateValue
        // there.
        return v != null && !(v instanceof DXml.UpdateValue) && x.getDataInterface() instanceof DXml ? new DXml.UpdateValue(v, v) : v;
    }

    /** The value object at the path: the attribute as stored or the text. */
    public Object getObject(String path) {
        return DXml.UpdateValue.current(getData(path));
    }

    public XsDateTime getXsDateTime(String path) {
        String v = get(path);
        return v == null ? null : XsDateTime.fromString(v);
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        return toBoolean(getObject(path), def);
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        Number n = toNumber(getObject(path));
        return n == null ? def : n.intValue();
    }

    public Integer getInteger(String path) {
        Number n = toNumber(getObject(path));
        return n == null ? null : n.intValue();
    }

    public int getIntEx(String path) {
        // The cast keeps only the low 32 bits of a value beyond int range.
        return (int) toNumberEx(path);
    }

    public long getLong(String path, long def) {
        Number n = toNumber(getObject(path));
        return n == null ? def : n.longValue();
    }

    public long getLongEx(String path) {
        return toNumberEx(path);
    }

    private long toNumberEx(String path) {
        String v = getEx(path);
        try {
            // Strict: "1.5" throws here, while getInt reads it as 1.
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            throw new CXmlException("not a number: " + path + "=" + v);
        }
    }

    public double getDouble(String path) {
        return getDouble(path, 0d);
    }

    public double getDouble(String path, double def) {
        Number n = toNumber(getObject(path));
        return n == null ? def : n.doubleValue();
    }

    public float getFloat(String path) {
        return getFloat(path, 0f);
    }

    public float getFloat(String path, float def) {
        return (float) getDouble(path, def);
    }

    /** Sets the attribute or text at the path, creating the elements. Returns that element. */
    public AXml put(String path, Object value) {
        Path p = Path.of(path);
        // The attribute part is stripped; "<*>" steps append new elements on every put.
        AXml x = create(p.elementPath);
        if (p.attr != null) {
            x.setAttr(p.attr, value);
        } else {
            x.setTextValue(value == null ? null : toStr(value));
        }
        return x;
    }

    public AXml put(String path, int value) {
        return put(path, (Object) String.valueOf(value));
    }

    public AXml put(String path, long value) {
        return put(path, (Object) String.valueOf(value));
    }

    public AXml put(String path, boolean value) {
        return put(path, (Object) String.valueOf(value));
    }

    public AXml put(String path, double value) {
        return put(path, (Object) String.valueOf(value));
    }

    public AXml put(String path, float value) {
        return put(path, (Object) String.valueOf(value));
    }

    /**
     * Replaces tokens prefix+name+suffix in all attribute values and texts of this subtree by
     * the values of the map; unknown names are left as they are.
     */
    public AXml replaceTokens(Map<?, ?> values, String prefix, String suffix) {
        return replaceTokens(values, prefix, suffix, null);
    }

    /** As {@link #replaceTokens(Map, String, String)}; unknown names go to missing if given. */
    public AXml replaceTokens(Map<?, ?> values, String prefix, String suffix, List<String> missing) {
        if (attrs != null) {
            for (Attr a : attrs) {
                // Only string values; numbers and dates stored as objects are left.
                if (a.value instanceof String) {
                    a.value = replaceTokens((String) a.value, values, prefix, suffix, missing);
                }
            }
        }
        // Only text and CDATA; comments and processing instructions are left.
        if (value instanceof String && (type == TEXT_NODE || type == CDATA_SECTION_NODE)) {
            value = replaceTokens((String) value, values, prefix, suffix, missing);
        }
        for (AXml c : kids()) {
            c.replaceTokens(values, prefix, suffix, missing);
        }
        return this;
    }

    static String replaceTokens(String s, Map<?, ?> values, String prefix, String suffix, List<String> missing) {
        int i = s.indexOf(prefix);
        if (i < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        while (i >= 0) {
            // A prefix with no suffix after it ends the scan; the rest is kept as is.
            int j = s.indexOf(suffix, i + prefix.length());
            if (j < 0) {
                break;
            }
            // Example: "${a}-${b}" with a=1 gives "1-${b}" and adds "b" to missing. Inserted
            // values are not scanned again.
            String key = s.substring(i + prefix.length(), j);
            Object v = values.get(key);
            sb.append(s, from, i);
            if (v != null) {
                sb.append(v);
            } else {
                sb.append(s, i, j + suffix.length());
                if (missing != null) {
                    missing.add(key);
                }
            }
            from = j + suffix.length();
            i = s.indexOf(prefix, from);
        }
        return sb.append(s.substring(from)).toString();
    }

    // ---------------------------------------------------------------- output

    @Override
    public String toString() {
        return CXmlUtil.toString(this, null);
    }

    /** With an XML declaration naming the encoding. */
    public String toString(String encoding) {
        return toString(encoding, false);
    }

    /** @param encoding for an XML declaration, none when null; @param pretty indented */
    public String toString(String encoding, boolean pretty) {
        CXmlUtil.ExportOptions o = new CXmlUtil.ExportOptions();
        o.encoding = encoding;
        o.pretty = pretty;
        return CXmlUtil.toString(this, o);
    }

    public String toString(CXmlUtil.ExportOptions options) {
        return CXmlUtil.toString(this, options);
    }

    public String toStringPretty() {
        return toString(null, true);
    }

    /** Indented, with an XML declaration naming the encoding. */
    public String toStringPretty(String encoding) {
        return toString(encoding, true);
    }

    public byte[] toBytes(String encoding) {
        try {
            // Same encoding for the declaration and the bytes, so the text reads back as declared.
            return toString(encoding).getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            throw new CXmlException(e);
        }
    }

    public void exportXml(File file, String encoding) throws IOException {
        java.nio.file.Files.write(file.toPath(), toBytes(encoding));
    }

    /** Writes the node indented. */
    public void exportXmlPretty(File file, String encoding) throws IOException {
        java.nio.file.Files.write(file.toPath(), toStringPretty(encoding).getBytes(encoding));
    }

    // ---------------------------------------------------------------- values

    static String toStr(Object v) {
        if (v instanceof Date) {
            // Dates are written as xs:dateTime so getAttrDate reads them back.
            return XsDateTime.fromDate((Date) v).toString();
        }
        return v.toString();
    }

    static Number toNumber(Object v) {
        if (v == null || v instanceof Number) {
            return (Number) v;
        }
        String s = toStr(v).trim();
        try {
            // Long first keeps integers exact; "1.5" and "1e3" come as Double, "abc" as null.
            return Long.valueOf(s);
        } catch (NumberFormatException e) {
            try {
                return Double.valueOf(s);
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }

    static boolean toBoolean(Object v, boolean def) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        String s = v == null ? "" : toStr(v).trim();
        // Anything else, including "" and null, gives def.
        if (s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("yes")) {
            return true;
        }
        if (s.equalsIgnoreCase("false") || s.equals("0") || s.equalsIgnoreCase("no")) {
            return false;
        }
        return def;
    }

    /** An attribute of an element as a node. */
    final class Attr implements Node, Serializable {
        private static final long serialVersionUID = 1L;
        final String name;
        Object value;

        Attr(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public Node getNodeImpl() {
            return this;
        }

        @Override
        public short getNodeType() {
            return ATTRIBUTE_NODE;
        }

        @Override
        public String getNodeName() {
            return name;
        }

        @Override
        public String getNodeValue() {
            Object v = getNodeValueObject();
            return v == null ? null : toStr(v);
        }

        @Override
        public Object getNodeValueObject() {
            return DXml.UpdateValue.current(value);
        }

        @Override
        public void setNodeValue(Object value) {
            AXml.this.setAttr(name, value);
        }

        @Override
        public Node getAttrNode(String name) {
            return null;
        }

        @Override
        public Node getFirstChild() {
            return null;
        }

        @Override
        public Node getNextSibling() {
            // Attr does not override equals, so indexOf finds this node by identity.
            int i = attrs.indexOf(this);
            return i >= 0 && i + 1 < attrs.size() ? attrs.get(i + 1) : null;
        }

        /** A detached attribute node. */
        @Override
        public AXml cloneMutableDeep() {
            AXml x = new CXml(ATTRIBUTE_NODE, name);
            x.value = getNodeValueObject();
            return x;
        }

        @Override
        public String toString() {
            return name + "=\"" + getNodeValue() + "\"";
        }
    }

    /** A parsed element path. */
    static final class Path {
        final String elementPath;
        final String[] steps;
        final boolean[] isNew;
        /** The index of a "name&lt;n&gt;" step, -1 for a plain step. */
        final int[] index;
        final String attr;

        private Path(String path) {
            // The first '@' splits; "@url" has no element part and names this element's attribute.
            int at = path.indexOf('@');
            elementPath = at < 0 ? path : path.substring(0, at);
            attr = at < 0 ? null : path.substring(at + 1);
            // "a..b" gives an empty step, which matches no element.
            steps = elementPath.isEmpty() ? new String[0] : elementPath.split("\\.");
            isNew = new boolean[steps.length];
            index = new int[steps.length];
            for (int i = 0; i < steps.length; i++) {
                index[i] = -1;
                int lt = steps[i].indexOf('<');
                // "<*>" is checked before an index; lt > 0 keeps a step starting with '<' literal.
                // "a<x>" throws NumberFormatException.
                if (steps[i].endsWith("<*>")) {
                    steps[i] = steps[i].substring(0, steps[i].length() - 3);
                    isNew[i] = true;
                } else if (lt > 0 && steps[i].endsWith(">")) {
                    index[i] = Integer.parseInt(steps[i].substring(lt + 1, steps[i].length() - 1));
                    steps[i] = steps[i].substring(0, lt);
                }
            }
        }

        /** No path (null) is the element itself, as the editor's widget models use it. */
        static Path of(String path) {
            return new Path(path != null ? path : "");
        }

        static boolean matches(String step, String name) {
            // "*" matches any element; names compare exactly, prefix included.
            return step.equals(name) || step.equals("*");
        }

        /** All elements the element part selects, in document order. */
        List<AXml> elements(AXml from) {
            List<AXml> l = new ArrayList<>();
            collect(from, 0, l);
            return l;
        }

        private void collect(AXml x, int i, List<AXml> out) {
            if (i == steps.length) {
                out.add(x);
                return;
            }
            int n = 0;
            for (AXml c : x.kids()) {
                // n counts only when an index is given, and anew under each parent: "a<1>.b" takes
                // the second a in each parent.
                if (c.type == ELEMENT_NODE && matches(steps[i], c.name) && (index[i] < 0 || n++ == index[i])) {
                    collect(c, i + 1, out);
                }
            }
        }

        String valueOf(AXml x) {
            return attr != null ? x.getAttr(attr) : x.getTextValue();
        }
    }
}
