package com.evtator.client.support.translation3.preview.formatter;

import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.misc.Nd;
import com.evtator.client.support.translation3.preview.view.CellView;
import com.evtator.client.support.translation3.preview.view.TableView;
import com.evtator.client.support.translation3.preview.view.View;
import com.evtator.support.xml.AXml;

import java.util.List;

/**
 * Lays out cell formatters in a table with fixed column widths.
 */
public class TableFormatter<T> implements Formatter<T> {
	private final Nd<T> source;
    private final int rowCount;
    private final int columnCount;
    // widths of the individual columns, summed up for cells spanning multiple columns.
    private final int[] columnWidths;
    /**
     * Cells are kept in the order added; XHTML emits them in that order within each row.
     */
    private List<CellFormatter> cellFormatters = MiscUtil.newArrayList();
    
    /**
     * @param rowCount Number of rows (for the creation of the table)
     * @param columnCount Number of columns (for the creation of the table)
     * @param columnWidths Width of each column.
     */
    public TableFormatter(Nd<T> source, int rowCount, int columnCount, int[] columnWidths) {
    	this.source = source;
        this.rowCount = rowCount;
        this.columnCount = columnCount;
        this.columnWidths = columnWidths;
    }

    public void addCellFormatter(Nd<T> source, int row, int col, int rowSpan, int colSpan, Formatter<T> formatter) {
        cellFormatters.add(new CellFormatter(source, row, col, rowSpan, colSpan, formatter));
    }
    
    private class CellFormatter {
    	public final Nd<T> source;
        public final int row;
        public final int col;
        public final int rowSpan;
        public final int colSpan;
        public final Formatter<T> formatter;
        
        public CellFormatter(Nd<T> source, int row, int col, int rowSpan, int colSpan, Formatter<T> formatter) {
        	this.source = source;
        	this.row = row;
        	this.col = col;
        	this.rowSpan = rowSpan;
        	this.colSpan = colSpan;
        	this.formatter = formatter;
        }
    }
    
    public View<T> view(int targetWidth) {
        TableView<T> v = new TableView<T>(source, rowCount, columnCount);
        for (CellFormatter cf : cellFormatters) {
            // The last two arguments are passed as fixed values for every cell.
            CellView<T> cellView = new CellView<T>(cf.source, cf.col, cf.row, cf.colSpan, cf.rowSpan, 1, 2);
        	int cellWidth = cellWidth(cf.col, cf.colSpan);
            // The cell view takes its own margins off the summed column width before the child is
            // laid out.
            int childTargetWidth = cellView.childTargetWidth(cellWidth);
            View<T> childView = cf.formatter.view(childTargetWidth);
            cellView.setChildView(childView);
        	v.appendCellView(cellView);
        }
        return v;
    } 

    // The XHTML representation of a table always creates a table, and then its rows,
    // and then its cells.
    public void toXhtml(AXml parentXml) {
    	AXml tableXml = parentXml.appendNewChild("table");
    	tableXml.setAttr("class", "trTable");
    	tableXml.setAttr("border", "0");
    	for (int row = 0; row < rowCount; row++) {
    		AXml trXml = tableXml.appendNewChild("tr");
    		trXml.setAttr("class", "trTableRow");
    		for (CellFormatter cf : cellFormatters) {
    			// This scans every cell for each row, so the cost is rows times cells; a cell
    			// shows only in its starting row.
    			if (cf.row != row) continue;
    	    	AXml tdXml = trXml.appendNewChild("td");
    	    	int colWidth = cellWidth(cf.col, cf.colSpan);
    	    	// The width written is the sum of the spanned columns, e.g. columns 100 and 50
    	    	// with colSpan 2 give 150.
    	    	tdXml.setAttr("width", colWidth);
    	    	tdXml.setAttr("class", "trTableCell");
				if (cf.colSpan > 1) {
					tdXml.setAttr("colspan", cf.colSpan);
				}
				if (cf.rowSpan > 1) {
					tdXml.setAttr("rowspan", cf.rowSpan);
				}
    	    	cf.formatter.toXhtml(tdXml);
    		}
    	}
    }
    
    private int cellWidth(int col, int colSpan) {
    	int w = 0;
    	// col + colSpan must not exceed columnWidths.length, or an ArrayIndexOutOfBoundsException
    	// is thrown.
    	for (int i = col; i < col + colSpan; i++) {
    		w += columnWidths[i];
    	}
    	return w;
    } 
}
