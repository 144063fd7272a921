/*
 * Reads and writes one ColumnDef column's value on an untyped record object.
 */
package com.evtator.client.support.misc;

import com.evtator.support.util.dialogdef.ColumnDef;

public interface AbstractColumnDataProvider {
    Object getValue(Object record, ColumnDef column);
    void setValue(Object record, Object object, ColumnDef column);
}
