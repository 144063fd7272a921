package com.evtator.client.support.applet.richtexteditor.tableeditor;

import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.Container;
import java.util.List;

/**
 * Helper class for computing cell widths/heights for, eg, the layout manager.
 *
 */
public class TableLayout {

	public final int[] columnWidths;
	public final int[] rowHeights;

	public TableLayout(int rowCount, int columnCount, Container parent) {
		this(rowCount, columnCount, cells(parent));
	}

	/**
	 * Every child of the container must implement CellInterface, or the cast throws
	 * ClassCastException.
	 */
	private static List<CellInterface> cells(Container parent) {
		List<CellInterface> cells = MiscUtil.newArrayList();
      for (int i = 0; i < parent.getComponentCount(); i++) {
         cells.add((CellInterface) parent.getComponent(i));
      }
		return cells;
	}

	/**
	 * Both arrays are sized from the counts given. Every cell's col + colSpan and row + rowSpan
	 * must fit within them, or compute() throws.
	 */
	public TableLayout(int rowCount, int columnCount, List<CellInterface> cells) {
		columnWidths = new int[columnCount];
		rowHeights = new int[rowCount];
		compute(cells);
	}

	/**
	 * Single-span cells are sized first so that spanning cells are measured against real column
	 * and row sizes. Reversing the two passes would spread the whole width of a spanning cell over
	 * empty columns.
	 */
	private void compute(List<CellInterface> cells) {
		// set the minimum width of the columns to something meaningful (eg, the width of the
		// widest cell that SPANS ONE COLUMN)
		int n = cells.size();
		for (int i=0; i<n; i++) {
			CellInterface cc = cells.get(i);
			if (cc.colSpan() == 1) {
               columnWidths[cc.col()] = Math.max(columnWidths[cc.col()], getWidth(cc));
			}
		}

      // if the spanning cells require more place than is available from the
		// "normal" cells, try to distribute the width that's missing over the
		// "normal" cells
		for (int i=0; i<n; i++) {
			CellInterface cc = cells.get(i);
			if (cc.colSpan() > 1) {
				int width = getWidth(cc);
				int colSpanWidth = colSpanWidth(cc);
				if (width > colSpanWidth) {
					int diff = width - colSpanWidth;
					int colSpan = cc.colSpan();
					// colSpan counts down so each column takes a rounded share of what is left,
					// and the shares add up exactly to diff. Example: diff 10 over 3 columns gives
					// 3, then 4 (6/2), then 4 (4/1).
					for (int j = 0; j < cc.colSpan(); j++, colSpan--) {
						int d2 = Math.round((float)diff/colSpan);
						columnWidths[cc.col() + j] += d2;
						diff -= d2;
					}
				}
			}
		}

		// set the minimum height of the rows to something meaningful
		for (int i=0; i<n; i++) {
			CellInterface cc = cells.get(i);
			if (cc.rowSpan() == 1) {
				rowHeights[cc.row()] = Math.max(rowHeights[cc.row()], getHeight(cc));
			}
		}

      // if the spanning cells require more place than is available from the
		// "normal" cells, try to distribute the height that's missing over the
		// "normal" cells
		for (int i=0; i<n; i++) {
			CellInterface cc = cells.get(i);
			if (cc.rowSpan() > 1) {
				int height = getHeight(cc);
				int rowSpanHeight = rowSpanHeight(cc);
				if (height > rowSpanHeight) {
					int diff = height - rowSpanHeight;
					int rowSpan = cc.rowSpan();
					// This is the same remainder split as for columns, here over rows.
					for (int j = 0; j < cc.rowSpan(); j++, rowSpan--) {
						int d2 = Math.round((float)diff/rowSpan);
						rowHeights[cc.row() + j] += d2;
						diff -= d2;
					}
				}
			}
		}
	}

	private int getWidth(CellInterface cc) {
		return cc.getCellWidth();
	}
	private int getHeight(CellInterface c) {
		return c.getCellHeight();
	}

	public int colSpanWidth(CellInterface cc) {
		int col = cc.col();
		int colSpan = cc.colSpan();

		int w = 0;
		for (int c = col; c < col + colSpan; c++) {
			w += columnWidths[c];
		}
		return w;
	}

	public int rowSpanHeight(CellInterface cc) {
		int row = cc.row();
		int rowSpan = cc.rowSpan();

		int h = 0;
		for (int r = row; r < row + rowSpan; r++) {
			h += rowHeights[r];
		}
		return h;
	}


}
