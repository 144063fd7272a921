package com.evtator.client.uisupport.etable;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.client.support.misc.LabelCellData;
import com.evtator.client.support.print.AbstractTreeTablePrinter;
import com.evtator.client.support.print.PrintDocument;
import com.evtator.client.support.print.PrintDocument.HAlign;
import com.evtator.client.support.print.PrintUtil;
import com.evtator.client.support.print.Table;
import com.evtator.client.support.print.Table.Cell;
import com.evtator.client.support.print.Table.CellBox;
import com.evtator.client.support.print.Table.ColumnSpec;
import com.evtator.client.support.print.Table.HTMLCellBox;
import com.evtator.client.support.print.Table.LabelCellBox;
import com.evtator.client.support.print.Table.PaddedCellBox;
import com.evtator.client.support.print.Table.ScaledCellBox;
import com.evtator.client.uisupport.etable.DefaultRendererFactory.DateInfo;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.ColumnType;
import com.evtator.support.util.dialogdef.TableDef;
import com.evtator.support.xml.AXml;

import java.awt.Font;
import java.awt.print.PageFormat;
import java.util.List;
import java.util.Scanner;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.Icon;

/**
 * Helper for printing a <code>ETable</code> contents.
 *
 */
public class ETablePrinter {

	private static Logger logger = Logger.getLogger(ETablePrinter.class.getName());

	/** Sets the gap between icon and following text (in number of points) */
	private static final double ICON_TEXT_GAP = 3.0;
	
	private ETableModel model;
	private ColumnDataProvider dataProvider;
	private TableDef tableDef;

	private Font headerFont = new Font("SansSerif", Font.BOLD, 9);
	private Font bodyFont = new Font("SansSerif", Font.PLAIN, 9);
	
	/**
	 * Stays -1 (natural width) when the document uses an infinite page format, because the
	 * constructor then skips getTableWidth.
	 */
	private double tableWidth = -1;   // table with (-1 for natural width)
	private double lineWidth = 0.25;
	private double pad = 1.0;

	/**
	 * Creates the <code>ETablePrinter</code>.
	 * @param appSession the application session
	 * @param model the table model
	 * @param dataProvider the table data provider
	 * @param tableDef the table def
	 * @param document the print document
	 */
	public ETablePrinter(ApplicationSession appSession, ETableModel model, ColumnDataProvider dataProvider, TableDef tableDef, PrintDocument document) {
		this.model = model;
		this.dataProvider = dataProvider;
		this.tableDef = tableDef;
		
		// retrieve print preferences
		AXml printingPrefs = appSession.getUserPreferences().getXml().create("printing");
		// Fonts fall back to the 9 pt SansSerif defaults when the preferences hold no
		// "table-header" or "table-body" style.
		AXml printStylesXml = printingPrefs.find("print-styles");  // user preference print styles
		headerFont = PrintUtil.getPrintFont(printStylesXml, "table-header", headerFont);
		bodyFont = PrintUtil.getPrintFont(printStylesXml, "table-body", bodyFont);

		// determine table width
		if (!document.getUseInfinitePageFormat()) {
			PageFormat pageFormat = document.getPageFormat(); 
			tableWidth = getTableWidth(tableDef, pageFormat);
		}
	}
	
	/**
	 * Optional setter for a fixed table width in points.
	 * If not configured from code the <code>tableWidth</code> will be determined
	 * from the tables printWidth attribute value.
	 * @param tableWidth the table width in points
	 */
	public void setTableWidth(double tableWidth) {
		this.tableWidth = tableWidth;
	}

	/**
	 * Sets the table line width in points.
	 * @param lineWidth the table line width
	 */
	public void setLineWidth(double lineWidth) {
		this.lineWidth = lineWidth;
	}

	/**
	 * Sets the header font.
	 * @param headerFont the header font
	 */
	public void setHeaderFont(Font headerFont) {
		this.headerFont = headerFont;
	}

	/**
	 * Sets the body font.
	 * @param bodyFont the body font
	 */
	public void setBodyFont(Font bodyFont) {
		this.bodyFont = bodyFont;
	}
	
	/**
	 * Creates the table.
	 * @param action the action (for potential cancellation)
	 * @param document the print document
	 * 
	 * @return the created table
	 */
	public Table createTable(Action action, PrintDocument document) {
		// create table
		List<ColumnDef> columns = tableDef.getColumns();
		// One spec per column, in column order; header and body cells are built in the same order,
		// so all three arrays must stay the same length and order.
		ColumnSpec[] columnSpecs = new ColumnSpec[columns.size()];
		for (int i = 0; i < columns.size(); i++) {
			// A column without a printWidth value is treated as "nat" (natural width).
			String widthSpec = columns.get(i).printWidth.getValue("nat");
			columnSpecs[i] = createColumnSpec(widthSpec, tableWidth);
		}
		Table table = new Table(tableWidth, columnSpecs, lineWidth);
		// A missing printMaxRowHeight yields -1.0, which is passed through as is.
		table.setMaxRowHeight(tableDef.printMaxRowHeight.getValue(-1.0));
		
		// define header cells
		Cell[] header = new Cell[columns.size()];
		for (int i = 0; i < columns.size(); i++) {
			HAlign halign = AbstractTreeTablePrinter.halign(columns.get(i));
			header[i] = new Cell(new LabelCellBox(document, null, columns.get(i).label.getValue(), 
				headerFont, halign, pad, 0));
		}
		table.setHeader(header);
		
		// add table rows for each element in the model
		addRows(action, document, table, columns);		
		
		return table;
	}

	/**
	 * Adds the rows of the model to the table.
	 * @param action the action (for potential cancellation)
	 * @param document the print document
	 * @param table the table
	 * @param columns the column defs
	 */
	private void addRows(Action action, PrintDocument document, Table table, List<ColumnDef> columns) {
		for (int row = 0; row < model.getSize(); row++) {
			// Cancellation is checked once per row; rows added before it stay in the table, so a
			// cancelled print yields a partial table.
			if (action.isCanceled()) {
				return;
			}
			
			Object element = model.getElement(row);
			
			// add row
			Cell[] cells = new Cell[columns.size()];
			for (int i = 0; i < columns.size(); i++) {
				Object value = dataProvider.getValue(element, columns.get(i));
				CellBox cellBox = getCellBox(value, columns.get(i), document, bodyFont, pad);
				// Each body cell spans one row and one column.
				cells[i] = new Cell(cellBox, 1, 1);
			}
			table.addRow(cells);
		}
	}
	
	/**
	 * Builds the printable box for one cell value, choosing by column type; null or unexpected
	 * values print as an empty cell.
	 */
	public static CellBox getCellBox(Object value, ColumnDef column, PrintDocument document, Font font, double pad) {
		// convert value to default objects, e.g. DateInfo
		value = DefaultRendererFactory.convertValue(value, column);
		HAlign halign = AbstractTreeTablePrinter.halign(column);
		CellBox cellBox;
		if (ColumnType.BOOL == column.type.getValue()) {
			String text = "";
			if (value instanceof Boolean) {
				// false and non-Boolean values both print as an empty cell, so false and unset
				// look the same on paper.
				text = ((Boolean) value).booleanValue() ? "\u2713" : "";  // check mark
			}
			cellBox = new LabelCellBox(document, null, text, font, halign, 0, ICON_TEXT_GAP);
			cellBox = createCellBox(document, cellBox, column, pad);

		} else {
			if (ColumnType.LONGTEXT == column.type.getValue()) {
				String text = "";
				if (value != null) {
					text = value.toString(); 
				}
				cellBox = new LabelCellBox(document, null, text, font, halign, 0, ICON_TEXT_GAP);
				cellBox = createCellBox(document, cellBox, column, pad);
			} else if (ColumnType.HTML == column.type.getValue()) {
				String text = "";
				if (value != null) {
					text = value.toString(); 
				}
				// HTML cells get no horizontal alignment from the column.
				cellBox = new HTMLCellBox(document, text, font, ICON_TEXT_GAP);
				cellBox = createCellBox(document, cellBox, column, pad);
			} else if (ColumnType.DATE == column.type.getValue()) {
				String text = "";
				if (value instanceof DateInfo) {
					text = ((DateInfo) value).renderString;
				}
				cellBox = new LabelCellBox(document, null, text, font, halign, 0, ICON_TEXT_GAP);
				cellBox = createCellBox(document, cellBox, column, pad);
				
			} else if (ColumnType.ICON == column.type.getValue() || ColumnType.COLOR == column.type.getValue()) {
				Icon icon = null;
				if (value instanceof Icon) {
					icon = (Icon) value;
				}
				// ICON and COLOR columns print only an icon, never text, so a value that is not an
				// Icon prints as an empty cell.
				cellBox = new LabelCellBox(document, icon, null, font, halign, 0, ICON_TEXT_GAP);
				cellBox = createCellBox(document, cellBox, column, pad);
				
			} else {
				Icon icon = null;
				String text = "";

				// LabelCellData is tested before Icon and before the toString fallback.
				if (value instanceof LabelCellData) {
					LabelCellData lcd = (LabelCellData)value;
					icon = lcd.getPrintIcon();
					text = lcd.getText(); 
				} else if (value instanceof Icon) {
					icon = (Icon)value;
				} else if (value != null) {
					text = value.toString(); 
				}
				
				cellBox = new LabelCellBox(document, icon, text, font, halign, 0, ICON_TEXT_GAP);
				cellBox = createCellBox(document, cellBox, column, pad);
			}
		}
		return cellBox;

	}
	
	/**
	 * Scaling wraps the inner box before padding, so the padding is added outside the scaled
	 * content and is not scaled itself.
	 */
	private static CellBox createCellBox(PrintDocument document, CellBox cellBox, ColumnDef column, double pad) {
		if (column.printScaleDownToFit.getValue()) {
			cellBox = new ScaledCellBox(document, cellBox);
		}
		cellBox = new PaddedCellBox(document, cellBox, pad);
		return cellBox;
	}
 
	/**
	 * Accepts unsigned decimals such as "12" or ".5" but no sign, exponent or trailing dot, so
	 * "-5" and "5." fall back to natural width.
	 */
	private static String decimalPattern = "(([0-9]+)|([0-9]*[.][0-9]+))";
	private static Pattern valuePattern = Pattern.compile(decimalPattern);
	private static Pattern percentPattern = Pattern.compile(decimalPattern + "%");
	private static Pattern weightPattern = Pattern.compile(decimalPattern + "r");
	
	/**
	 * Creates a column spec from a width spec string.
	 * The width spec can be one of:
	 * <ul>
	 * <li><code>"nat"</code> - use natural width of column
	 * <li><code>"&lt;w&gt;"</code> - use &lt;w&gt; as absolute width (in number of points)
	 * <li><code>"&lt;w&gt;%"</code> - use &lt;w&gt; percent of table width
	 * </ul>
	 * where &lt;w&gt; is a decimal number.
	 * 
	 * @param widthSpec the width spec (see above)
	 * @param tableWidth the table width in points
	 * 
	 * @return the column spec object
	 */
	public static ColumnSpec createColumnSpec(String widthSpec, double tableWidth) {
		widthSpec = widthSpec.trim();
		Scanner scanner = new Scanner(widthSpec.trim());
		boolean isValue = false;
		boolean isNat = false;
		double value = 0.0d;
		boolean isPercent = false;
		boolean isWeight = false;
		// Percent and weight are tried before the bare number; a bare "20" would not match the
		// suffixed patterns anyway, but "20%" must not be read as a plain value.
		if (scanner.hasNext(percentPattern)) {
			String s = scanner.next(percentPattern);
			value = Double.valueOf(s.substring(0, s.length() - 1));
			// Anything after the number makes the spec invalid. For example, "20.0% a" ends as
			// natural width, while "20.0 %" splits into two tokens and also fails.
			if (!scanner.hasNext()) {
				isValue = true;
				isPercent = true;
			}
		} else if (scanner.hasNext(weightPattern)) {
			String s = scanner.next(weightPattern);
			value = Double.valueOf(s.substring(0, s.length() - 1));
			if (!scanner.hasNext()) {
				isValue = true;
				isWeight = true;
			}
		} else if (scanner.hasNext(valuePattern)) {
			value = Double.valueOf(scanner.next(valuePattern));
			if (!scanner.hasNext()) {
				isValue = true;
				isPercent = false;
			}
		} else if ("nat".equals(widthSpec)) {
			isNat = true;
		}
		
		// Only the warning depends on isNat; both an invalid spec and "nat" return a natural
		// column.
		if (!isNat && !isValue) {
			logger.warning("Invalid column width spec: " + widthSpec + 
				" (expected one of 'nat', '<w>', or '<w>%' where <w> is a decimal number). " +
				"Will fall back to 'nat' (natural width)");
		}
		
		if (!isValue) {
			return ColumnSpec.createNatural();
		} else if (isPercent) {
			// A percentage needs a known table width. For example, "25%" with tableWidth 200 gives
			// an absolute width of 50 points; with -1 it gives natural width.
			if (tableWidth > 0) {
				return ColumnSpec.createAbsolute(tableWidth * value / 100.0);
			} else {
				return ColumnSpec.createNatural();
			}
		} else if (isWeight) {
			// An "r" weight only shares out leftover width, which exists only when the table width
			// is known.
			if (tableWidth > 0) {
				return ColumnSpec.createRest(value);
			} else {
				return ColumnSpec.createNatural();
			}
		} else {
			return ColumnSpec.createAbsolute(value);
		}
	}
	
	/**
	 * Determines the table width from the table definition attribute
	 * <code>printWidth</code>.
	 * The <code>printWidth</code> attribute can be one of:
	 * <ul>
	 * <li><code>"nat"</code> - natural width</code>
	 * <li><code>"page-width"</code> - page width (or more exactly the imagable
	 * width of the page format</code>
	 * <li><code>w</code> - a decimal number (in fixed point or scientific notation)
	 * which speficies a fixed table width in points
	 * </ul>
	 * @param tableDef the table definition
	 * @param pageFormat the page format
	 * 
	 * @return the table width in points or -1 for natural width
	 */
	public static double getTableWidth(TableDef tableDef, PageFormat pageFormat) {
		// This is returned when printWidth is unset or does not parse.
		double tableWidth = -1;   // natural table width
		String printWidthSpec = tableDef.printWidth.getValue();
		if (printWidthSpec != null) {
			if ("page-width".equals(printWidthSpec)) {
				tableWidth = pageFormat.getImageableWidth();   // page width
			} else {
				try {
					// Double.valueOf also accepts scientific notation and negative numbers.
					tableWidth = Double.valueOf(printWidthSpec);
				} catch (NumberFormatException e) {
					logger.warning("Invalid table width specification: " + printWidthSpec + " (will fall back to natural width)");					
				}
			}
		}
		return tableWidth;
	}
	
	// test harness
	public static void main(String[] args) {
		testWidthSpec("nat");
		testWidthSpec("45.2");
		testWidthSpec("20.0 %");
		testWidthSpec("20.0% ");
		testWidthSpec("20.0% a");
	}
	
	private static void testWidthSpec(String s) {
		System.err.println("widthSpec: " + s + " -> columnSpec: " + createColumnSpec(s, 200));
	}
	
}
