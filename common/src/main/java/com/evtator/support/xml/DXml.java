package com.evtator.support.xml;

import java.io.Serializable;
import java.util.Objects;

/**
 * Change tracking bound to an element ({@link AXml#getDataInterface()}). In a transactional tree
 * attribute changes keep the former value ({@link UpdateValue}), removed elements are only
 * marked deleted and appended ones new. The new/deleted/modified/transactional flags and the
 * reference id are attributes in the namespace {@link #NS_URI}, so they travel with the XML.
 */
public class DXml implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String NS_PREFIX = "dxml";
    public static final String NS_URI = "http://www.evtator.com/xml/3.0.0/dxml";

    private static final String NEW = NS_PREFIX + ":new";
    private static final String DELETED = NS_PREFIX + ":deleted";
    private static final String MODIFIED = NS_PREFIX + ":modified";
    private static final String TRANSACTIONAL = NS_PREFIX + ":transactional";
    private static final String REF_ID = NS_PREFIX + ":ref-id";

    private AXml xml;
    /**
     * Not serialized; getEventManager(true) creates a new one on demand.
     */
    transient CXmlEventManager eventManager;

    /** Binds change tracking to the element. */
    protected DXml(AXml xml) {
        this.xml = xml;
        xml.setDataInterface(this);
    }

    /** Binds this change tracking to another element. */
    public void init(AXml xml) {
        if (this.xml != null && this.xml.getDataInterface() == this) {
            this.xml.setDataInterface(null);
        }
        this.xml = xml;
        xml.setDataInterface(this);
    }

    /** The element's change tracking, or null when it has none. */
    public static DXml cast(AXml xml) {
        // A null element, or a data interface of another type, gives null.
        Object d = xml == null ? null : xml.getDataInterface();
        return d instanceof DXml ? (DXml) d : null;
    }

    public static boolean isDXml(AXml xml) {
        return cast(xml) != null;
    }

    public AXml xml() {
        return xml;
    }

    /** Binds change tracking to every element of the tree, not transactional. */
    public static void attachDXml(AXml xml) {
        attach(xml, false);
    }

    /** Binds transactional change tracking to every element of the tree. */
    public static void attachDXmlTransactional(AXml xml) {
        attach(xml, true);
    }

    /**
     * Only elements get tracking; an existing one is kept, but its transactional flag is
     * overwritten in every element.
     */
    private static void attach(AXml xml, boolean transactional) {
        if (xml.getNodeType() == Node.ELEMENT_NODE) {
            if (!(xml.getDataInterface() instanceof DXml)) {
                new DXml(xml);
            }
            setTransactional(xml, transactional);
        }
        for (AXml c : xml.kids()) {
            attach(c, transactional);
        }
    }

    /** Removes change tracking from the tree; flags and values stay as they are. */
    public static void detachDXml(AXml xml) {
        // Data interfaces of other types are left in place.
        if (xml.getDataInterface() instanceof DXml) {
            xml.setDataInterface(null);
        }
        for (AXml c : xml.kids()) {
            detachDXml(c);
        }
    }

    /**
     * The copy must have the same children in the same order as the original.
     */
    static void attachCopy(AXml from, AXml copy) {
        if (from.getDataInterface() instanceof DXml) {
            new DXml(copy);
        }
        for (int i = 0; i < from.kids().size(); i++) {
            attachCopy(from.kids().get(i), copy.kids().get(i));
        }
    }

    /** Declares the namespace of the flag attributes on the element. */
    public static void addNamespaceDecl(AXml xml) {
        xml.addNamespaceDecl(NS_URI, NS_PREFIX);
    }

    public CXmlEventManager getEventManager(boolean create) {
        if (eventManager == null && create) {
            eventManager = new CXmlEventManager(xml);
        }
        return eventManager;
    }

    // ------------------------------------------------------------ flags

    /** The state of an element. */
    public static final class Flags {
        public final boolean isNew;
        public final boolean isDeleted;
        public final boolean isModified;

        Flags(boolean isNew, boolean isDeleted, boolean isModified) {
            this.isNew = isNew;
            this.isDeleted = isDeleted;
            this.isModified = isModified;
        }
    }

    public static Flags getFlags(AXml xml) {
        return new Flags(isNew(xml), isDeleted(xml), isModified(xml));
    }

    private static boolean flag(AXml xml, String name) {
        // Only the exact text "true" counts; a missing attribute or a null element gives false.
        return xml != null && "true".equals(xml.getAttr(name));
    }

    private static void setFlag(AXml xml, String name, boolean on) {
        // Nothing is written and no event fires when the flag is unchanged; switching off removes
        // the attribute rather than writing "false".
        if (flag(xml, name) != on) {
            xml.setDataAttr(name, on ? "true" : null);
            // Changes of the transactional flag fire no event.
            if (!TRANSACTIONAL.equals(name)) {
                CXmlEventManager.fire(xml, 4, xml, null, null);
            }
        }
    }

    public static boolean isNew(AXml xml) {
        return flag(xml, NEW);
    }

    public static boolean isDeleted(AXml xml) {
        return flag(xml, DELETED);
    }

    /**
     * Only the flag; the instance method also counts changed attributes.
     */
    static boolean isModified(AXml xml) {
        return flag(xml, MODIFIED);
    }

    public static boolean isTransactional(AXml xml) {
        return flag(xml, TRANSACTIONAL);
    }

    public static void setNew(AXml xml, boolean on) {
        setFlag(xml, NEW, on);
    }

    public static void setDeleted(AXml xml, boolean on) {
        setFlag(xml, DELETED, on);
    }

    public static void setModified(AXml xml, boolean on) {
        setFlag(xml, MODIFIED, on);
    }

    public static void setTransactional(AXml xml, boolean on) {
        setFlag(xml, TRANSACTIONAL, on);
    }

    /**
     * Also true when any attribute holds a pair whose former and current values differ.
     */
    public static boolean isNewDeletedOrModified(AXml xml) {
        if (isNew(xml) || isDeleted(xml) || isModified(xml)) {
            return true;
        }
        String[] names = xml.getAttrNames();
        for (String n : names) {
            if (UpdateValue.isModified(xml.getDataAttr(n))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNewDeletedOrModifiedRecursive(AXml xml) {
        if (xml.getNodeType() == Node.ELEMENT_NODE && isNewDeletedOrModified(xml)) {
            return true;
        }
        for (AXml c : xml.kids()) {
            if (isNewDeletedOrModifiedRecursive(c)) {
                return true;
            }
        }
        return false;
    }

    /** Drops the flags and reference ids of the tree and keeps the current attribute values. */
    public static void removeFlagsRecursive(AXml xml) {
        if (xml.getNodeType() == Node.ELEMENT_NODE) {
            for (String n : xml.getAttrNames()) {
                // All "dxml:" attributes go, the transactional flag and reference id included.
                if (n.startsWith(NS_PREFIX + ":")) {
                    xml.setDataAttr(n, null);
                } else {
                    // Each changed value is replaced by its current value, so former values are
                    // lost.
                    xml.setDataAttr(n, UpdateValue.current(xml.getDataAttr(n)));
                }
            }
        }
        for (AXml c : xml.kids()) {
            removeFlagsRecursive(c);
        }
    }

    /** Makes the changes final: deleted elements go, values and flags become plain. */
    public static void applyChangesRecursive(AXml xml) {
        // The children are copied first because detach changes the list during the loop; deleted
        // children go with their subtrees and are not visited.
        for (AXml c : new java.util.ArrayList<>(xml.kids())) {
            if (isDeleted(c)) {
                c.detach();
            } else {
                applyChangesRecursive(c);
            }
        }
        if (xml.getNodeType() == Node.ELEMENT_NODE) {
            // The tree stays transactional after applying, and reference ids are kept.
            boolean ta = isTransactional(xml);
            removeFlagsRecursiveFlat(xml);
            if (ta) {
                xml.setDataAttr(TRANSACTIONAL, "true");
            }
        }
    }

    private static void removeFlagsRecursiveFlat(AXml xml) {
        for (String n : xml.getAttrNames()) {
            if (n.equals(NEW) || n.equals(DELETED) || n.equals(MODIFIED)) {
                xml.setDataAttr(n, null);
            } else {
                xml.setDataAttr(n, UpdateValue.current(xml.getDataAttr(n)));
            }
        }
    }

    public static Integer getRefId(AXml xml) {
        String v = xml.getAttr(REF_ID);
        // A value that is not a whole number throws NumberFormatException.
        return v == null ? null : Integer.valueOf(v);
    }

    public static int getRefId(AXml xml, int def) {
        Integer v = getRefId(xml);
        return v == null ? def : v;
    }

    public static void setRefId(AXml xml, Integer refId) {
        xml.setDataAttr(REF_ID, refId == null ? null : refId.toString());
    }

    // ------------------------------------------------------------ instance

    public boolean isNew() {
        return isNew(xml);
    }

    public boolean isDeleted() {
        return isDeleted(xml);
    }

    /**
     * Counts flagged or changed attributes, but not new or deleted elements.
     */
    public boolean isModified() {
        return isNewDeletedOrModified(xml) && !isNew() && !isDeleted();
    }

    public boolean isTransactional() {
        return isTransactional(xml);
    }

    public void setNew(boolean on) {
        setNew(xml, on);
    }

    public void setTransactional(boolean on) {
        setTransactional(xml, on);
    }

    public DXml setDeleted(boolean on) {
        setDeleted(xml, on);
        return this;
    }

    public void setModified(boolean on) {
        setModified(xml, on);
    }

    public Integer getRefId() {
        return getRefId(xml);
    }

    public void setRefId(Integer refId) {
        setRefId(xml, refId);
    }

    public int getRefId(int def) {
        return getRefId(xml, def);
    }

    public void setTransactionalRecursive(boolean on) {
        setTransactionalTree(xml, on);
    }

    private static void setTransactionalTree(AXml x, boolean on) {
        if (x.getNodeType() == Node.ELEMENT_NODE) {
            setTransactional(x, on);
        }
        for (AXml c : x.kids()) {
            setTransactionalTree(c, on);
        }
    }

    /** Removes the element; in a transactional tree a not new element is only marked deleted. */
    public void delete() {
        // A new element in a transactional tree has no former state to keep, so it is removed
        // outright, as in a tree that is not transactional.
        if (isTransactional() && !isNew()) {
            setDeleted(xml, true);
        } else {
            xml.detach();
        }
    }

    public boolean isNewDeletedOrModified() {
        return isNewDeletedOrModified(xml);
    }

    public boolean isNewDeletedOrModifiedRecursive() {
        return isNewDeletedOrModifiedRecursive(xml);
    }

    /**
     * Sets the function computing the attribute's new value when the change is applied
     * (attribute "new-fct:" + name); the element counts as modified.
     */
    public void setAttributeFunct(String name, String funct) {
        xml.setDataAttr("new-fct:" + name, funct);
        // A new element is not flagged modified, since being new already covers it.
        if (isTransactional() && !isNew()) {
            setModified(xml, true);
        }
        // Fires even when the function is unchanged.
        CXmlEventManager.fire(xml, 1, xml, null, "new-fct:" + name);
    }

    public void undelete() {
        setDeleted(xml, false);
    }

    public void applyChanges() {
        applyChangesRecursive(xml);
    }

    /** A deep copy with change tracking. */
    public DXml cloneDeep() {
        // Null when the copy has no change tracking.
        return cast(xml.cloneDeep());
    }

    /**
     * The first original value is kept over several changes: "1" set to "2" stores (1,2), then to
     * "3" stores (1,3), and back to "1" stores plain "1", no longer modified. Setting the current
     * value again changes nothing and fires nothing.
     */
    void setAttr(AXml x, String name, Object value) {
        Object old = x.getDataAttr(name);
        Object oldCur = UpdateValue.current(old);
        if (Objects.equals(oldCur, value)) {
            return;
        }
        if (isTransactional() && !isNew()) {
            Object orig = old instanceof UpdateValue ? ((UpdateValue) old).oldValue : old;
            x.setDataAttr(name, Objects.equals(orig, value) ? value : new UpdateValue(orig, value));
        } else {
            x.setDataAttr(name, value);
        }
        CXmlEventManager.fire(x, 1, x, null, name);
    }


    /** Called after the child was appended to the parent of this tracking. */
    void added(AXml parent, AXml child) {
        // An appended element without tracking takes the parent's transactional state; in a
        // transactional tree only the child itself is flagged new, not its descendants. Elements
        // that already have tracking keep their flags.
        if (child.getNodeType() == Node.ELEMENT_NODE && !(child.getDataInterface() instanceof DXml)) {
            boolean ta = isTransactional();
            attach(child, ta);
            if (ta) {
                setNew(child, true);
            }
        }
        // The event goes to the parent for every appended child, elements or not.
        CXmlEventManager.fire(parent, 2, child, parent, null);
    }

    void removed(AXml parent, AXml child) {
        CXmlEventManager.fire(parent, 3, child, parent, null);
    }

    @Override
    public String toString() {
        return String.valueOf(xml);
    }

    /**
     * The stored value of an attribute changed in a transactional tree: the former and the
     * current value.
     */
    public static final class UpdateValue implements Serializable {
        private static final long serialVersionUID = 1L;
        final Object oldValue;
        final Object value;

        UpdateValue(Object oldValue, Object value) {
            this.oldValue = oldValue;
            this.value = value;
        }

        public Object getValue() {
            return value;
        }

        public boolean isModified() {
            // Objects.equals, so null to null counts as unchanged.
            return !Objects.equals(oldValue, value);
        }

        /**
         * The object as update value: a value not yet changed in the tree as an unmodified one;
         * null for no value.
         */
        public static UpdateValue as(Object o) {
            // A plain value becomes an unchanged pair (o, o); a pair is returned as is.
            return o == null ? null : o instanceof UpdateValue ? (UpdateValue) o : new UpdateValue(o, o);
        }

        public static UpdateValue cast(Object o) {
            return as(o);
        }

        public static boolean isModified(Object o) {
            return o instanceof UpdateValue && ((UpdateValue) o).isModified();
        }

        /** The current value of a stored value. */
        static Object current(Object o) {
            return o instanceof UpdateValue ? ((UpdateValue) o).value : o;
        }

        @Override
        public String toString() {
            // A null current value gives "".
            return value == null ? "" : AXml.toStr(value);
        }
    }
}
