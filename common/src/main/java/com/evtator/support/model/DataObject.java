package com.evtator.support.model;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A record of the data model backed by an XML element: its attributes are the columns, its child
 * elements the records it owns. The data object is the element's data interface.
 */
public abstract class DataObject<T extends DataObject<T>> extends DXml {

    /**
     * Shared by all instances and starts at 0, so the first id is 1. After Integer.MAX_VALUE calls
     * the ids wrap to negative values.
     */
    private static final AtomicInteger REF_IDS = new AtomicInteger();

    /**
     * Not serialized, so it is null after deserialization until set again.
     */
    private transient AbstractPersistenceManager persistenceManager;

    protected DataObject(AXml xml) {
        super(xml);
    }

    /** The class of the generated base of this data object's type. */
    public abstract Class getBaseClass();

    /** The element name of this data object's table. */
    public abstract String getBaseElementName();

    /** The query table of this data object's table, or null. */
    public abstract QTable getQTable();

    /** Returns a new reference id, unique in this process, for objects that have no key yet. */
    public static int nextRefID() {
        return REF_IDS.incrementAndGet();
    }

    private SchemaDefinition.TableDefinition tableDef() {
        QTable table = getQTable();
        return table != null ? table.tableDef : null;
    }

    public AbstractPersistenceManager getPersistenceManager() {
        return persistenceManager;
    }

    public void setPersistenceManager(AbstractPersistenceManager persistenceManager) {
        this.persistenceManager = persistenceManager;
    }

    /**
     * Returns the primary key.
     *
     * @throws IllegalStateException if the table has no primary key or a key value is missing
     */
    public DataObjectKey<T> getPrimaryKey() {
        DataObjectKey<T> key = getPrimaryKeyUnchecked();
        // Both a table without a key and a key with any missing value throw.
        if (key == null || key.hasNullValue()) {
            throw new IllegalStateException("no complete primary key: " + this);
        }
        return key;
    }

    /** Returns the primary key read from the attributes, or null if the table has none. */
    @SuppressWarnings("unchecked")
    public DataObjectKey<T> getPrimaryKeyUnchecked() {
        SchemaDefinition.TableDefinition tableDef = tableDef();
        if (tableDef == null || tableDef.getPrimaryKey() == null) {
            return null;
        }
        // The key reads the attributes each time it is used. Use cloneKey for fixed values.
        return new DataObjectKey<T>((T) this, tableDef.getPrimaryKey());
    }

    /** Removes the primary key attributes, so the server assigns new ones. */
    public void clearPrimaryKeys() {
        SchemaDefinition.TableDefinition tableDef = tableDef();
        if (tableDef != null && tableDef.getPrimaryKey() != null) {
            for (SchemaDefinition.ColumnDefinition col : tableDef.getPrimaryKey().getColumns()) {
                // The cast selects the setAttr overload taking Object for the null value.
                xml().setAttr(col.getAttrName(), (Object) null);
            }
        }
    }

    /** The data objects of the child elements. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public DataObjectIterable<DataObject<?>> getAll() {
        return (DataObjectIterable) getAll(DataObject.class);
    }

    /** The data objects of the child elements that are of the given class. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <C extends DataObject> DataObjectIterable<C> getAll(final Class<C> c) {
        return new DataObjectIterable(new Iterable<C>() {
            @Override
            public java.util.Iterator<C> iterator() {
                // Built anew on every iterator call, so each iteration sees the current child
                // elements. Children whose data interface is null or of another class are skipped.
                List<C> list = new ArrayList<C>();
                for (AXml child : xml().findAll()) {
                    Object dto = child.getDataInterface();
                    if (c.isInstance(dto)) {
                        list.add((C) dto);
                    }
                }
                return list.iterator();
            }
        });
    }

    /** The first child data object of the given class, or null. */
    public <C extends DataObject> C getFirst(Class<C> c) {
        // The deleted filter is on here, so this returns the first child that is not deleted.
        return getAll(c).first();
    }

    /** Appends the data object's element to this one's. */
    public void addChild(DataObject<?> child) {
        xml().appendChild(child.xml());
    }

    /** The data object of the parent element, or null. */
    public DataObject<?> getParentDataObject() {
        AXml parent = xml().getParentNode();
        Object dto = parent != null ? parent.getDataInterface() : null;
        return dto instanceof DataObject ? (DataObject<?>) dto : null;
    }

    /** Marks this data object and all below it as new (or not). */
    public void setNewRecursive(boolean on) {
        setNew(on);
        // Deleted children are included.
        for (DataObject<?> child : getAll().setFilterDeleted(false)) {
            child.setNewRecursive(on);
        }
    }

    /** A deep copy, with its change tracking, of the same class. */
    @Override
    public T cloneDeep() {
        return copy(xml().cloneDeep(), true);
    }

    /** A copy (with the child elements if deep) without change tracking flags or reference ids. */
    public T cloneAndMakeTransient(boolean deep) {
        AXml copy = deep ? xml().cloneMutableDeep() : xml().cloneMutableFlat();
        // Flags are removed from the copy before its data object is created.
        DXml.removeFlagsRecursive(copy);
        return copy(copy, deep);
    }

    @SuppressWarnings("unchecked")
    private T copy(AXml copy, boolean deep) {
        // Throws NullPointerException for a type whose getQTable returns null.
        T dto = (T) getQTable().tableDef.getDTOFactory().newDTOInstance(copy);
        dto.setPersistenceManager(persistenceManager);
        // Child data objects are created only for a deep copy with a manager. They get that
        // manager but are not made persistent.
        if (deep && persistenceManager != null && !(this instanceof DataObjectXmlAttr)) {
            for (AXml child : copy.findAll()) {
                if (persistenceManager.schemaDef.getTableDefinition(child.getNodeName()) != null) {
                    persistenceManager.mapRecursive(child);
                }
            }
        }
        return dto;
    }

    /** All data objects below this one, depth first. */
    public Iterable<DataObject<?>> getAllRecursive() {
        List<DataObject<?>> list = new ArrayList<DataObject<?>>();
        // Pre-order: each child comes before its descendants. Deleted ones are included.
        for (DataObject<?> child : getAll().setFilterDeleted(false)) {
            list.add(child);
            for (DataObject<?> dto : child.getAllRecursive()) {
                list.add(dto);
            }
        }
        return list;
    }

    /** Adds what the XML needs before it is sent to the server; subclasses add their attributes. */
    public void completeXml() {
    }

    /** The value of the display column. */
    public String getDisplayName() {
        return getDisplayName(null);
    }

    /** The value of the display column, in the locale's language if the element holds it. */
    public String getDisplayName(Locale locale) {
        SchemaDefinition.TableDefinition tableDef = tableDef();
        if (tableDef == null || tableDef.getDisplayColumn() == null) {
            return null;
        }
        String attr = tableDef.getDisplayColumn().getAttrName();
        // For example, display attribute "name" with a German locale reads "name_de" first and
        // falls back to "name" if that is absent.
        String name = locale != null ? xml().getAttr(attr + "_" + locale.getLanguage()) : null;
        return name != null ? name : xml().getAttr(attr);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + xml().getNodeName() + "]";
    }
}
