/*
 * Prints a calendar table as a paged document: a title block with the asset name, today's date and
 * the asset's annotation, followed by one table built from the rows and columns of a
 * TabularCalendarView. createDocument must run first, because it sets the document, the user's
 * print fonts and the optional legend and description formulas that createTable and the cell-box
 * helpers read afterwards. Each schedule row becomes one table row for each cell row of the view.
 * A name cell spans those rows on the left, with a colour strip beside it. When a description
 * formula is set, one more full-width row is added below.
 */
package com.evtator.client.javaclient.calendarcommon;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.print.Box;
import com.evtator.client.support.print.PrintDocument;
import com.evtator.client.support.print.PrintUtil;
import com.evtator.client.support.print.SimpleHeaderFooter;
import com.evtator.client.support.print.Table;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.expr.Expr;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.expr.ExprParseErrorHandler;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.xml.AXml;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Holds the settings of one print run. Fonts are defaults until createDocument replaces them with
 * the user's print styles, and the parsed formulas and the document are fields so the private
 * table and cell builders can share them.
 */
public class CalendarTablePrinter {
    private TabularCalendarView tabularCalendarView;
    
    private ApplicationSession appSession;
    
    private PageFormat pageFormat;
    
    private Asset asset;
    
    private Font titleFont = new Font("SansSerif", Font.BOLD, 18);
    private Font defaultFont = new Font("SansSerif", Font.PLAIN, 12);
    private Font headerFont = new Font("SansSerif", Font.BOLD, 9);
    private Font bodyFont = new Font("SansSerif", Font.PLAIN, 9);
    private double lineWidth = 0.25;
    /**
     * Padding given to the header, body and multi-line cells, in the same units as the document's
     * boxes.
     */
    private double PAD = 0.5;
    
    private PrintDocument document;
    
    /**
     * A single evaluator is reused for every row; each evaluation first rebinds the "" XML context
     * to the current schedule asset, so rows never see each other's data.
     */
    private ExprEvaluator exprEvaluator;
    
    private Expr nameCellExpr; // parsed from calendar preference @print-legend-formula
    private Expr auxInfoCellExpr; // parsed from calendar preference @print-description-formula
    
    private ExprParseErrorHandler exprParseErrorHandler;
    
    public CalendarTablePrinter(TabularCalendarView tabularCalendarView,
            ApplicationSession appSession, Asset asset, PageFormat pageFormat) {

        this.tabularCalendarView = tabularCalendarView;
        
        this.appSession = appSession;
        this.asset = asset;
        
        this.pageFormat = pageFormat; 
        
        this.exprEvaluator = new ExprEvaluator();
    }
    
    /**
     * Builds and returns the whole document. It reads fonts from the "print-styles" preferences,
     * keeping the field value when a style is absent, and parses each formula only when its
     * preference string is non-empty; otherwise that expression field keeps its existing value.
     * The date pattern comes from the localized "planning-print-date-format" string and is
     * formatted for the session locale. The progress listener is passed only when an action is
     * given.
     */
    public PrintDocument createDocument(Action action, boolean isPDFDocument) {
        AXml printingPrefs = appSession.getUserPreferences().getXml().create("printing");
        AXml printStylesXml = printingPrefs.find("print-styles");
        defaultFont = PrintUtil.getPrintFont(printStylesXml, "default", defaultFont);
        titleFont = PrintUtil.getPrintFont(printStylesXml, "title", titleFont);
        headerFont = PrintUtil.getPrintFont(printStylesXml, "table-header", headerFont);
        bodyFont = PrintUtil.getPrintFont(printStylesXml, "table-body", bodyFont);
    
        String assetName = asset.getName();
        String annotation = asset.xml().getAttr("annotation", null);
        
        // Read the calendar legend and description formulas from user preferences
        AXml calendarPrefs = appSession.getUserPreferences().getXml().create("calendar");
        String nameCellExprStr = calendarPrefs.get("@print-legend-formula");
        if (nameCellExprStr != null && nameCellExprStr.length() > 0) {
            nameCellExpr = ExprEvaluator.parseExpr(nameCellExprStr, exprParseErrorHandler);
        }
        String auxInfoExprStr = calendarPrefs.get("@print-description-formula");
        if (auxInfoExprStr != null && auxInfoExprStr.length() > 0) {
            auxInfoCellExpr = ExprEvaluator.parseExpr(auxInfoExprStr, exprParseErrorHandler);
        }
        
        String datePattern = appSession.getLocalizedString("planning-print-date-format", new Object[0]);
        SimpleDateFormat dateFormatter = new SimpleDateFormat(datePattern, appSession.getLocale());
        String date = dateFormatter.format(new Date());
        
    
        //--- document ---
        
        SimpleHeaderFooter footer = new SimpleHeaderFooter(assetName + 
                ", " + date, false, defaultFont, PrintDocument.HAlign.Right, false);
        // The page-number text uses the ${PAGENO}/${PAGECOUNT} placeholders, and this one footer
        // object is passed in two positions of the PrintDocument constructor.
        SimpleHeaderFooter pageNumberFooter = new SimpleHeaderFooter(
                "${PAGENO}/${PAGECOUNT}", true, defaultFont, PrintDocument.HAlign.Right, false);
        
        document = new PrintDocument(appSession, pageFormat, 
                footer, pageNumberFooter, null, pageNumberFooter,
                action != null ? action.getProgressListener() : null,
                isPDFDocument);
        
        
        //--- title ---
        
        Box titleBox = document.createTextBox(assetName, titleFont);
        Box dateBox = document.createTextBox(date, defaultFont);

        double imageableWidth = document.getUserImageableWidth();
        // The title row is split in half. The left half stacks the asset name over the date, and
        // the right half holds the annotation text, each half being imageableWidth / 2.0 wide.
        Box lhsTitleBox = document.createVBox(PrintDocument.HAlign.Left, imageableWidth / 2.0, new Box[] { 
                titleBox,
                dateBox});
        
        // A missing annotation becomes a single space, so the right-hand text box still receives a
        // string.
        if (annotation == null) {
            annotation = " ";
        }
        Box rhsTitleBox = document.createTextBox(annotation, defaultFont, 
                imageableWidth / 2.0, PrintDocument.HAlign.Left, 1.0);
        
        document.addBox(document.createHBox(-1.0, PrintDocument.VAlign.Top, 
                new Box[] { lhsTitleBox, rhsTitleBox }));
        // Leaves a vertical gap equal to the title font's point size between the title block and
        // the table.
        document.addBox(document.createVStrut(titleFont.getSize2D()));
        
        
        //--- Table ---
        if (document.getUseInfinitePageFormat()) {
            // With an infinite page format there is no fixed width, so -1.0 is passed and
            // createTable gives every column its natural width.
            document.addTable(createTable(-1.0));
        } else {
            document.addTable(createTable(imageableWidth));
        }
        
        //--- Return the PrintDocument ---
        
        return document;
    }

    
    /**
     * Lays out a table with two fixed left columns (name and colour) followed by one column per
     * view column. For example, 3 view columns give columnCount 5. With 2 cell rows per schedule
     * and a description formula, nameCellRowSpan is 3, and each schedule adds 3 table rows: 2 data
     * rows plus 1 description row.
     */
    private Table createTable(double width) {
        List<ColumnDef> columns = tabularCalendarView.getTable().getTableDef().getColumns();

        // Define table ColumnSpecs, which define the width of each column
        int rhsStartColumnIdx = 2;
        int columnCount = rhsStartColumnIdx + columns.size();
        Table.ColumnSpec[] columnSpecs = new Table.ColumnSpec[columnCount];
        columnSpecs[0] = Table.ColumnSpec.createNatural(); // name cell
        columnSpecs[1] = Table.ColumnSpec.createNatural(); // color cell
        
        // Size the table columns such that each column is the same width.
        // If we know the desired table width, the columns have as much width
        // as possible. If the desired table width is unknown (ex: infinite
        // page format), set each column to its natural width.
        for (int i = 0; i < columns.size(); i++) {
            if (width > 0.0) {
                // createRest(1.0) gives every view column the same weight, so they share the width
                // left after the natural-width name and colour columns.
                columnSpecs[i + rhsStartColumnIdx] = Table.ColumnSpec.createRest(1.0);
            } else {
                columnSpecs[i + rhsStartColumnIdx] = Table.ColumnSpec.createNatural();
            }
        }

        // Create the table
        Table table = new Table(width, columnSpecs, lineWidth);
        
        // Add the first two columns to the table header, these are the LHS name and
        // color cell columns
        Table.Cell[] header = new Table.Cell[columnCount]; 
        // The two left header cells are empty, since those columns need no caption.
        header[0] = new Table.Cell(null);
        header[1] = new Table.Cell(null);
        
        // Supply a header cell for each column
        for (int i = 0; i < columns.size(); i++) {
            header[rhsStartColumnIdx + i] = new Table.Cell(new Table.LabelCellBox(document, null, 
                    tabularCalendarView.getRhsTableHeaderText(i), headerFont, 
                    PrintDocument.HAlign.Left, PAD, PAD));
        }
        
        // Set the table header
        table.setHeader(header);

        // Add the table rows
        int cellRowCount = tabularCalendarView.getCellRowCount();
        // The number of schedule rows comes from the on-screen table model; getScheduleAsset is
        // asked for each index below that size.
        int rowCount = tabularCalendarView.getTable().getETableModel().getSize();
        
        // The name cell spans over the aux info cell if the aux info is definied.
        int nameCellRowSpan = (auxInfoCellExpr == null) ? cellRowCount : cellRowCount + 1;
        
        for (int row = 0; row < rowCount; row++) {
            Asset scheduleAsset = tabularCalendarView.getScheduleAsset(row);

            for (int cellRowIdx = 0; cellRowIdx < cellRowCount; cellRowIdx++) {
                Table.Cell[] cells = new Table.Cell[columnSpecs.length];
                
                // Left hand side name cell
                if (cellRowIdx == 0) {
                    // Only the first cell row creates the name cell, which spans down over the
                    // remaining cell rows and the description row. The later rows put an empty
                    // cell in column 0 under that span.
                    cells[0] = new Table.Cell(createNameCellBox(scheduleAsset), 1, nameCellRowSpan);
                } else {
                    cells[0] = new Table.Cell(null);
                }

                // Color cells
                cells[1] = new Table.Cell(new ColorCellBox(tabularCalendarView.getCellRowColor(cellRowIdx)));
    
                for (int i = 0; i < columns.size(); i++) {
                    String text = tabularCalendarView.getRhsTableCellText(i, row, cellRowIdx);
                    // Body text is wrapped as text box, then scaled, then padded by PAD, so
                    // padding is applied around the scaled content.
                    Box textBox = document.createTextBox(text, bodyFont);
                    Table.CellBox cellBox = new Table.SimpleCellBox(textBox);
                    cellBox = new Table.ScaledCellBox(document, cellBox);
                    cellBox = new Table.PaddedCellBox(document, cellBox, PAD);
                    cells[rhsStartColumnIdx + i] = new Table.Cell(cellBox);
                }
                
                table.addRow(cells);
            }
            
            // Now add the aux info cell which spans horizontally across the table
            if (auxInfoCellExpr != null) {
                // Only two cells are given. Column 0 lies under the name cell's row span, and the
                // description cell spans columnSpecs.length - 1 columns, from the colour column to
                // the last view column.
                Table.Cell[] cells = new Table.Cell[2];
                cells[0] =  new Table.Cell(null);
                cells[1] = new Table.Cell(createAuxInfoCellBox(scheduleAsset), columnSpecs.length - 1, 1);
                table.addRow(cells);
            }
        }
        
        return table;
    }
    
    /**
     * Uses the legend formula, evaluated against the schedule asset's XML, when one was parsed,
     * and otherwise the asset's name. The result is turned into a string by concatenation.
     */
    private Table.CellBox createNameCellBox(Asset scheduleAsset) {
        String text = null;
        if (nameCellExpr != null) {
            exprEvaluator.putXml("", scheduleAsset.xml());
            text = "" + exprEvaluator.evalExpr(nameCellExpr);
        } else {
            text = scheduleAsset.getName();
        }
        return createMultiLineCellBox(text);
    }
    
    /**
     * Only called when auxInfoCellExpr is set, so in practice the formula branch runs; without a
     * formula the cell would be empty text.
     */
    private Table.CellBox createAuxInfoCellBox(Asset scheduleAsset) {
        String text = null;
        if (auxInfoCellExpr != null) {
            exprEvaluator.putXml("", scheduleAsset.xml());
            text = "" + exprEvaluator.evalExpr(auxInfoCellExpr);
        } else {
            text = "";
        }
        return createMultiLineCellBox(text);
    }
    
    /**
     * All name and description cells share this wrapping, left-aligned body-font layout padded by
     * PAD.
     */
    private Table.CellBox createMultiLineCellBox(String text) {
        Table.CellBox cellBox = new Table.MultilineTextCellBox(document, text, 
                bodyFont, PrintDocument.HAlign.Left, 1.0, PAD);
        return cellBox;
    }
    
    /**
     * A solid colour strip with a natural width of 2.0 and no minimum height, so it takes whatever
     * height its row is given.
     */
    private class ColorCellBox implements Table.CellBox {
        private final double WIDTH = 2.0;
        
        private Color color;
        
        public ColorCellBox(Color color) {
            this.color = color;
        }
        
        @Override
        public double naturalWidth() {
            return WIDTH;
        }

        @Override
        public double minCellHeight(double width) {
            return 0;
        }

        @Override
        public Box box(final double width, final double height) {
            return new Box() {
    
                @Override
                public double getBaselineOffset() {
                    return 0;
                }
    
                @Override
                public double getHeight() {
                    return height;
                }
    
                @Override
                public double getWidth() {
                    // Always reports WIDTH rather than the width offered by the table, so the fill
                    // stays 2.0 wide even in a wider column.
                    return WIDTH;
                }
    
                @Override
                public void print(Graphics2D graphics, double x, double y) {
                    graphics.setColor(color);
                    // Fills from the top-left (x, y) over WIDTH by the row height handed to box().
                    graphics.fill(new Rectangle2D.Double(x, y, getWidth(), getHeight()));
                }};
        }
    }
}
