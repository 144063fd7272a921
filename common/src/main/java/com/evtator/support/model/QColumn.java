/*
 * Query condition leaf naming one column of a query table; toString prints the table, "@", then
 * the column's attribute name.
 */
package com.evtator.support.model;

/** A column of a query table. */
public class QColumn implements QPart {

    public final QTable table;
    public final SchemaDefinition.ColumnDefinition columnDef;

    public QColumn(QTable table, SchemaDefinition.ColumnDefinition columnDef) {
        this.table = table;
        this.columnDef = columnDef;
    }

    @Override
    public String toString() {
        return table + "@" + columnDef.getAttrName();
    }
}
