/*
 * Supplies the cell editor that column setup installs on each editable non-tree column.
 */
package com.evtator.client.uisupport.etable;

import com.evtator.support.util.dialogdef.ColumnDef;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public interface EditorFactory {

	TableCellEditor getEditor(ColumnDef column, JTable table);

}
