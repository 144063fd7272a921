/*
 * Renders a header cell by asking the ColumnContentProvider for text and icon, with -1 as its
 * column argument, and passing the result to a delegate that SortedTableHeaderRendererFactory
 * builds from the table, the SortedTable and both column indexes.
 */
package com.evtator.client.uisupport.etable;

import com.evtator.client.uisupport.util.SortedTableHeaderRendererFactory;

import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class ETableHeaderRenderer implements TableCellRenderer
{
	private final TableCellRenderer delegate;

	private ColumnContentProvider contentProvider;

	public ETableHeaderRenderer(JTable table, SortedTable sortedTable, int column,
		ColumnContentProvider cp, int column2, Font fontTitle)
	{
		this.delegate = SortedTableHeaderRendererFactory.createTableHeaderRenderer(table, sortedTable, column, column2);
		this.contentProvider = cp;
	}

	public Component getTableCellRendererComponent(JTable table, Object node,
		boolean isSelected, boolean hasFocus, int row, int column)
	{
		String text = contentProvider.getText(node, -1);
		Icon icon = contentProvider.getIcon(node, -1);
		Object value = text;
		// Text wins, and the icon is passed only when the provider gives no text.
		if (value == null)
		{
			value = icon;
		}
		Component c = delegate.getTableCellRendererComponent(
			table, value, isSelected, hasFocus, row, column);
		return c;
	}
}
