/*
 * Lays out CellView children on a grid of rowCount rows and columnCount columns using a
 * TableLayout built from the cells' interfaces. The layout is built on the first width, descent or
 * layout call and dropped whenever a cell is added. Layout gives each cell the offset of its
 * column and row, and paint draws each cell's view and then an outline across the width and height
 * of its spans.
 */
package com.evtator.client.support.translation3.preview.view;

import com.evtator.client.support.applet.richtexteditor.tableeditor.CellInterface;
import com.evtator.client.support.applet.richtexteditor.tableeditor.TableLayout;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.misc.Nd;

import java.awt.Graphics2D;
import java.util.List;

public class TableView<T> extends AbstractView<T> {

    private final int rowCount;
    private final int columnCount;
    /**
     * Cached grid; null means it has to be built again from the current cells.
     */
    private TableLayout layout;

    public TableView(Nd<T> source, int rowCount, int columnCount) {
        super(source);
        this.rowCount = rowCount;
        this.columnCount = columnCount;
    }

    public void appendCellView(CellView<T> v) {
        nd.appendChild(v.nd());
        // Adding a cell makes the cached layout stale.
        layout = null;
    }

    @Override
    public int width() {
        ensureLayoutCreated();

        int w = 0;
        for (int ww: layout.columnWidths) {
            w += ww;
        }
        // Table width is the sum of all column widths from the layout.
        return w;
    }

    @Override
    public int ascent() {
        // Ascent 0 makes y the top edge of the table.
        return 0;
    }

    @Override
    public int descent() {
        ensureLayoutCreated();

        int h = 0;
        for (int hh: layout.rowHeights) {
            h += hh;
        }
        // The +1 leaves room for the last bottom border, because Graphics.drawRect(x, y, w, h)
        // covers h+1 pixel rows.
        return h + 1;
    }

    private void ensureLayoutCreated() {
        if (layout != null) {
            return;
        }

        List<CellInterface> cells = MiscUtil.newArrayList();
        for (Nd<View<T>> child: nd.getChildren()) {
            // Every child has to be a CellView; appendCellView is the only place in this class
            // that adds children.
            cells.add(((CellView)child.getInfo()).cellInterface());
        }

        layout = new TableLayout(rowCount, columnCount, cells);
    }

    @Override
    public void layout(int x, int y) {
        setLocation(x, y);

        ensureLayoutCreated();

        // Column start offsets as running sums, e.g. widths {30, 50, 20} give {0, 30, 80}; row
        // offsets are built the same way.
        int[] colX = new int[layout.columnWidths.length];
        int xx = 0;
        for (int i=0; i < colX.length; i++) {
            colX[i] = xx;
            xx += layout.columnWidths[i];
        }

        int[] rowY = new int[layout.rowHeights.length];
        int yy = 0;
        for (int i=0; i < rowY.length; i++) {
            rowY[i] = yy;
            yy += layout.rowHeights[i];
        }

        for (Nd<View<T>> child: nd.getChildren()) {
            CellView<T> cellView = (CellView<T>) child.getInfo();
            // y - ascent() is the table top; adding the row offset gives the cell's top, and
            // adding the cell ascent gives its baseline.
            cellView.layout(x + colX[cellView.col], y - ascent() + rowY[cellView.row] + cellView.ascent());
        }
    }

    @Override
    public void paint(Graphics2D g) {
        // The outlines use the cached layout, so paint relies on an earlier width, descent or
        // layout call having built it.
        super.paint(g);

        for (Nd<View<T>> child: nd.getChildren()) {
            CellView<T> cellView = (CellView<T>) child.getInfo();
            int x = cellView.x();
            int y = cellView.y() - cellView.ascent();
            int w = layout.colSpanWidth(cellView.cellInterface());
            int h = layout.rowSpanHeight(cellView.cellInterface());
            g.drawRect(x, y, w, h);
        }
    }
}
