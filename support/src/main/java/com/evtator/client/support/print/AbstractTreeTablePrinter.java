package com.evtator.client.support.print;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.misc.AbstractColumnDataProvider;
import com.evtator.client.support.misc.LabelCellData;
import com.evtator.client.support.misc.TreeNode;
import com.evtator.client.support.applet.misc.ColorIcon;
import com.evtator.support.util.DateFormatUtil;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.ColumnType;
import com.evtator.support.util.dialogdef.DialogDefConstants;
import com.evtator.support.util.dialogdef.TableDef;
import com.evtator.support.xml.AXml;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.Icon;

/**
 * Printer for tree tables with specific row data type (resolving of row values is done by an AbstractColumnDataProvider)
 *
 * @param <T> data type for each row in the table hierarchy
 *
 */
public class AbstractTreeTablePrinter<T>
{
	private static Logger logger = Logger.getLogger(AbstractTreeTablePrinter.class.getName());

	/**
	 * Table data provider
	 */
	private AbstractColumnDataProvider	dataProvider;

	/**
	 * Table width. -1 means to use the natural width (ie. no enforced width)
	 */
	private double			tableWidth = -1;

	/**
	 * Line width of table column separation lines.<br>
	 * Default: 0.25pt (a printers point = 1/72")
	 */
	private double			lineWidth = 0.25;

	/** Padding for all table cells */
	private double			pad = 1;

	/** Indentation width (for all levels) */
	private double			indentWidth = 10;

	/**
	 * Header font to use. Defaults to small bold sans-serif if not set otherwise.
	 */
	private Font			headerFont = new Font("SansSerif", Font.BOLD, 9);

	/**
	 * Body font to use. Defaults to small plain sans-serif if not set otherwise.
	 */
	private Font			bodyFont = new Font("SansSerif", Font.PLAIN, 9);

	/**
	 * Offset for icon rendering relative to text
	 */
	private static final double ICON_TEXT_GAP = 3.0;

	private TableDef	tableDef;
	private TreeNode<T>	rootNode;

	/**
	 * Create a TreeTablePrinter instance. The header and body font is taken from the user's print preferences.<br>
	 * @param appSession App session
	 * @param tableDef Table definition (column definitions etc.)
	 * @param rootNode Table tree root node (must <i>not</i> be displayed as a table row itself)
	 * @param aColumnDataProvider Table data provider
	 * @param printDoc Print document
	 */
	public AbstractTreeTablePrinter(ApplicationSession appSession, TableDef tableDef, TreeNode<T> rootNode, AbstractColumnDataProvider aColumnDataProvider, PrintDocument printDoc)
	{
		this.dataProvider = aColumnDataProvider;
		this.tableDef = tableDef;
		this.rootNode = rootNode;

		AXml printingPrefs = appSession.getUserPreferences().getXml().create("printing");
		AXml printStylesXml = printingPrefs.find("print-styles");
		// Configured print styles override the built-in defaults, which only serve as fallbacks
		// when no style is set.
		this.headerFont = PrintUtil.getPrintFont(printStylesXml, "table-header", headerFont);
		this.bodyFont = PrintUtil.getPrintFont(printStylesXml, "table-body", bodyFont);

		//resolve the table width if page width is finite
		if (!printDoc.getUseInfinitePageFormat())
		{
			PageFormat pageFormat = printDoc.getPageFormat();
			this.tableWidth = getTableWidth(tableDef, pageFormat);
		}
	}

	/**
	 * Set the table width.
	 * Can be an absolute value or -1 to let the natural sizes define the table size.
	 * @param tableWidth width in pt, or -1 to use the natural size (default)
	 */
	public void setTableWidth(double tableWidth)
	{
		this.tableWidth = tableWidth;
	}

	/**
	 * Set the line width of the column separators.<br>
	 * Default: 0.25pt (a printers point = 1/72")
	 * @param lineWidth line width
	 */
	public void setLineWidth(double lineWidth)
	{
		this.lineWidth = lineWidth;
	}

	/**
	 * Set the header font.
	 * Overwrites configured font style (print font preferences).
	 * @param headerFont Header font.
	 */
	public void setHeaderFont(Font headerFont)
	{
		this.headerFont = headerFont;
	}

	/**
	 * Set the body font.
	 * Overwrites configured font style (print font preferences).
	 * @param bodyFont Body font.
	 */
	public void setBodyFont(Font bodyFont)
	{
		this.bodyFont = bodyFont;
	}

	/**
	 * Create and return the table for printing.
	 * @param printDoc Print Document
	 * @return Table box
	 */
	public Table createTable(PrintDocument printDoc)
	{
		String widthSpec;
		List<ColumnDef> columns = tableDef.getColumns();

		//print width
		Table.ColumnSpec[] columnSpecs = new Table.ColumnSpec[columns.size()];
		for (int i = 0; i < columns.size(); i++) {
			widthSpec = columns.get(i).printWidth.getValue("nat");
			//Negative or invalid values are interpreted as "nat"
			columnSpecs[i] = createColumnSpec(widthSpec, this.tableWidth);
		}

		Table theTable = new Table(this.tableWidth, columnSpecs, lineWidth);
		// -1 is the default when the table definition sets no maximum row height.
		theTable.setMaxRowHeight(this.tableDef.printMaxRowHeight.getValue(-1.d));

		// build table headers
		Table.Cell[] headers = new Table.Cell[columns.size()];
		for (int i = 0; i < columns.size(); i++) {
			PrintDocument.HAlign hal = halign(columns.get(i));
			headers[i] = new Table.Cell(new Table.LabelCellBox(printDoc, null, columns.get(i).label.getValue(), this.headerFont, hal, this.pad, 0));
		}
		theTable.setHeader(headers);

		// build table body
		addRows(this.rootNode, printDoc, theTable, columns, 0, 0);

		return theTable;
	}

	/**
	 * Rows are added depth-first, with each child directly followed by its descendants; returns
	 * the running count of rows added.
	 */
	private int addRows(TreeNode<T> node, PrintDocument printDoc, Table theTable, List<ColumnDef> columns, int nodeIndex, int indentLevel)
	{
		for (TreeNode<T> child : node.getChildren()) {
			Table.Cell[] cells = new Table.Cell[columns.size()];
			for (int i = 0; i < columns.size(); i++) {

				Object value = this.dataProvider.getValue(child, columns.get(i));
				Table.CellBox cb = getCellBox(value, columns.get(i), printDoc, this.bodyFont, this.pad);
				if (columns.get(i).isTree.getValue()) {
					Box indentBox = createIndentBox(printDoc, indentLevel);
					cb = new Table.IndentedCellBox(printDoc, indentBox, cb);
				}
				cells[i] = new Table.Cell(cb, 1, 1);
			}
			theTable.addRow(cells);
			nodeIndex++;

			//recursive descend to process child nodes
			nodeIndex = addRows(child, printDoc, theTable, columns, nodeIndex, indentLevel + 1);
		}

		return nodeIndex;
	}

	private class IndentBox implements Box
	{
		@Override
		public double getBaselineOffset() {
			return 0;
		}

		@Override
		public double getHeight() {
			// Must be non-zero, otherwise an indent-only box would collapse vertically.
			return 12; // arbitrary, but non-zero
		}

		@Override
		public double getWidth() {
			return indentWidth;
		}

		@Override
		public void print(Graphics2D g2, double baseX, double baseY)
		{
		}
	}

	private Box createIndentBox(PrintDocument printDoc, int indentLevel) {
		Box box = printDoc.createHStrut(0);
		// Wraps one fixed-width indent box per level around a zero-width strut, e.g. level 2 gives
		// a width of 2 * indentWidth.
		while (indentLevel-- > 0) {
			box = printDoc.createHBox(PrintDocument.VAlign.Center, new IndentBox(), box);
		}
		return box;
	}

	/**
	 * Resolve the disposable print width.<br>
	 * @param tableDef Table definition
	 * @param pageFormat Page format
	 * @return The disposable print width (imageable width or value from table definition field 'printWidth'), or -1 for natural width
	 */
	public double getTableWidth(TableDef tableDef, PageFormat pageFormat)
	{
		String printWidthStr = tableDef.printWidth.getValue();
		if (printWidthStr != null) {
			if ("page-width".equals(printWidthStr)) {
				return pageFormat.getImageableWidth();
			}
			try {
				// Any number is accepted as a width in points; anything else is logged and gives
				// -1.
				return Double.valueOf(printWidthStr);
			}
			catch (NumberFormatException e) {
				logger.warning("Invalid table width specification: " + printWidthStr + " (will fall back to natural width)");
			}
		}

		return -1;
	}

	/**
	 * Digits with an optional fraction and no sign, so a negative value never matches and falls
	 * back to natural width.
	 */
	private static String decimalPattern = "(([0-9]+)|([0-9]*[.][0-9]+))";

	private static Pattern valuePattern = Pattern.compile(decimalPattern);
	private static Pattern percentPattern = Pattern.compile(decimalPattern + "%");
	private static Pattern weightPattern = Pattern.compile(decimalPattern + "r");

	/**
	 * Create the column specifier based on width specifier (e.g., {@code "nat"}, {@code "100"}, {@code "50%"}, {@code "1r"} etc.) and total table width.<br>
	 * Negative or invalid values (all values other than {@code nat}, {@code <w>}, {@code <w>%} or {@code <w>r}) are interpreted as {@code nat} (i.e. natural).<br>
	 * @param widthSpec Column width specification.
	 * @param totalTableWidth Total table width.
	 * @return Column specification type.
	 */
	public static Table.ColumnSpec createColumnSpec(String widthSpec, double totalTableWidth) {
		widthSpec = widthSpec.trim();
		Scanner sc = new Scanner(widthSpec.trim());
		boolean foundColWidth = false;
		boolean isNatural = false;
		double value = 0;
		boolean isPercent = false;
		boolean isWeight = false;

		// Percent and weight are tried before a plain value, since the unit suffix changes the
		// meaning; a trailing token after the match makes the spec invalid.
		if (sc.hasNext(percentPattern)) {
			String s = sc.next(percentPattern);
			value = Double.valueOf(s.substring(0, s.length() - 1));
			if (!sc.hasNext()) {
				foundColWidth = true;
				isPercent = true;
			}
		} else if (sc.hasNext(weightPattern)) {
			String s = sc.next(weightPattern);
			value = Double.valueOf(s.substring(0, s.length() - 1));
			if (!sc.hasNext()) {
				foundColWidth = true;
				isWeight = true;
			}
		} else if (sc.hasNext(valuePattern)) {
			value = Double.valueOf(sc.next(valuePattern));
			if (!sc.hasNext()) {
				foundColWidth = true;
				isPercent = false;
			}
		} else if ("nat".equals(widthSpec)) {
			isNatural = true;
		}
		// Invalid specs are logged here and then fall through to natural width below.
		if (!(isNatural || foundColWidth)) {
			logger.warning("Invalid column width spec: " + widthSpec
				+ " (expected one of 'nat', '<w>', or '<w>%' where <w> is a decimal number)."
				+ " Will fall back to 'nat' (natural width)");
		}

		if (!foundColWidth) {
			return Table.ColumnSpec.createNatural();
		}
		if (isPercent) {
			if (totalTableWidth > 0) {
				// e.g. 25% of a 400 pt table gives an absolute column of 100 pt.
				return Table.ColumnSpec.createAbsolute(totalTableWidth * value / 100);
			}
			return Table.ColumnSpec.createNatural();
		}
		if (isWeight) {
			if (totalTableWidth > 0) {
				// A weight column shares the width left over after the other columns.
				return Table.ColumnSpec.createRest(value);
			}
			return Table.ColumnSpec.createNatural();
		}
		return Table.ColumnSpec.createAbsolute(value);
	}

	/**
	 * Create the appropriate table cell box for a column.
	 * @param value Cell content value
	 * @param column Column Definition
	 * @param printDoc Print document
	 * @param font Font for text cells
	 * @param pad Padding around column
	 * @return Table cell box for column
	 */
	public static Table.CellBox getCellBox(Object value, ColumnDef column, PrintDocument printDoc, Font font, double pad) {
		// Conversion happens first so that date cells receive a DateInfo and colour cells an icon
		// before the column type is checked.
		value = convertValue(value, column);

		Table.CellBox cellBox;
		PrintDocument.HAlign halign = AbstractTreeTablePrinter.halign(column);

		if (ColumnType.BOOL == column.type.getValue()) {
			String text = "";
			if (value instanceof Boolean) {
				if (((Boolean)value).booleanValue())
					text = "\u2713";
			}
			cellBox = new Table.LabelCellBox(printDoc, null, text, font, halign, 0, ICON_TEXT_GAP);
			cellBox = createCellBox(printDoc, cellBox, column, pad);
		}
		else if (ColumnType.LONGTEXT == column.type.getValue()) {
			String text = "";
			if (value != null) {
				text = value.toString();
			}
			cellBox = new Table.LabelCellBox(printDoc, null, text, font, halign, 0, ICON_TEXT_GAP);
			cellBox = createCellBox(printDoc, cellBox, column, pad);
		}
		else if (ColumnType.HTML == column.type.getValue()) {
			String text = "";
			if (value != null) {
				text = value.toString();
			}
			cellBox = new Table.HTMLCellBox(printDoc, text, font, ICON_TEXT_GAP);
			cellBox = createCellBox(printDoc, cellBox, column, pad);
		}
		else if (ColumnType.DATE == column.type.getValue()) {
			String text = "";
			if (value instanceof DateInfo) {
				text = ((DateInfo)value).renderString;
			}
			cellBox = new Table.LabelCellBox(printDoc, null, text, font, halign, 0, ICON_TEXT_GAP);
			cellBox = createCellBox(printDoc, cellBox, column, pad);
		}
		else if (ColumnType.ICON == column.type.getValue() || ColumnType.COLOR == column.type.getValue()) {
			Icon icon = null;
			if (value instanceof Icon) {
				icon = (Icon)value;
			}
			// Icon and colour cells show only an icon; if the value is not an Icon, the cell is
			// blank.
			cellBox = new Table.LabelCellBox(printDoc, icon, null, font, halign, 0, ICON_TEXT_GAP);
			cellBox = createCellBox(printDoc, cellBox, column, pad);
		}
		else {
			Icon icon = null;
			String text = "";
			if (value instanceof LabelCellData) {
				LabelCellData lcd = (LabelCellData)value;
				icon = lcd.getPrintIcon();
				text = lcd.getText();
			}
			else if (value instanceof Icon) {
				icon = (Icon)value;
			}
			else if (value != null) {
				text = value.toString();
			}
			cellBox = new Table.LabelCellBox(printDoc, icon, text, font, halign, 0, ICON_TEXT_GAP);
			cellBox = createCellBox(printDoc, cellBox, column, pad);
		}
		return cellBox;
	}

	private static Table.CellBox createCellBox(PrintDocument printDoc, Table.CellBox childCellBox, ColumnDef column, double pad) {
		Table.CellBox childBox = childCellBox;
		// Scaling is applied inside the padding, so the padding itself keeps its size.
		if (column.printScaleDownToFit.getValue()) {
			// scale the cell box to fit
			childBox = new Table.ScaledCellBox(printDoc, childBox);
		}
		childBox = new Table.PaddedCellBox(printDoc, childBox, pad);
		return childBox;
	}

	/**
	 * Converts the input value for a cell in specific dialog column
	 * @param value Cell value
	 * @param column Column Definition
	 * @return Converted input value
	 */
	public static Object convertValue(Object value, ColumnDef column)
	{
		// convert value to the correct type
		if (ColumnType.DATE == column.type.getValue()) {
			if (!(value instanceof Date))
				value = TypeConversion.toDate(value);
			String dateMode = column.mode.getValue();
			if (value instanceof Date) {
				if ("offset".equalsIgnoreCase(dateMode))
					value = getDateInfoOffset((Date)value, column);
				else
					value = getDateInfo((Date)value, column);
			}
		}
		else if (ColumnType.NUMBER == column.type.getValue()) {
			if (value instanceof Number) {
				Number number = (Number)value;
				String renderString = null;
				if (column.format != null) {
					// A bad format pattern is ignored, and the number's own toString is used
					// instead.
					try {
						renderString = new DecimalFormat(column.format.getValue()).format(number);
					}
					catch (Exception e) {}
				}
				if (renderString == null) {
					renderString = number.toString();
				}
				value = new NumberInfo(number, renderString);
			}
		}
		else if (ColumnType.COLOR == column.type.getValue()) {
			if (value instanceof Color) {
				value = ColorIcon.get8x8ColorIcon((Color)value);
			}
			else {
				// Non-colour values are dropped, so the cell shows nothing.
				value = null;
			}
		}
		return value;
	}

	private static class NumberInfo
	{
		Number number;
		String renderString;
		public NumberInfo(Number number, String renderString)
		{
			this.number = number;
			this.renderString = renderString;
		}
		@Override
		public String toString()
		{
			return renderString;
		}
	}

	private static DateInfo getDateInfo(Date d, ColumnDef aColumn)
	{
		Date now = new Date();
		String dateFormat = aColumn.dateFormat.getValue();
		String timeFormat = aColumn.timeFormat.getValue();
		String formatString = DateFormatUtil.format(d, dateFormat, timeFormat);
		// Each call samples the current time, so whether a date counts as past depends on when it
		// is printed.
		return new DateInfo(d, formatString, d.before(now));
	}

	private static DateInfo getDateInfoOffset(Date d, ColumnDef aColumn)
	{
		Date now = new Date();
		String offsetString = DateFormatUtil.formatOffset(d);
		return new DateInfo(d, offsetString, d.before(now));
	}

	public static class DateInfo {
		Date date;
		String renderString;
		boolean isInPast;

		/**
		 * New DateInfo instance.
		 * @param date The date
		 * @param renderString Display strings
		 * @param isInPast whether in the past
		 */
		public DateInfo(Date date, String renderString, boolean isInPast) {
			this.date = date;
			this.renderString = renderString;
			this.isInPast = isInPast;
		}
	}

	public static PrintDocument.HAlign halign(ColumnDef column) {
		PrintDocument.HAlign hal = PrintDocument.HAlign.Left;
		// A column without an alignment defaults to left; any value other than right or center
		// also prints left-aligned.
		switch (column.align.getValue(DialogDefConstants.HAlign.LEFT)) {
			case RIGHT:	hal = PrintDocument.HAlign.Right;		break;
			case CENTER: hal = PrintDocument.HAlign.Center;	break;
			default: break;
		}
		return hal;
	}

}
