package com.evtator.client.support.applet.util;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Utility methods for {@link JTable}.
 */
public final class JTableUtils {
    private JTableUtils() {
    }

    /**
     * Fit the widths of all the table's columns to the maximum widths of the header and value widths inside the columns plus some margin (adds padding to the
     * maximum width).
     * 
     * @see #fitColumnWidth(JTable, int, int, int, int, boolean)
     */
    public static void fitColumnWidths(final JTable table, final int padding, final int minWidth, final int maxWidth,
            final boolean includeHeader) {
        final int nColumns = table.getColumnCount();
        for (int col = 0; col < nColumns; col++) {
            fitColumnWidth(table, col, padding, minWidth, maxWidth, includeHeader);
        }
    }

    /**
     * Fit the width of the table's column to the longest value width inside column plus some margin (adds padding).
     * 
     * @see #fitColumnWidths(JTable, int, int, int, boolean)
     */
    public static void fitColumnWidth(final JTable table, final int column, final int padding, final int minWidth, final int maxWidth,
            final boolean includeHeader) {
        final TableColumnModel columnModel = table.getColumnModel();
        final TableModel model = table.getModel();
        int row;
        TableColumn col;
        Component c;
        Object val;

        col = columnModel.getColumn(column);
        // Starts at minWidth so the result never drops below it, unless maxWidth is smaller.
        int width = minWidth;

        if (includeHeader) {
            val = model.getColumnName(column);
            TableCellRenderer headerRenderer = col.getHeaderRenderer();
            if (headerRenderer == null) {
                headerRenderer = table.getTableHeader().getDefaultRenderer();
            }
            if (headerRenderer != null) {
                // Row -1 is passed to indicate a header cell, not a data row.
                c = headerRenderer.getTableCellRendererComponent(table, val, false, false, -1, column);
                width = Math.max(width, c.getPreferredSize().width + padding);
            }
        }

        final int nRows = model.getRowCount();
        // Renders every row, so the cost grows with the number of rows times the number of
        // columns.
        for (row = 0; row < nRows; row++) {
            val = model.getValueAt(row, column);
            final TableCellRenderer renderer = table.getCellRenderer(row, column);
            c = renderer.getTableCellRendererComponent(table, val, false, false, row, column);
            width = Math.max(width, c.getPreferredSize().width + padding);
        }
        // A width of 0 or less leaves the column untouched, which only happens when minWidth is
        // not positive and there is nothing to measure.
        if (width > 0) {
            // A negative maxWidth means no upper limit; the cap is applied after padding.
            if (maxWidth >= 0) {
                width = Math.min(width, maxWidth);
            }
            // Both are set because setWidth alone may be overridden by the table's next layout
            // pass.
            col.setPreferredWidth(width);
            col.setWidth(width);
        }
    }

    /**
     * Get the size of the passed column header.
     */
    public static Dimension getPreferredHeaderSize(final JTable table, final int col) {
        TableCellRenderer renderer = table.getColumnModel().getColumn(col).getHeaderRenderer();
        if (renderer == null) {
            renderer = table.getTableHeader().getDefaultRenderer();
        }
        // Assumes a header is installed when the column has no header renderer of its own; without
        // one this throws NullPointerException.
        return renderer.getTableCellRendererComponent(table, table.getModel().getColumnName(col), false, false, -1, col).getPreferredSize();
    }

    /**
     * Create a special {@link TableCellRenderer} for <code>int</code> aligned header.
     */
    public static TableCellRenderer createAlignedHeaderRenderer(final int labelAlignment) {
        return new AlignedHeaderRenderer(labelAlignment);
    }

    /**
     * Cell renderer for int aligned header.<br>
     * see {@link JTableUtils#createAlignedHeaderRenderer(int)}.
     */
    @SuppressWarnings("serial")
    public static class AlignedHeaderRenderer extends DefaultTableCellRenderer {
        protected final int labelAlignment;

        public AlignedHeaderRenderer(final int labelAlignment) {
            super();
            this.labelAlignment = labelAlignment;
        }

        @Override
        public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row,
                final int column) {
            // set the label's alignment:
            setHorizontalAlignment(labelAlignment);
            if (table != null) {
                final JTableHeader header = table.getTableHeader();
                if (header != null) {
                    setForeground(header.getForeground());
                    setBackground(header.getBackground());
                    setFont(header.getFont());
                }
            }
            setText((value == null) ? "" : value.toString()); //$NON-NLS-1$
            setBorder(UIManager.getBorder("TableHeader.cellBorder")); //$NON-NLS-1$
            return this;
        }
    }

    /* ------------------------------------------------------------------- */
    /* -- Columns */
    /* ------------------------------------------------------------------- */
    /**
     * {@link JTable#removeColumn(TableColumn)} is mapped on view columns so this does in a more comfortable way.
     */
    public static void removeColumn(final JTable assetTable, final int viewColumnIndex) {
        final TableColumnModel jTablecolumnModel = assetTable.getColumnModel();
        // The index is a view index, so the column is removed from the view only and its data
        // stays in the model.
        jTablecolumnModel.removeColumn(jTablecolumnModel.getColumn(viewColumnIndex));
    }

    /**
     * Adds a new column for the given model column index and moves it to the given view column index.
     */
    public static TableColumn addColumn(final int modelColumnIndex, final int viewColumnIndex, final JTable assetTable) {
        final TableColumnModel jTablecolumnModel = assetTable.getColumnModel();
        final TableColumn aColumn = new TableColumn();
        aColumn.setModelIndex(modelColumnIndex);
        // addColumn appends at the end, so the new column is at getColumnCount() - 1 before it is
        // moved to viewColumnIndex.
        jTablecolumnModel.addColumn(aColumn);

        jTablecolumnModel.moveColumn(jTablecolumnModel.getColumnCount() - 1, viewColumnIndex);
        return aColumn;
    }

}
