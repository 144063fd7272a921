package com.evtator.support.model;

import com.evtator.support.xml.AXml;

/**
 * Describes the tables of a data model: one table definition per element name.
 */
public interface SchemaDefinition {

    /** Returns the definition of the table whose rows have the given element name, or null. */
    TableDefinition getTableDefinition(String nodeName);

    /** Creates the data objects and query tables of one table. */
    interface DTOFactory {

        <T extends DataObject<T>> Class<T> getDTOClass();

        DataObject<?> newDTOInstance();

        DataObject<?> newDTOInstance(AXml xml);

        <T extends QTable> T getQInstance();

        <T extends QTable> T newQInstance();
    }

    /** A column: the attribute holding its value. */
    class ColumnDefinition {

        private final String attrName;

        public ColumnDefinition(String attrName) {
            this.attrName = attrName;
        }

        public String getAttrName() {
            return attrName;
        }

        @Override
        public String toString() {
            return attrName;
        }
    }

    /** The columns of a key. */
    class KeyDefinition {

        private final ColumnDefinition[] columns;

        public KeyDefinition(ColumnDefinition... columns) {
            // The varargs array is kept, not copied; callers must not change it afterwards.
            this.columns = columns;
        }

        public ColumnDefinition[] getColumns() {
            return columns;
        }
    }

    /** A table: element name, factory, primary key columns, id sequence, display column. */
    class TableDefinition {

        private final String nodeName;
        private final DTOFactory dtoFactory;
        private final String sequence;
        private final boolean noDuplication;
        private final ColumnDefinition displayColumn;
        private final KeyDefinition primaryKey;

        public TableDefinition(String nodeName, DTOFactory dtoFactory, String sequence, boolean noDuplication,
                String displayColumn, String... keyColumns) {
            this.nodeName = nodeName;
            this.dtoFactory = dtoFactory;
            this.sequence = sequence;
            this.noDuplication = noDuplication;
            // A null display column stays null.
            this.displayColumn = displayColumn != null ? new ColumnDefinition(displayColumn) : null;
            // Key columns keep the order in which they were passed.
            ColumnDefinition[] cols = new ColumnDefinition[keyColumns.length];
            for (int i = 0; i < cols.length; i++) {
                cols[i] = new ColumnDefinition(keyColumns[i]);
            }
            // A table without key columns gets a null primary key, not an empty one;
            // DataObjectUtil.findMatch then falls back to reference ids.
            this.primaryKey = cols.length > 0 ? new KeyDefinition(cols) : null;
        }

        public String getNodeName() {
            return nodeName;
        }

        public DTOFactory getDTOFactory() {
            return dtoFactory;
        }

        /** The primary key columns, or null if the table has none. */
        public KeyDefinition getPrimaryKey() {
            return primaryKey;
        }

        /** Name of the sequence the server draws new primary keys from, or null. */
        public String getSequence() {
            return sequence;
        }

        public ColumnDefinition getDisplayColumn() {
            return displayColumn;
        }

        /** Whether rows of this table are dropped when a data object tree is duplicated. */
        public boolean isNoDuplication() {
            return noDuplication;
        }
    }
}
