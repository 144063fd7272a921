/*
 * Builds a printable Table from a TableDef and a node tree. The constructor starts from 9-point
 * SansSerif fonts, replaces them with any fonts found in the user's print-styles preferences, and
 * derives the table width from the page format unless the document uses an infinite page format.
 * createTable builds column specs and a header row, then adds body rows through a depth-first walk
 * of the tree. Cells in the tree column are indented with one IndentBox per nesting level, and the
 * walk stops once the action is canceled.
 */
package com.evtator.client.uisupport.etreetable;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.client.support.misc.TreeNode;
import com.evtator.client.support.print.AbstractTreeTablePrinter;
import com.evtator.client.support.print.Box;
import com.evtator.client.support.print.PrintDocument;
import com.evtator.client.support.print.PrintDocument.HAlign;
import com.evtator.client.support.print.PrintDocument.VAlign;
import com.evtator.client.support.print.PrintUtil;
import com.evtator.client.support.print.Table;
import com.evtator.client.support.print.Table.Cell;
import com.evtator.client.support.print.Table.CellBox;
import com.evtator.client.support.print.Table.ColumnSpec;
import com.evtator.client.support.print.Table.IndentedCellBox;
import com.evtator.client.support.print.Table.LabelCellBox;
import com.evtator.client.uisupport.etable.ETablePrinter;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.TableDef;
import com.evtator.support.xml.AXml;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.util.List;

public class ETreeTablePrinter<T> {

    private final TableDef tableDef;
    private final TreeNode<T> rootNode;

    private final ColumnDataProvider dataProvider;

    /**
     * -1 means no width was derived, which stays the case for an infinite page format.
     */
    private double tableWidth = -1d;
    private double lineWidth = 0.25d;
    private double pad = 1.0d;

    private Font headerFont;
    private Font bodyFont;

    /**
     * Horizontal indent added per tree level in the tree column.
     */
    private double indentWidth = 10.0d;

    public ETreeTablePrinter(TableDef tableDef, TreeNode<T> rootNode, ColumnDataProvider dataProvider, PrintDocument document) {
        this.headerFont = new Font("SansSerif", Font.BOLD, 9); //$NON-NLS-1$
        this.bodyFont = new Font("SansSerif", Font.PLAIN, 9); //$NON-NLS-1$
        this.tableDef = tableDef;
        this.rootNode = rootNode;
        this.dataProvider = dataProvider;
        // The default fonts above are passed as fallbacks to getPrintFont for the table-header and
        // table-body styles.
        AXml printingPrefs = ApplicationSession.getSession().getUserPreferences().getXml().create("printing"); //$NON-NLS-1$
        AXml printStylesXml = printingPrefs.find("print-styles"); //$NON-NLS-1$
        this.headerFont = PrintUtil.getPrintFont(printStylesXml, "table-header", headerFont); //$NON-NLS-1$
        this.bodyFont = PrintUtil.getPrintFont(printStylesXml, "table-body", bodyFont); //$NON-NLS-1$
        if (document.getUseInfinitePageFormat() == false) {
            PageFormat pageFormat = document.getPageFormat();
            this.tableWidth = ETablePrinter.getTableWidth(tableDef, pageFormat);
        }
    }

    public void setTableWidth(double tableWidth) {
        this.tableWidth = tableWidth;
    }

    public void setLineWidth(double lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setHeaderFont(Font headerFont) {
        this.headerFont = headerFont;
    }

    public void setBodyFont(Font bodyFont) {
        this.bodyFont = bodyFont;
    }

    /**
     * Setter changes take effect only if made before this call. A column without a print width
     * uses the spec "nat".
     */
    public Table createTable(Action action, PrintDocument document) {
        List<ColumnDef> columns = tableDef.getColumns();

        ColumnSpec[] columnSpecs = new ColumnSpec[columns.size()];
        for (int i = 0; i < columns.size(); ++i) {
            String widthSpec = columns.get(i).printWidth.getValue("nat"); //$NON-NLS-1$
            columnSpecs[i] = ETablePrinter.createColumnSpec(widthSpec, tableWidth);
        }

        Table table = new Table(tableWidth, columnSpecs, lineWidth);
        // -1.0 is used when the TableDef sets no maximum row height.
        table.setMaxRowHeight(tableDef.printMaxRowHeight.getValue(-1.0));
        
        // Header
        Cell[] header = new Cell[columns.size()];
        for (int i = 0; i < columns.size(); ++i) {
            HAlign halign = AbstractTreeTablePrinter.halign(columns.get(i));
            header[i] = new Cell(new LabelCellBox(document, null, columns.get(i).label.getValue(), headerFont, halign, pad, 0));
        };
        table.setHeader(header);

        // Rows
        addRows(action, rootNode, document, table, columns, 0, 0);
        
        return table;
    }

    /**
     * Adds each child's row before its descendants' rows, giving the order of a fully expanded
     * tree; the node passed in is never printed itself. nrSkip counts rows added and is returned,
     * but createTable ignores the result. On cancel, each level returns at its next loop check, so
     * no more rows are added.
     */
    private int addRows(Action action, TreeNode<T> node, PrintDocument document, Table table, List<ColumnDef> columns, int nrSkip, int indentLevel) {
        for (int j = 0; j < node.getChildCount(); ++j) {
            TreeNode<T> child = node.getChild(j);
            if (action.isCanceled()) return nrSkip;
            Cell[] cells = new Cell[columns.size()];
            for (int i = 0; i < columns.size(); ++i) {
                Object value = dataProvider.getValue(child, columns.get(i));
                CellBox cellBox = ETablePrinter.getCellBox(value, columns.get(i), document, bodyFont, pad);
                // Only the tree column gets the depth indent.
                if (columns.get(i).isTree.getValue()) {
                    Box indentBox = createIndentBox(document, indentLevel);
                    cellBox = new IndentedCellBox(document, indentBox, cellBox);
                }
                cells[i] = new Cell(cellBox, 1, 1);
            }
            table.addRow(cells);
            nrSkip++;
            nrSkip = addRows(action, child, document, table, columns, nrSkip, indentLevel + 1);
        }
        return nrSkip;
    }

    /**
     * Starts from a zero-width strut and wraps it once per level. For example, level 2 gives
     * HBox[IndentBox, HBox[IndentBox, strut]], which is 20 wide with the default indentWidth.
     */
    private Box createIndentBox(PrintDocument document, int indentLevel) {
        Box box = document.createHStrut(0.0);
        while (indentLevel-- > 0) {
            box = document.createHBox(VAlign.Center, new Box[] { new IndentBox(), box });
        }
        return box;
    }

    /**
     * A blank spacer that draws nothing and has a fixed height of 12.
     */
    private class IndentBox implements Box {

        public double getWidth() {
            return indentWidth;
        }

        public double getHeight() {
            return 12.0d;
        }

        public double getBaselineOffset() {
            return 0.0d;
        }

        public void print(Graphics2D g2d, double y, double x) {
        }
    }
}
