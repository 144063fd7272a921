package com.evtator.client.uisupport.etable;

import com.evtator.client.support.clientdialogdef.DialogDefUtil;
import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.ColumnType;
import com.evtator.support.util.dialogdef.DialogDefConstants;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

public class DefaultEditorFactory implements EditorFactory {

    private final ColumnDataProvider columnDataProvider;

    private CellStyler cellStyler;

    public DefaultEditorFactory(ColumnDataProvider dataProvider) {
        columnDataProvider = dataProvider;
    }

	@Override
	public TableCellEditor getEditor(ColumnDef col, JTable table) {

		DialogDefConstants.HAlign halign = col.align.getValue(DialogDefConstants.HAlign.LEFT);
		// Every text-like editor is aligned to the top of the cell vertically.
		int valign = JTextField.TOP;
		// Column types other than BOOL, TEXT, LONGTEXT and NUMBER get no editor, which leaves the
		// cell not editable by this factory.
		if (ColumnType.BOOL == col.type.getValue()) {
			return new CheckboxCellEditor(this, this.columnDataProvider, col, 2);
		} else if (ColumnType.TEXT == col.type.getValue()) {
			return new TextCellEditor(this, this.columnDataProvider, col, DialogDefUtil.swingAlignment(halign), valign, 2);
		} else if (ColumnType.LONGTEXT == col.type.getValue()) {
			TextareaCellEditor editor = new TextareaCellEditor(this, this.columnDataProvider, col, DialogDefUtil.swingAlignment(halign), valign, 2);
			// Only tables that also implement ElementValueCache get it wired into the long text
			// editor.
			if (table instanceof ElementValueCache) {
				editor.setElementValueCache((ElementValueCache)table);
			}
			return editor;
		} else if (ColumnType.NUMBER == col.type.getValue()) {
			return new NumberCellEditor(this, this.columnDataProvider, col, DialogDefUtil.swingAlignment(halign), valign, 2);
		} else {
			return null;
		}
	}

	/**
	 * Sets a new {@link CellStyler}. The editors of this factory use it as their fore and background
	 * resource control.
	 * @param cellStyler the cell styler, may be null
	 */
	public void setCellStyler(CellStyler cellStyler) {
		this.cellStyler = cellStyler;
	}
	
	/**
	 * Returns the current cellstyler.
	 * Pull styles to StyledCells from here.
	 * @return the current {@link CellStyler} that can be null.
	 */
	public CellStyler getCellStyler() {
		return this.cellStyler;
	}

}
