/*
 * Builds a grid model of a table node from its direct row, column and cell children. Column widths
 * come from each column's SingleColumnWidth attribute. Cells are placed row by row into the first
 * free grid slot, with earlier cells' row and column spans marking slots as taken. Row and column
 * counts are the numbers of row and column children, not derived from the cells.
 */
package com.evtator.client.support.translation3.preview;

import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.misc.Nd;
import com.evtator.client.support.translation3.SegmentNodeInfo;

import java.util.List;

public class TableModel {

	private List<Nd<SegmentNodeInfo>> rowList;    // list of row element nodes
	private List<Nd<SegmentNodeInfo>> columnList; // list of single column element nodes
	private int[] columnWidths;
	private List<Cell> cellList;

	/**
	 * The cell list must exist before check() runs, since check() writes the row and column of
	 * each cell.
	 */
	public TableModel(Nd<SegmentNodeInfo> tableNd) {
		rowList = getChildList(tableNd, "row");
		columnList = getChildList(tableNd, "column");
		this.cellList = getCellList(tableNd);

		// calc width of single table columns
		this.columnWidths = new int[columnList.size()];
		for (int i = 0; i < columnList.size(); ++i) {
			String wStr = columnList.get(i).getInfo().elementNodeInfo.attributes.get("SingleColumnWidth");
			int w;
			try {
				// Adds 0.5 before rounding, so "12.3" gives 13. A missing or unparsable width
				// defaults to 20.
				w = wStr == null ? 20 : Math.round(Float.valueOf(wStr) + 0.5f);
			} catch (NumberFormatException e) {
				w = 20;
			}
			this.columnWidths[i] = w;
		}
		check();
	}


	public List<Cell> getCellList() {
		return cellList;
	}

	private static List<Nd<SegmentNodeInfo>> getChildList(Nd<SegmentNodeInfo> tableNd, String elementName) {
		List<Nd<SegmentNodeInfo>> l = MiscUtil.newArrayList();
		for (Nd<SegmentNodeInfo> child : tableNd.getChildren()) {
			if (child.getInfo().isElementNode() && elementName.equals(child.getInfo().elementNodeInfo.elementName)) {
				l.add(child);
			}
		}
		return l;
	}

	/**
	 * A cell with a zero or negative span is added as null, so the list keeps one entry per cell
	 * element, in document order. A missing span attribute makes getInt fall back to 1.
	 */
	private static List<Cell> getCellList(Nd<SegmentNodeInfo> tableNd) {
		List<Cell> l = MiscUtil.newArrayList();
		for (Nd<SegmentNodeInfo> child : tableNd.getChildren()) {
			if (child.getInfo().isElementNode() && "cell".equals(child.getInfo().elementNodeInfo.elementName)) {
				int colSpan = getInt(child.getInfo().elementNodeInfo.attributes.get("ColumnSpan"), 1);
				int rowSpan = getInt(child.getInfo().elementNodeInfo.attributes.get("RowSpan"), 1);
				Cell cell;
				if (colSpan > 0 && rowSpan > 0) {
					cell = new Cell(child, rowSpan, colSpan);
				} else {
					cell = null;
				}
				l.add(cell);
			}
		}
		return l;
	}

	public int getRowCount() {
		return rowList.size();
	}

	public int getColumnCount() {
		return columnList.size();
	}

	public int[] getColumnWidths() {
		return columnWidths;
	}

	public static class Cell {

		public final int					rowSpan;
		public final int					colSpan;
		public final Nd<SegmentNodeInfo>	source;
		/**
		 * row and col are not set by the constructor; check() fills them in after placement.
		 */
		public int							row, col;

		public Cell(Nd<SegmentNodeInfo> source, int rowSpan, int colSpan) {
			this.source = source;
			this.rowSpan = rowSpan;
			this.colSpan = colSpan;
		}
	}

	/**
	 * Placement uses an occupancy matrix of rows by columns. For a 2x2 table whose first cell has
	 * rowSpan 2, that cell takes (0,0) and (1,0), the next goes to (0,1), and a third skips the
	 * taken slots and lands at (1,1).
	 */
	private void check() {
		boolean[][] matrix = new boolean[rowList.size()][];
		for (int i = 0; i < matrix.length; ++i) {
			matrix[i] = new boolean[columnList.size()];
		}
		int col = 0, row = 0;
		boolean isFirstCell = true;
		for (Cell cell : cellList) {
			if (cell == null) {
				continue;
			}
			// The first cell is always placed at (0,0) without checking. Later cells scan forward,
			// wrapping to the next row when col reaches the column count.
			while (!isFirstCell && matrix[row][col]) {
				++col;
				if (col >= columnList.size()) {
					++row;
					col = 0;
				}
			}
			isFirstCell = false;
			cell.col = col;
			cell.row = row;
			for (int i = 0; i < cell.colSpan; ++i) {
				for (int j = 0; j < cell.rowSpan; ++j) {
					matrix[row+j][col+i] = true;
				}
			}
		}
	}

	private static int getInt(String s, int dflt) {
		try {
			// Integer.valueOf throws NumberFormatException for null as well as for bad text, so
			// both give the default.
			return Integer.valueOf(s);
		} catch (NumberFormatException e) {
			return dflt;
		}
	}
}
