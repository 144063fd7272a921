package com.evtator.model.corpus.generated;

import com.evtator.support.model.DataObject;
import com.evtator.support.model.QTable;
import com.evtator.support.model.SchemaDefinition;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;
import com.evtator.support.xml.XsDateTime;

/**
 * Base of the corpus data objects: the table comes from {@link QSchemaDef}, the columns are the
 * attributes of the element.
 */
public abstract class CorpusDataObject<T extends CorpusDataObject<T>> extends DataObject<T> {

    private static final long serialVersionUID = 1L;

    protected CorpusDataObject(AXml xml) {
        super(xml);
    }

    /**
     * Returns the direct superclass when it is a base class from this package, other than
     * CorpusDataObject itself; for example, Color gives ColorBase. Otherwise the object's own
     * class.
     */
    @Override
    public Class getBaseClass() {
        Class<?> s = getClass().getSuperclass();
        return s.getPackage() == CorpusDataObject.class.getPackage() && s != CorpusDataObject.class ? s : getClass();
    }

    /** The table of the element's name if it holds this class, else the table of the class. */
    private SchemaDefinition.TableDefinition tableDef() {
        SchemaDefinition.TableDefinition def = QSchemaDef.SCHEMA_DEF.getTableDefinition(xml().getNodeName());
        if (def != null && def.getDTOFactory().getDTOClass().isInstance(this)) {
            return def;
        }
        return QSchemaDef.SCHEMA_DEF.getTableDefinition(getClass());
    }

    @Override
    public String getBaseElementName() {
        // Without a table, the element's own name is used.
        SchemaDefinition.TableDefinition def = tableDef();
        return def != null ? def.getNodeName() : xml().getNodeName();
    }

    @Override
    public QTable getQTable() {
        // Null when neither the element name nor the class finds a table.
        SchemaDefinition.TableDefinition def = tableDef();
        return def != null ? def.getDTOFactory().getQInstance() : null;
    }

    /** Binds the element read with this object again, with the data objects of the elements below it. */
    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        in.defaultReadObject();
        xml().setDataInterface(this);
        QSchemaDef.mapChildren(xml());
    }

    public void setModified(boolean modified) {
        DXml.setModified(xml(), modified);
    }

    public boolean isNewDeletedOrModified() {
        return DXml.isNewDeletedOrModified(xml());
    }

    public boolean isNewDeletedOrModifiedRecursive() {
        return DXml.isNewDeletedOrModifiedRecursive(xml());
    }

    public void applyChangesRecursive() {
        DXml.applyChangesRecursive(xml());
    }

    /** The first child data object of the example's class whose attributes include the example's. */
    @SuppressWarnings("unchecked")
    public <C extends DataObject<C>> C getFirst(final C example) {
        // Only children of exactly the example's class count, not subclasses. An example with no
        // attributes matches the first child of that class. Returns null when nothing matches.
        for (DataObject<?> dto : getAll()) {
            if (dto.getClass() == example.getClass() && matches(dto.xml(), example.xml())) {
                return (C) dto;
            }
        }
        return null;
    }

    private static boolean matches(AXml xml, AXml example) {
        for (String name : example.getAttrNames()) {
            // Attributes under the DXml namespace prefix are skipped. Values are compared as text,
            // so an example value of 5 matches a stored "5".
            if (!name.startsWith(DXml.NS_PREFIX + ":") && !String.valueOf(example.getAttr(name)).equals(xml.getAttr(name))) {
                return false;
            }
        }
        return true;
    }

    /** Sets the attribute without recording it as a change. */
    public void setAttributeNonTransactional(String name, Object value) {
        // A null value clears the attribute. Other values are stored as their toString text.
        xml().setDataAttr(name, value == null ? null : value.toString());
    }

    /** The value of a feature record in the column of the value type. */
    protected Object featureValue(FeatureBase.FeatureValueType type) {
        AXml x = xml();
        // A null type reads value_string, the same as the default case.
        switch (type == null ? FeatureBase.FeatureValueType.STRING : type) {
            case INTEGER:
                return longO("value_long");
            case DOUBLE:
                return doubleO("value_double");
            case INTEGER_PAIR:
                return new long[] { x.getAttrLong("value_long"), x.getAttrLong("value_long2") };
            case DOUBLE_PAIR:
                return new double[] { x.getAttrDouble("value_double"), x.getAttrDouble("value_double2") };
            case ENUMERATION:
            case HIERARCHICAL:
            case ASSET_KEY:
            case ASSET_KEY_REF:
                return x.getAttr("value_key");
            case ASSET:
                return longO("value_asset_id");
            // NOVALUE stores nothing, so it always yields TRUE.
            case NOVALUE:
                return Boolean.TRUE;
            case BOOLEAN:
                // Any nonzero value_long counts as true.
                return x.getAttrLong("value_long") != 0;
            case TIMESTAMP:
            case DATE:
            case TIME:
            case YEAR:
            case MONTH:
            case DAY:
            case YEAR_MONTH:
            case MONTH_DAY:
                return xsDateTime("value_date");
            case TIMESTAMP_PAIR:
            case DATE_PAIR:
            case TIME_PAIR:
            case YEAR_PAIR:
            case MONTH_PAIR:
            case DAY_PAIR:
            case YEAR_MONTH_PAIR:
            case MONTH_DAY_PAIR:
                return new XsDateTime[] { xsDateTime("value_date"), xsDateTime("value_date2") };
            default:
                return x.getAttr("value_string");
        }
    }

    protected XsDateTime xsDateTime(String attr) {
        Object v = xml().getAttrObject(attr);
        // A stored Date is converted; any other value is parsed from its text.
        return v == null ? null : v instanceof java.util.Date ? XsDateTime.fromDate((java.util.Date) v) : XsDateTime.fromString(v.toString());
    }

    /** The colour of a column holding it as hex digits (with or without '#'), or null. */
    protected java.awt.Color awtColor(String attr) {
        String c = xml().getAttr(attr);
        // Both "ff0000" and "#ff0000" decode to red (255, 0, 0). Text that is not a number makes
        // Color.decode throw NumberFormatException.
        return c == null || c.isEmpty() ? null : java.awt.Color.decode(c.startsWith("#") ? c : "#" + c);
    }

    /** The element of an XML valued column, or null. */
    protected AXml xmlColumn(String name) {
        return xml().find(name);
    }

    /** Replaces the element of an XML valued column by a copy of the value (named as the column). */
    protected void setXmlColumn(String name, AXml value) {
        // The old element is removed first, so the column has at most one element. A null value
        // just clears it.
        AXml column = xml().find(name);
        if (column != null) {
            column.remove();
        }
        if (value != null) {
            // The value is deep-copied and renamed to the column, so the caller's element is
            // neither moved nor shared.
            addXmlColumn(value.cloneMutableDeep().setNodeName(name));
        }
    }

    /** Appends the element of an XML valued column, with its data object. */
    protected AXml addXmlColumn(AXml column) {
        // The data objects are mapped before the element is attached. In a transactional object
        // the new column is marked new.
        DataObject<?> dto = QSchemaDef.mapRecursive(column);
        xml().appendChild(column);
        if (isTransactional()) {
            dto.setTransactional(true);
            dto.setNew(true);
        }
        return column;
    }

    protected Integer intO(String attr) {
        // Returns null for an absent attribute instead of a primitive default.
        return xml().getAttrObject(attr) == null ? null : xml().getAttrInt(attr);
    }

    protected Long longO(String attr) {
        return xml().getAttrObject(attr) == null ? null : xml().getAttrLong(attr);
    }

    protected Double doubleO(String attr) {
        return xml().getAttrObject(attr) == null ? null : xml().getAttrDouble(attr);
    }

    protected Boolean boolO(String attr) {
        return xml().getAttrObject(attr) == null ? null : xml().getAttrBoolean(attr);
    }

    @SuppressWarnings("unchecked")
    protected T set(String attr, Object value) {
        xml().setAttr(attr, value);
        return (T) this;
    }
}
