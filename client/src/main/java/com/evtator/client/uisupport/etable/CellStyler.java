package com.evtator.client.uisupport.etable;

import com.evtator.support.util.dialogdef.ColumnDef;

/**
 * Implemented by users of the {@link ETable} to individually style rendered and edited cells.
 */
public interface CellStyler {

	/**
	 * A StyledCells fore and background resources can be controlled by the {@link CellStyler} using this method.
	 * @param cell The StyledCell to be style
	 * @param element The curent row elemen
	 * @param column The {@link ColumnDef} of the column represented by the StyledCell
	 * @param value Object The value object of getCurrentValue or getRenderedCellValue call
	 * @param isSelected true iff the flat if cell is in selected state
	 * @param row the row index (iff -1 then unknown)
	 */
	void style(StyledCell cell, Object element, ColumnDef column, Object value, boolean isSelected, int row);
}
