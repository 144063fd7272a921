package com.evtator.support.model;

import java.util.Arrays;

/**
 * The primary key of a data object: the values of the key columns of its table. Two keys are equal
 * when they belong to the same table and their values are equal as text.
 */
public final class DataObjectKey<T extends DataObject<T>> {

    private final T dto;
    private final SchemaDefinition.KeyDefinition keyDef;
    /** Fixed values of a cloned key; null while the values are read from the data object. */
    private final String[] values;

    public DataObjectKey(T dto, SchemaDefinition.KeyDefinition keyDef) {
        this(dto, keyDef, null);
    }

    private DataObjectKey(T dto, SchemaDefinition.KeyDefinition keyDef, String[] values) {
        this.dto = dto;
        this.keyDef = keyDef;
        this.values = values;
    }

    /** The data object holding the key values. */
    public T get() {
        return dto;
    }

    public SchemaDefinition.KeyDefinition getKeyDefinition() {
        return keyDef;
    }

    /**
     * A live key reads the attributes again on each call. Its equals and hashCode change with the
     * data object, so a map key should come from cloneKey.
     */
    private String[] values() {
        if (values != null) {
            return values;
        }
        SchemaDefinition.ColumnDefinition[] columns = keyDef.getColumns();
        String[] result = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            Object value = dto.xml().getAttrObject(columns[i].getAttrName());
            // Values are compared as text, so Integer 5 and String "5" make equal keys.
            result[i] = value == null ? null : value.toString();
        }
        return result;
    }

    public boolean hasNullValue() {
        for (String value : values()) {
            if (value == null) {
                return true;
            }
        }
        return false;
    }

    /** Returns a key with the current values, unaffected by later changes of the data object. */
    public DataObjectKey<T> cloneKey() {
        // values() returns a new array here, so later attribute changes do not reach the clone.
        return new DataObjectKey<T>(dto, keyDef, values());
    }

    private String table() {
        return dto.getBaseElementName();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DataObjectKey)) {
            return false;
        }
        DataObjectKey<?> other = (DataObjectKey<?>) obj;
        // String.valueOf makes two null table names equal, since both become "null".
        return String.valueOf(table()).equals(String.valueOf(other.table())) && Arrays.equals(values(), other.values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values()) * 31 + String.valueOf(table()).hashCode();
    }

    @Override
    public String toString() {
        return table() + Arrays.toString(values());
    }
}
