/*
 * Extends the Swing table header with column tooltips and click sorting, reading both from the
 * ColumnDef list by model column. It shares the table's column model, so a view column maps to its
 * ColumnDef through convertColumnIndexToModel, and a left click passes the chosen key and
 * direction to the SortedTable before repainting.
 */
package com.evtator.client.uisupport.etable;

import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.support.util.dialogdef.ColumnDef;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

/**
 * Table header with column tooltips and click-to-sort support.
 */
@SuppressWarnings("serial")
public class ETableHeader extends JTableHeader
{
	private JTable table;

	private List<ColumnDef> columns;

	private SortedTable sortedTable;

	public ETableHeader(JTable table, List<ColumnDef> lstColumns, SortedTable sortedTable)
	{
		this.table = table;
		this.columns = lstColumns;
		this.sortedTable = sortedTable;

		setColumnModel(table.getColumnModel());
		addMouseListener(new ETableHeader.MyMouseListener());
	}

	@Override
	public String getToolTipText(MouseEvent e)
	{
		String retStr = null;
		// A point outside every column gives -1, which stays -1 after conversion, so the default
		// tooltip is used.
		int col = columnAtPoint(e.getPoint());
		int modelCol = table.convertColumnIndexToModel(col);
		retStr = (modelCol >= 0 ? columns.get(modelCol).tooltip.getValue() : null);
		if (retStr != null)
		{
			return retStr;
		}
		return super.getToolTipText(e);
	}

	private class MyMouseListener extends MouseAdapter
	{
		@Override
		public void mouseClicked(MouseEvent e)
		{
			// sort only on left mouse button
			if (isEnabled() && sortedTable != null && sortedTable.isSortable() &&
				e.getButton() == MouseEvent.BUTTON1)
			{
				int column = columnAtPoint(e.getPoint());
				if (column < 0)
				{
					return;
				}
				// The sort key comes from the column identifier, which this cast expects to be a
				// ColumnDef, while the sortable flag comes from the list by model index.
				ColumnDef columnDef = (ColumnDef) getTable().getColumnModel().getColumn(column).getIdentifier();
				if (!columns.get(table.convertColumnIndexToModel(column)).isSortable.getValue())
				{
					return;
				}
				String currentSortCol = sortedTable.getSortColumnKey();
				boolean currentIsAscending = sortedTable.isSortOrderAscending();
				// Clicking the current sort column flips its direction; another column keeps the
				// direction, so with name ascending a click on date sorts date ascending and a
				// second click sorts it descending.
				if (MiscUtil.isEqual(columnDef.key.getValue(), currentSortCol))
				{
					// same column: toggle sort order
					sortedTable.setSorting(columnDef.key.getValue(), !currentIsAscending);
					repaint();
				}
				else
				{
					sortedTable.setSorting(columnDef.key.getValue(), currentIsAscending);
					repaint();
				}
			}
		}
	}
}
