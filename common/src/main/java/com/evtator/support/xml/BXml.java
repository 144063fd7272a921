package com.evtator.support.xml;

/**
 * A node held in a {@link BXmlStore}. Made with {@link #BXml(BXmlStore, int)} or
 * {@link #BXml(BXml)} it is a cursor on a stored node: it reads and changes that node and can move
 * to its first child or next sibling element.
 */
public class BXml extends CXml {

    private static final long serialVersionUID = 1L;

    private final BXmlStore store;
    /**
     * Not final, because a cursor changes its id on every move; a stored node keeps the id its
     * store gave it.
     */
    private int id;
    boolean root;

    BXml(BXmlStore store, short type, String name) {
        super(type, name);
        this.store = store;
        this.id = store.add(this);
    }

    /** A cursor on the node with the id. */
    public BXml(BXmlStore store, int id) {
        super(ELEMENT_NODE, null);
        this.store = store;
        moveTo(id);
    }

    /** A cursor on the node the other one stands on. */
    public BXml(BXml other) {
        this(other.store, other.id);
    }

    private BXml target() {
        return store.node(id);
    }

    /**
     * For a cursor, copies the target's fields and shares its child and attribute lists. The lists
     * are created on the target first, so both hold the same list objects.
     */
    private void moveTo(int id) {
        BXml t = store.node(id);
        this.id = id;
        // A stored node moved to its own id copies nothing.
        if (t != this) {
            type = t.type;
            name = t.name;
            value = t.value;
            parent = t.parent;
            if (t.children == null) {
                t.children = new java.util.ArrayList<>();
            }
            if (t.attrs == null) {
                t.attrs = new java.util.ArrayList<>();
            }
            children = t.children;
            attrs = t.attrs;
            root = t.root;
        }
    }

    /**
     * A stored node occupies its own slot in the store, so any other object at that id makes this
     * one a cursor.
     */
    private boolean isCursor() {
        return target() != this;
    }

    public BXmlStore getStore() {
        return store;
    }

    public int getId() {
        return id;
    }

    /** The id of the first child element, 0 when there is none. */
    public int getFirstChildID() {
        AXml c = target().getFirstChildElement();
        // 0 is never a real id, because slot 0 of the store is always null.
        return c instanceof BXml ? ((BXml) c).id : 0;
    }

    /** Moves to the first child element; false (staying) when there is none. */
    public boolean seekFirstChild() {
        int c = getFirstChildID();
        if (c == 0) {
            return false;
        }
        moveTo(c);
        return true;
    }

    /** Moves to the next sibling element; false (staying) when there is none. */
    public boolean seekNextSibling() {
        AXml s = target().getNextSiblingElement();
        if (!(s instanceof BXml)) {
            return false;
        }
        moveTo(((BXml) s).id);
        return true;
    }

    void copyInto(BXmlStore s, BXml parentCopy) {
        // Uses the private constructor, which fills the existing slot instead of appending, so the
        // copy keeps the same id.
        BXml c = new BXml(s, type, name, id);
        c.value = value;
        c.root = root;
        for (String n : getAttrNames()) {
            c.setDataAttr(n, getDataAttr(n));
        }
        if (parentCopy != null) {
            // Appending at the current size keeps the original child order.
            parentCopy.insertAt(parentCopy.kids().size(), c);
        }
        for (AXml k : kids()) {
            ((BXml) k).copyInto(s, c);
        }
    }

    /**
     * The slot must already exist, since set does not grow the list; BXmlStore.copy fills it with
     * nulls first.
     */
    private BXml(BXmlStore s, short type, String name, int id) {
        super(type, name);
        this.store = s;
        this.id = id;
        s.nodes.set(id, this);
    }

    /** A copy of the whole store; the result stands on this node's id there. */
    @Override
    public AXml cloneDeep() {
        // Copies every tree in the store, not just this subtree.
        return new BXml(store.copy(), id);
    }

    @Override
    public AXml getParentNode() {
        // Reads the target's parent, since the parent copied into a cursor can be out of date.
        return target().parent;
    }

    @Override
    public AXml getNextSibling() {
        return isCursor() ? target().getNextSibling() : super.getNextSibling();
    }

    @Override
    public AXml getPreviousSibling() {
        return isCursor() ? target().getPreviousSibling() : super.getPreviousSibling();
    }

    @Override
    public AXml setNodeName(String name) {
        // The cursor's own name is updated too, so getNodeName on the cursor matches the target.
        this.name = name;
        return isCursor() ? target().setNodeName(name) : this;
    }

    @Override
    public void setNodeValue(Object value) {
        if (isCursor()) {
            this.value = value;
            target().setNodeValue(value);
        } else {
            super.setNodeValue(value);
        }
    }

    @Override
    public AXml setDataAttr(String name, Object value) {
        return isCursor() ? target().setDataAttr(name, value) : super.setDataAttr(name, value);
    }

    @Override
    public AXml remove() {
        return isCursor() ? target().remove() : super.remove();
    }

    /** Puts the node in the place of this one; for a stored node from another store, a copy. */
    @Override
    public AXml replace(AXml node) {
        return isCursor() ? target().replace(node) : super.replace(node);
    }

    @Override
    public AXml insertAfter(AXml node) {
        return isCursor() ? target().insertAfter(node) : super.insertAfter(node);
    }

    @Override
    public AXml insertBefore(AXml node) {
        return isCursor() ? target().insertBefore(node) : super.insertBefore(node);
    }

    @Override
    AXml insertAt(int index, AXml child) {
        if (isCursor()) {
            return target().insertAt(index, child);
        }
        // Plain nodes, nodes of other stores and cursors are imported as new copies with new ids.
        // For a cursor, its target is copied, never the cursor object itself.
        if (!(child instanceof BXml) || ((BXml) child).store != store || ((BXml) child).isCursor()) {
            child = store.importXml(child instanceof BXml ? ((BXml) child).target() : child);
        }
        return super.insertAt(index, child);
    }
}
