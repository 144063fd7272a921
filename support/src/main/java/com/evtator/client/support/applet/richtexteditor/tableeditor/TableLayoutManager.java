/*
 * An AWT layout manager that places CellInterface components on a fixed grid of columnCount by
 * rowCount. Adding a component only checks that it is a CellInterface and that its position plus
 * its span fits inside the grid. Sizes come from a TableLayout that is rebuilt from the
 * container's components on every call, and minimum, preferred and maximum sizes are all the same.
 * layoutContainer turns column widths and row heights into running x and y offsets, then sets each
 * component's bounds from its start offsets and the summed size of its span.
 */
package com.evtator.client.support.applet.richtexteditor.tableeditor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

/*package*/ class TableLayoutManager implements LayoutManager2 {

	private int columnCount;
	private int rowCount;

	/**
	 * The arguments here are column count then row count, while TableLayout takes row count then
	 * column count.
	 */
	public TableLayoutManager(int columnCount, int rowCount) {
		this.columnCount = columnCount;
		this.rowCount = rowCount;
	}

	public void addLayoutComponent(Component comp, Object constraints) {
		if (constraints != null) {
			throw new IllegalArgumentException("No contraints accepted");
		}
		addCompImpl(comp);
	}

	public void addLayoutComponent(String name, Component comp) {
		addCompImpl(comp);
	}

	private void addCompImpl(Component comp) {
		if (!(comp instanceof CellInterface)) {
			throw new IllegalArgumentException("Only components implementing CellComponentInterface can be managed");
		}
		CellInterface cc = (CellInterface)comp;
		// Example with 3 columns: col 1 with colSpan 2 passes (1 + 2 = 3), but colSpan 3 throws.
		if (!(cc.col() >= 0 && cc.col() + cc.colSpan() <= columnCount)) {
			throw new IllegalArgumentException("Col/ColSpan out of bounds");
		}
		if (!(cc.row() >= 0 && cc.row() + cc.rowSpan() <= rowCount)) {
			throw new IllegalArgumentException("Row/RowSpan out of bounds");
		}
	}

	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	/**
	 * Nothing is cached between calls, so there is nothing to clear.
	 */
	public void invalidateLayout(Container target) {
	}

	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	/**
	 * The preferredLayoutSize of a table is the sum of the columnWidth's and rowHeight's
	 * plus the insets.
	 */
	public Dimension preferredLayoutSize(Container parent) {
		TableLayout li = new TableLayout(rowCount, columnCount, parent);

		Dimension d = new Dimension();
		for (int i = 0; i < li.columnWidths.length; i++) {
			d.width += li.columnWidths[i];
		}

		for (int i = 0; i < li.rowHeights.length; i++) {
			d.height += li.rowHeights[i];
		}

		Insets insets = parent.getInsets();
		d.width += insets.left + insets.right;
		d.height += insets.top + insets.bottom;
		return d;
	}

	public Dimension maximumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	public void layoutContainer(Container parent) {
		Insets insets = parent.getInsets();
		TableLayout li = new TableLayout(rowCount, columnCount, parent);
		// colX[i] is the left edge of column i: insets.left plus the widths of all earlier
		// columns. Example: widths {10, 20} with a left inset of 2 give colX {2, 12}.
		int[] colX = new int[columnCount];
		int x = insets.left;
		for (int i = 0; i < columnCount; i++) {
			colX[i] = x;
			x += li.columnWidths[i];
		}

		int[] colY = new int[rowCount];
		int y = insets.top;
		for (int i = 0; i < rowCount; i++) {
			colY[i] = y;
			y += li.rowHeights[i];
		}

		int n = parent.getComponentCount();
		for (int i = 0; i < n; i++) {
			Component c = parent.getComponent(i);
			CellInterface cc = (CellInterface) c;
			// The cast relies on every child being a CellInterface; the size covers all spanned
			// columns and rows, not just the first.
			c.setBounds(colX[cc.col()], colY[cc.row()], li.colSpanWidth(cc), li.rowSpanHeight(cc));
		}
	}

	public void removeLayoutComponent(Component comp) {
	}


}
