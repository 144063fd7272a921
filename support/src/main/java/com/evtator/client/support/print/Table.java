package com.evtator.client.support.print;

import com.evtator.client.support.util.HTMLSupport;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

/**
 * Simple Table implementation that follows the {@link Box} protocol and thus can be used
 * with {@link PrintDocument}.<p>
 *
 * The table gets the available width on construction; rows can be added
 * and then layout is done lazily by the getHeaderBox() and getBodyBoxIterator()
 * methods.<p>
 *
 * The table format is very simple; there is a header row and an arbitrary
 * number of body rows. Cells may span several columns and rows; a cell without
 * a <code>CellBox</code> is left empty. (Typically, each cell has a separate {@link Box}
 * implementation.)
 *
 * The column widths are internally computed using the natural size of all box cells
 * in a column and following <code>ColumnSpec</code> specifications; typically
 * all but one column have some fixed width and the remaining column just
 * get the rest width. However, several columns or no column can have a fixed width;
 * then the available width is used proportionally using the <code>ColumnSpec</code>
 * specifications.
 *
 * Black rules of the given line width are printed around the cells and the table.<p>
 *
 * The whole table is constructed via inner boxes (a <i>HeaderBox</i> for the
 * header row and <i>TableBox</i>es for the body).<p>
 */
public class Table {

    /**
     * Inner interface for cell content boxes.
     */
    public interface CellBox {

        /**
         * Return the natural width of the cell content box.
         * @return The natural width.
         */
        double naturalWidth();

        /**
         * Return the minimal cell height for the given width. This is practically invoked with the
         * (fixed) calculated column width.
         *
         * @param width The width at which the height will be computed.
         * @return The minimul cell height.
         */
        double minCellHeight(double width);

        /**
         * Return the cell content box for the given dimensions; this is practically invoked with
         * the (fixed) calculated column width and the (fixed) calculated row height.
         *
         * @param width The dimension width.
         * @param height The dimension height.
         * @return The cell content box for the given dimensions.
         */
        Box box(double width, double height);
    }

    /**
     * Simple <code>CellBox</code> implementation that contains a non-modifiable {@link Box}.
     */
    public static class SimpleCellBox implements CellBox {

        private Box box;

        public SimpleCellBox(Box box) {
            this.box = box;
        }

        public double naturalWidth() {
            return box.getWidth();
        }

        public double minCellHeight(double width) {
            return box.getHeight();
        }

        public Box box(double width, double height) {
            return box;
        }
    }

    /**
     * Multiple line text box wrapped into to a <code>CellBox</code>.
     */
    public static class MultilineTextCellBox implements CellBox {

        private final PrintDocument document;
        private final String text;
        private final Font font;
        private final PrintDocument.HAlign halign;
        private final double lineSpacing;
        private final double pad;

        /**
         * Construct a multiple line text box cell.
         */
        public MultilineTextCellBox(PrintDocument document, String text, Font font, PrintDocument.HAlign halign,
                double lineSpacing, double pad) {
            this.document = document;
            this.text = text;
            this.font = font;
            this.halign = halign;
            this.lineSpacing = lineSpacing;
            this.pad = pad;
        }

        /**
         *
         * @param width The available cell with; if -1 the maximal possible width must be returned.
         * @param height The avalable cfell height; if -1 the minimal possible height must be returned.
         * @return The cell content Box representing the internally held text.
         */
        private Box createTextBox(double width, double height) {
            // height and width can be -1, i.e. the surrounding is not known yet (see minCellHeight())
            if (height > 0) {
                height -= 2 * pad;
            }
            if (width > 0) {
                width -= 2 * pad;
            }
            Box result = document.createTextBox(text, font, width, height, halign, lineSpacing);
            result = document.createPaddedBox(result, pad, pad, pad, pad);
            return result;
        }

        public double naturalWidth() {
            // One point is added so the text does not wrap when later laid out at exactly this
            // width.
            return createTextBox(-1, -1).getWidth() + 1d;
        }

        public double minCellHeight(double width) {
            Box box = createTextBox(width, -1);
            return box.getHeight();
        }

        public Box box(double width, double height) {
            return createTextBox(width, height);
        }
    }

    /**
     * HTML box wrapped into to a <code>CellBox</code>.
     */
    public static class HTMLCellBox implements CellBox {

        private final PrintDocument document;
        private final String text;
        private final Font font;
        private final double pad;

        /**
         * Construct an HTML box cell.
         */
        public HTMLCellBox(PrintDocument document, String text, Font font, double pad) {
            this.document = document;
            this.text = text;
            this.font = font;
            this.pad = pad;
        }

        /**
         *
         * @param width The available cell with; if -1 the maximal possible width must be returned.
         * @param height The avalable cfell height; if -1 the minimal possible height must be returned.
         * @return The cell content Box representing the internally held text.
         */
        private Box createTextBox(double width, double height) {
            // height and width can be -1, i.e. the surrounding is not known yet (see minCellHeight())
            if (height > 0) {
                height -= 2 * pad;
            }
            if (width > 0) {
                width -= 2 * pad;
            }
            HTMLSupport.HTMLContextInfo contextInfo = new HTMLSupport.HTMLContextInfo();
            contextInfo.setDefaultFgColor(Color.BLACK);
            contextInfo.setDefaultFont(font);
            Box result = document.createHTMLBox(text, width, contextInfo);
            // Height -1 is passed to the clip when only the minimal height is wanted.
            result = document.createClippedBox(result, width, height);
            result = document.createPaddedBox(result, pad, pad, pad, pad);
            return result;
        }

        public double naturalWidth() {
            return createTextBox(-1, -1).getWidth();
        }

        public double minCellHeight(double width) {
            Box box = createTextBox(width, -1);
            return box.getHeight();
        }

        public Box box(double width, double height) {
            return createTextBox(width, height);
        }
    }

    /**
     * <code>CellBox</code> wrapper for indenting another <code>CellBox</code>.
     */
    public static class IndentedCellBox implements CellBox {

        private final PrintDocument document;
        private Box indentBox;
        private final CellBox content;

        /**
         * Construct a indented cell; the indent will automatically be inserted.
         */
        public IndentedCellBox(PrintDocument document, double indent, CellBox content) {
            this.document = document;
            this.content = content;
            this.indentBox = document.createHStrut(indent);
        }

        /**
         * Construct a indented cell; the indent-box will automatically be inserted.
         */
        public IndentedCellBox(PrintDocument document, Box indentBox, CellBox content) {
            this.document = document;
            this.content = content;
            this.indentBox = indentBox;
        }

        public double naturalWidth() {
            return indentBox.getWidth() + content.naturalWidth();
        }

        public double minCellHeight(double width) {
            // The content sees the cell width less the indent, both when measuring and when
            // building the box, so height and box agree.
            return content.minCellHeight(width  - indentBox.getWidth());
        }

        public Box box(double width, double height) {
            return document.createHBox(PrintDocument.VAlign.Top, indentBox, content.box(width  - indentBox.getWidth(), height));
        }
    }

    /**
     * Label wrapped into to a <code>CellBox</code>, i.e. having an optional icon followed by an
     * optional multiple line text.<p>
     */
    public static class LabelCellBox implements CellBox {

        private PrintDocument document;
        private Icon icon;
        private double pad;
        private double gap;
        private PrintDocument.VAlign valign = PrintDocument.VAlign.Top;
        private CellBox textBox;

        /**
         * Contruct the Label cell-box.
         *
         * @param document The print document.
         * @param icon The optional icon (can be <code>null</code>).
         * @param text The optional text (can be <code>null</code>).
         * @param font The text font.
         * @param textHalign The text horizontal alignment.
         * @param pad The padding between the box dimensions and icon and text content.
         * @param gap The gap between icon and text.
         */
        public LabelCellBox(PrintDocument document, Icon icon, String text, Font font, PrintDocument.HAlign textHalign, double pad, double gap) {
            this.document = document;
            this.icon = icon;
            this.pad = pad;
            this.gap = gap;
            if (text != null) {
                textBox = new MultilineTextCellBox(document, text, font, textHalign, 1d, 0d);
            }
        }

        public double naturalWidth() {
            double width = 0d;
            if (icon != null) {
                width += icon.getIconWidth();
            }
            if (textBox != null) {
                width += textBox.naturalWidth();
            }
            // The gap only counts when both icon and text are present.
            if (icon != null && textBox != null) {
                width += gap;
            }
            // add pads:
            width += 2 * pad;
            return width;
        }

        public double minCellHeight(double width) {
            double minCellHeight = 0d;
            // Text gets the width left after the two pads and, with an icon, the icon width and
            // the gap.
            double textBoxWith = width - 2 * pad;
            if (icon != null) {
                minCellHeight = icon.getIconHeight();
                textBoxWith = textBoxWith - icon.getIconWidth() - gap;
            }
            if (textBox != null) {
                minCellHeight = Math.max(minCellHeight, textBox.minCellHeight(textBoxWith));
            }
            // add pads:
            return minCellHeight + 2 * pad;
        }

        public Box box(double width, double height) {
            double textBoxWidth = width - 2 * pad;
            Box iconBox = null;
            if (icon != null) {
                iconBox = document.createIconBox(icon);
                textBoxWidth = textBoxWidth - icon.getIconWidth() - gap;
            }

            Box box = null;
            if (iconBox != null && textBox != null) {
                box = document.createHBox(valign, iconBox, document.createHStrut(gap), textBox.box(textBoxWidth, height));
            } else if (iconBox != null) {
                box = iconBox;
            } else if (textBox != null) {
                box = textBox.box(textBoxWidth, height);
            } else {
                // A zero-width strut keeps the cell a valid Box when it has neither icon nor text.
                box = document.createHStrut(0d);
            }
            // add pads
            return document.createPaddedBox(box, pad, pad, pad, pad);
        }
    }

    /**
     * Simple <code>CellBox</code> wrapper for scaling a <code>CellBox</code>.
     */
    public static class ScaledCellBox implements CellBox {

        private PrintDocument document;
        private CellBox content;

        /**
         * Construct a scaled cell, i.e. the original cell box will automatically be scaled if the
         * available with or height is less than the original box.
         */
        public ScaledCellBox(PrintDocument document, CellBox content) {
            this.document = document;
            this.content = content;
        }

        public double naturalWidth() {
            return content.naturalWidth();
        }

        public double minCellHeight(double width) {
            double contentWidth = width;
            // for computation bound width and height to natural sizes:
            double naturalWidth = content.naturalWidth();
            double naturalHeight = content.minCellHeight(naturalWidth);
            // Scaling only shrinks; a column wider than the natural width keeps factor 1. E.g.
            // natural width 200 in a 100-wide column halves the natural height.
            double scaleFactor = Math.min(1d, contentWidth / content.naturalWidth());
            return naturalHeight * scaleFactor;
        }

        public Box box(double width, double height) {
            // for computation bound width and height to natural sizes:
            double naturalWidth = content.naturalWidth();
            double naturalHeight = content.minCellHeight(naturalWidth);
            double contentWidth = width;
            double contentHeight = height;
            // Content is always built at its natural size and the scaled box fits it into the
            // cell; false is passed to createScaledBox unchanged.
            return document.createScaledBox(content.box(naturalWidth, naturalHeight), contentWidth, contentHeight, false);
        }
    }

    /**
     * Simple <code>CellBox</code> wrapper for surrounding a <code>CellBox</code> by padding.
     */
    public static class PaddedCellBox implements CellBox {

        private PrintDocument document;
        private CellBox content;
        private double pad;

        /**
         * Construct a padded cell, i.e. the original cell box will automatically be wrapped in a padded box.
         */
        public PaddedCellBox(PrintDocument document, CellBox content, double pad) {
            this.document = document;
            this.content = content;
            this.pad = pad;
        }

        public double naturalWidth() {
            return content.naturalWidth() + 2 * pad;
        }

        public double minCellHeight(double width) {
            // Pad is taken off both sides of the width before measuring and added back to the
            // height.
            return content.minCellHeight(width - 2 * pad) + 2 * pad;
        }

        public Box box(double width, double height) {
            Box box = content.box(width - 2 * pad, height - 2 * pad);
            return document.createPaddedBox(box, pad, pad, pad, pad);
        }
    }

    /*
     * Column specification for layout algorithm.
     */
    public static class ColumnSpec {

        /*
         * Column width type.
         */
        private static enum WidthType {
            NATURAL, ABSOLUTE, RELATIVE, REST
        };
        private WidthType widthType;
        private double widthAbsolute;
        private double widthRelative;
        private double weight;

        private ColumnSpec(WidthType widthType, double widthAbsolute, double widthRelative,
                double weight) {
            this.widthType = widthType;
            this.widthAbsolute = widthAbsolute;
            this.widthRelative = widthRelative;
            this.weight = weight;
        }

        public static ColumnSpec createNatural() {
            return new ColumnSpec(WidthType.NATURAL, 0d, 0d, 0d);
        }

        public static ColumnSpec createAbsolute(double widthAbsolute) {
            return new ColumnSpec(WidthType.ABSOLUTE, widthAbsolute, 0d, 0d);
        }

        public static ColumnSpec createRelative(double widthRelative) {
            // Relative widths must lie in (0, 1]; 0 or above 1 is rejected.
            if (widthRelative <= 0d || widthRelative > 1d) {
                throw new IllegalArgumentException("Illegal relative width: " + widthRelative + " (allowed interval: (0.0, 1.0] )");
            }
            return new ColumnSpec(WidthType.RELATIVE, 0d, widthRelative, 0d);
        }

        public static ColumnSpec createRest(double weight) {
            // Weights must be strictly positive, so totalWeight in doLayout is nonzero whenever a
            // rest column exists.
            if (weight <= 0d) {
                throw new IllegalArgumentException("Illegal weight: " + weight + " (must be >= 0)");
            }
            return new ColumnSpec(WidthType.REST, 0d, 0d, weight);
        }

        private boolean isFixedWidth() {
            switch (widthType) {
                case NATURAL:
                case ABSOLUTE:
                case RELATIVE:
                    return true;
                case REST:
                    return false;
                default:
                    return false;
            }
        }

        /*
         * Computes the fixed column width.
         */
        private double computeFixedWidth(Table table, int colIdx) {
            switch (widthType) {
                case NATURAL:
                    // maximum of natural cell widths:
                    double width = 0d;
                    // check header width, then traverse rows checking the maximal width:
                    int headerColIdx = 0;
                    for (int i = 0; i < table.header.length; i++) {
                        if (headerColIdx == colIdx && table.header[i].colSpan == 1) {
                            width = Math.max(width, computeFixedCellWidth(table.header[i]));
                        }
                        headerColIdx += table.header[i].colSpan;
                    }
                    for (int rowIdx = 0; rowIdx < table.rows.size(); rowIdx++) {
                        Cell cell = table.cellAt(colIdx, rowIdx);
                        // Spanning cells are left out, so a wide spanned cell never widens one
                        // column on its own.
                        if (cell != null && cell.colSpan == 1) {
                            width = Math.max(width, computeFixedCellWidth(cell));
                        }
                    }
                    return width;
                case ABSOLUTE:
                    return widthAbsolute;
                case RELATIVE:
                    // WARNING: this is available width without the line width
                    if (table.width > 0) {
                        return widthRelative * (table.width - table.lineWidthSum());
                    } else {
                        return 0d;
                    }
                case REST:
                    return 0d;
                default:
                    return 0d;
            }
        }

        private double computeFixedCellWidth(Cell cell) {
            if (cell.getCellBox() != null) {
                return cell.getCellBox().naturalWidth();
            } else {
                return 0d;
            }
        }

        @Override
        public String toString() {
            return "ColumnSpec[widthType=" + widthType + ", abs=" + widthAbsolute + ", rel="
                    + widthRelative + ", weight=" + weight + "]";
        }
    }

    /*
     * Cell holding a <code>CellBox</code> plus cell dimensions;
     * currently read-only.
     */
    public static class Cell {

        private CellBox cellBox;
        private int colSpan;
        private int rowSpan;

        public Cell(CellBox cellBox, int colSpan, int rowSpan) {
            this.cellBox = cellBox;
            this.colSpan = colSpan;
            this.rowSpan = rowSpan;
        }

        public Cell(CellBox cellBox) {
            this(cellBox, 1, 1);
        }

        public CellBox getCellBox() {
            return cellBox;
        }
    }

    // *** table members ***

    /* the overall width; if <= 0 the needed width is computed from the columns */
    private double width;
    /* the column specs; at the moment their number also species the number of cells */
    private ColumnSpec[] columnSpecs;
    /* the width of the lines (all round) */
    private double lineWidth;
    /* maximal row height; -1 = no maximum; */
    private double maxRowHeight = -1d;
    /* the header row as array */
    private Cell[] header;
    /* the body rows as array of arrays */
    private List<Cell[]> rows = new ArrayList<Cell[]>();
    /* layout done flag */
    private boolean isLayoutDone = false;
    /* boxes created for computing */
    private Box headerBox;
    private List<Box> bodyBoxes;
    /* bounds for header and rows: */
    double[] columnWidths;
    double headerHeight;
    double[] rowHeights;

    public Table(double width, ColumnSpec[] columnSpecs, double lineWidth) {
        this.width = width;
        this.columnSpecs = columnSpecs;
        this.lineWidth = lineWidth;
    }

    /**
     * Set the max row height for header and body rows. <b>Caution:</b><br>
     * Normally this should only applied with flat content (e.g. numbers, text) but not with
     * html content. Otherwise the content of rows may be clipped while printing.
     */
    public void setMaxRowHeight(double maxRowHeight) {
        this.maxRowHeight = maxRowHeight;
    }

    /**
     * Set header row.
     */
    public void setHeader(Cell[] cells) {
        header = cells;
        isLayoutDone = false;
    }

    /**
     * Add the next row to the table.
     */
    public void addRow(Cell[] cells) {
        rows.add(cells);
        isLayoutDone = false;
    }

    /**
     * Return the header box for printing.
     */
    public Box getHeaderBox() {
        if (!isLayoutDone) {
            // trigger pre-computation:
            doLayout();
        }
        return headerBox;
    }

    /**
     * Return the table body boxes for printing (not necessarily one box will be needed here).
     */
    public Iterator<Box> getBodyBoxIterator() {
        if (!isLayoutDone) {
            // trigger pre-computation:
            doLayout();
        }
        return bodyBoxes.iterator();
    }

    /*
     * Do the whole layout and create final boxes.
     */
    private void doLayout() {
        // Layout runs once; setHeader and addRow clear the flag so the next getter lays out again.
        if (isLayoutDone) {
            return; // refuse silently
        }
        // ** column width **

        columnWidths = new double[columnSpecs.length];
        // do basic sums:
        double fixedWidth = 0;
        double totalWeight = 0d;
        int restColumnCount = 0;
        // The left outer line counts as fixed width; each column then adds its own right line.
        fixedWidth += lineWidth; // start line (left)
        for (int i = 0; i < columnSpecs.length; i++) {
            if (columnSpecs[i].isFixedWidth()) {
                double fixedColumnWidth = columnSpecs[i].computeFixedWidth(this, i);
                fixedWidth += fixedColumnWidth;
                columnWidths[i] = fixedColumnWidth;
            } else {
                restColumnCount++;
            }
            fixedWidth += lineWidth;
            totalWeight += columnSpecs[i].weight;
        }

        // without a given width there is no rest width for the flexible columns:
        double restWidth = 0d;
        // now compute the width for flexible columns:
        if (width > 0) {
            restWidth = width - fixedWidth;
        }
        for (int i = 0; i < columnSpecs.length; i++) {
            if (!columnSpecs[i].isFixedWidth()) {
                if (totalWeight != 0d) {
                    // Each flexible column gets its weight share of the rest width; e.g. rest 300,
                    // weights 2 and 1 give 200 and 100. With no given width the rest is 0, so
                    // flexible columns come out as 0.
                    columnWidths[i] = columnSpecs[i].weight * restWidth / totalWeight;
                } else {
                    // Only reached when every weight is 0, which createRest prevents; then the
                    // rest width is split evenly among flexible columns.
                    columnWidths[i] = (restWidth / restColumnCount) - lineWidth;
                }
            }
        }

        // no width given or no rest columns: compute the width from the columns
        if (width <= 0 || restColumnCount == 0) {
            // Starts from zero and adds a line width after every column, then one more line width
            // for the left rule. The result equals the fixedWidth sum used above.
            width = 0d;
            for (int i = 0; i < columnWidths.length; i++) {
                width += columnWidths[i] + lineWidth;
            }
            width += lineWidth;
        }

        // ** header height **

        headerHeight = 0d;
        {
            int colIdx = 0;
            for (int i = 0; i < header.length; i++) {
                double cellWidth = cellWidth(header[i], colIdx);
                CellBox cellBox = header[i].getCellBox();
                if (cellBox != null) {
                    headerHeight = Math.max(headerHeight, cellBox.minCellHeight(cellWidth));
                }
                // The maximum is applied after each cell, so a later taller cell is still clipped
                // to maxRowHeight.
                if (maxRowHeight > 0) {
                    headerHeight = Math.min(maxRowHeight, headerHeight);
                }
                colIdx += header[i].colSpan;
            }
        }

        // ** body row height **

        // first init the row heights from the cells with rowSpan = 1:
        rowHeights = new double[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            Cell[] cells = rows.get(i);
            double height = 0d;
            int colIdx = 0;
            for (int j = 0; j < cells.length; j++) {
                if (cells[j].rowSpan == 1) {
                    double cellWidth = cellWidth(cells[j], colIdx);
                    CellBox cellBox = cells[j].getCellBox();
                    if (cellBox != null) {
                        height = Math.max(height, cellBox.minCellHeight(cellWidth));
                    }
                }
                colIdx += cells[j].colSpan;
            }
            if (maxRowHeight > 0) {
                height = Math.min(maxRowHeight, height);
            }
            rowHeights[i] = height;
        }

        // then split up the height of spanning cells with rowSpan > 1:
        for (int i = 0; i < rows.size(); i++) {
            Cell[] cells = rows.get(i);
            int colIdx = 0;
            for (int j = 0; j < cells.length; j++) {
                if (cells[j].rowSpan > 1) {
                    double cellWidth = cellWidth(cells[j], colIdx);
                    CellBox cellBox = cells[j].getCellBox();
                    if (cellBox != null) {
                        double height = cellBox.minCellHeight(cellWidth);
                        // distribute the height evenly over the spanned rows, respecting the maximum:
                        for (int k = 0; k < cells[j].rowSpan; k++) {
                            rowHeights[i + k] = Math.max(rowHeights[i + k], height / cells[j].rowSpan);
                            if (maxRowHeight > 0) {
                                rowHeights[i + k] = Math.min(maxRowHeight, rowHeights[i + k]);
                            }
                        }
                    }
                }
                colIdx += cells[j].colSpan;
            }
        }

        // ** now everything is totally fixed **

        // create overall Boxes:

        // first header row:
        headerBox = new HeaderBox();

        // now body rows:
        bodyBoxes = new ArrayList<Box>();
        int currentRow = 0;
        // Each TableBox holds a block of rows that spanning cells tie together, so a page break
        // can only fall between blocks.
        while (currentRow < rows.size()) {
            int maxRowSpan = maxRowSpan(currentRow);
            Box nextBodyBox = new TableBox(currentRow, maxRowSpan);
            bodyBoxes.add(nextBodyBox);
            currentRow += maxRowSpan;
        }

        isLayoutDone = true;
    }

    /*
     * Returns the cell in row at the column given by column index (this does not
     * mean the index of the cell in the row array).
     */
    private Cell cellAt(int colIdx, int rowIdx) {
        Cell[] row = rows.get(rowIdx);
        int currentColIdx = 0;
        for (int i = 0; i < row.length; i++) {
            if (currentColIdx == colIdx) {
                return row[i];
            }
            currentColIdx += row[i].colSpan;
        }
        return null;
    }

    /*
     * Returns the sum of all line widths.
     */
    private double lineWidthSum() {
        // 1st: left of each column, last: plus right of column
        return (columnSpecs.length + 1) * lineWidth;
    }

    /*
     * Returns the maximal row span value of the given row only.
     */
    private int maxRowSpanOfRow(int rowIdx) {
        int maxSpan = 1;
        Cell[] cells = rows.get(rowIdx);
        for (int i = 0; i < cells.length; i++) {
            maxSpan = Math.max(maxSpan, cells[i].rowSpan);
        }
        return maxSpan;
    }

    /*
     * For the row at the given row index returns the number of rows that must be kept
     * together, including the row spans of the spanned rows. This is done recursively.
     */
    private int maxRowSpan(int rowIdx) {
        int maxSpanOfRow = maxRowSpanOfRow(rowIdx);
        int maxSpanBelow = 1;
        for (int i = 1; i < maxSpanOfRow; i++) {
            // i + maxRowSpan(rowIdx + i) counts the rows from rowIdx to the end of the block that
            // starts i rows below.
            maxSpanBelow = Math.max(maxSpanBelow, i + maxRowSpan(rowIdx + i));
        }
        return Math.max(maxSpanOfRow, maxSpanBelow);
    }

    /*
     * For the given column index and column span of the column return the complete width.
     */
    private double cellWidth(Cell cell, int colIdx) {
        double width = 0d;
        for (int i = 0; i < cell.colSpan; i++) {
            width += columnWidths[colIdx + i];
        }
        width += (cell.colSpan - 1) * lineWidth;
        return width;
    }

    /*
     * For the row index and row span of the row return the complete height.
     */
    private double cellHeight(Cell cell, int rowIdx) {
        double height = 0d;
        for (int i = 0; i < cell.rowSpan; i++) {
            height += rowHeights[rowIdx + i];
        }
        height += (cell.rowSpan - 1) * lineWidth;
        return height;
    }

    /**
     * Header box implementation.
     */
    private class HeaderBox implements Box {

        private double[] xs;
        private double[] ws;
        private Box[] boxes;
        private Rectangle2D ruleBounds = new Rectangle2D.Double();

        public HeaderBox() {
            boxes = new Box[columnSpecs.length];
            xs = new double[columnSpecs.length];
            ws = new double[columnSpecs.length];
            Cell[] cells = header;
            int col = 0;
            double currentX = 0d;
            for (int i = 0; i < cells.length; i++) {
                if (cells[i].getCellBox() != null) {
                    double width = cellWidth(cells[i], col);
                    double height = Table.this.headerHeight;
                    boxes[col] = cells[i].getCellBox().box(width, height);
                    xs[col] = currentX;
                    ws[col] = width;
                }
                // Advances by the whole spanned width of the cell plus its right line.
                currentX += cellWidth(cells[i], col) + lineWidth;
                col += cells[i].colSpan;
            }
        }

        public double getBaselineOffset() {
            return 0;
        }

        public double getHeight() {
            return headerHeight;
        }

        public double getWidth() {
            return Table.this.width;
        }

        public void print(Graphics2D g, double x, double y) {
            // print cells:
            for (int col = 0; col < columnSpecs.length; col++) {
                if (boxes[col] != null) {
                    double xx = x + xs[col];
                    double yy = y;
                    // Content is offset by one line width so it sits inside the left and top
                    // rules.
                    boxes[col].print(g, xx + lineWidth, yy + lineWidth);
                    // draw surrounding lines:
                    g.setColor(Color.BLACK);
                    // Top rule across the cell and its right line; the left rule follows. Empty
                    // cells get no rules.
                    drawRule(g, xx, yy, ws[col] + lineWidth, lineWidth);
                    drawRule(g, xx, yy, lineWidth, headerHeight);
                }
            }
            // draw right end:
            drawRule(g, x + Table.this.width - lineWidth, y, lineWidth, headerHeight);
            // draw bottom rule:
            drawRule(g, x, y + headerHeight - lineWidth, Table.this.width, lineWidth);
        }

        private void drawRule(Graphics2D g2, double x, double y, double w, double h) {
            // A zero line width or empty cell draws nothing.
            if (w == 0d || h == 0d) {
                return; // refuse silently
            }
            // color the rule black:
            g2.setColor(Color.BLACK);
            ruleBounds.setRect(x, y, w, h);
            g2.fill(ruleBounds);
        }
    }

    /**
     * Body {@link Box} implementation.
     */
    private class TableBox implements Box {

        private int rowSpan;
        private double height;
        private double[][] xs;
        private double[][] ys;
        private double[][] ws;
        private double[][] hs;
        private Box[][] boxes;
        private Rectangle2D ruleBounds = new Rectangle2D.Double();

        public TableBox(int startRowIdx, int rowSpan) {
            this.rowSpan = rowSpan;
            // compute height:
            height = 0d;
            for (int i = 0; i < rowSpan; i++) {
                height += rowHeights[startRowIdx + i];
            }
            // add the row lines:
            height += rowSpan * lineWidth;

            // for each row and column we need to store:
            // - the box (or null if there is no one)
            // - the X offset (from border)
            // - the Y offset (from border)
            // - the cell width and height
            boxes = new Box[rowSpan][];
            xs = new double[rowSpan][];
            ys = new double[rowSpan][];
            ws = new double[rowSpan][];
            hs = new double[rowSpan][];
            double currentY = 0;
            // each row:
            for (int row = 0; row < rowSpan; row++) {
                Cell[] cells = rows.get(startRowIdx + row);
                // each column:
                int col = 0;
                double currentX = 0;
                boxes[row] = new Box[columnSpecs.length];
                xs[row] = new double[columnSpecs.length];
                ys[row] = new double[columnSpecs.length];
                ws[row] = new double[columnSpecs.length];
                hs[row] = new double[columnSpecs.length];
                for (int cellIdx = 0; cellIdx < cells.length; cellIdx++) {
                    if (cells[cellIdx].getCellBox() != null) {
                        double width = cellWidth(cells[cellIdx], col);
                        double height = cellHeight(cells[cellIdx], startRowIdx + row);
                        boxes[row][col] = cells[cellIdx].getCellBox().box(width, height);
                        xs[row][col] = currentX;
                        ys[row][col] = currentY;
                        ws[row][col] = width;
                        hs[row][col] = height;
                    }
                    // Same advance as in the header: the whole spanned cell width and one line
                    // width are added.
                    currentX += cellWidth(cells[cellIdx], col) + lineWidth;
                    col += cells[cellIdx].colSpan;
                }
                currentY += rowHeights[startRowIdx + row] + lineWidth;
            }
        }

        public double getBaselineOffset() {
            return 0;
        }

        public double getHeight() {
            return height;
        }

        public double getWidth() {
            return Table.this.width;
        }

        public void print(Graphics2D g, double x, double y) {
            // print cells:
            for (int row = 0; row < rowSpan; row++) {
                for (int col = 0; col < columnSpecs.length; col++) {
                    if (boxes[row][col] != null) {
                        double xx = x + xs[row][col];
                        double yy = y + ys[row][col];
                        boxes[row][col].print(g, xx + lineWidth, yy + lineWidth);
                        // draw surrounding line:
                        g.setColor(Color.BLACK);
                        // Only the left rule per cell is drawn in the body; the top rule comes
                        // from the box above, the bottom rule from print's end.
                        drawRule(g, xx, yy, lineWidth, hs[row][col]);
                    }
                }
            }
            // draw bottom rule:
            drawRule(g, x, y + height - lineWidth, Table.this.width, lineWidth);
            // draw right end:
            drawRule(g, x + Table.this.width - lineWidth, y, lineWidth, height);
        }

        private void drawRule(Graphics2D g2, double x, double y, double w, double h) {
            if (w == 0d || h == 0d) {
                return; // refuse silently
            }
            // color rule black:
            g2.setColor(Color.BLACK);
            ruleBounds.setRect(x, y, w, h);
            g2.fill(ruleBounds);
        }
    }
}
