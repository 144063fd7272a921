/*
 * Shows one icon per cell, taken from a ColumnContentProvider by node and row, on the table's
 * selection or normal background, with the alignment fixed at construction.
 */
package com.evtator.client.uisupport.etable;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Rendering of images of JTable cells.
 */
public class ImageCellRenderer extends JLabel implements TableCellRenderer  {

    private ColumnContentProvider iconProvider;

    public ImageCellRenderer(ColumnContentProvider iconProvider, int vAlign, int hAlign) {
        this.iconProvider = iconProvider;
        setVerticalAlignment(vAlign);
        setHorizontalAlignment(hAlign);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object node, boolean isSelected,
            boolean hasFocus, int row, int column) {

        if (isSelected) {
            this.setBackground(table.getSelectionBackground());
        } else {
            this.setBackground(table.getBackground());
        }

        // A single label is reused for every cell, so the icon is replaced on each call, null
        // included.
        Icon icon = iconProvider.getIcon(node, row);
        this.setIcon(icon);

        return this;
    }
}
