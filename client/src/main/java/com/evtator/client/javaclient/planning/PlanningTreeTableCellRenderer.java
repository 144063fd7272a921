package com.evtator.client.javaclient.planning;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer of the plain (non tree) columns of the planning tree table: the value as text or
 * icon, with the alignment of the column and, outside the selection, its own foreground color
 * (null for the color of the table).
 */
public class PlanningTreeTableCellRenderer extends DefaultTableCellRenderer {
    private final Color fgColor;

    public PlanningTreeTableCellRenderer(int swingAlignment, Color fgColor) {
        this.fgColor = fgColor;
        setHorizontalAlignment(swingAlignment);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        // The super call sets colors, font, border and value for the selection state; the own
        // color must follow it, or super would replace it.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Selected cells keep the table's selection foreground.
        if (!isSelected && fgColor != null) {
            setForeground(fgColor);
        }
        return this;
    }

    @Override
    protected void setValue(Object value) {
        if (value instanceof Icon) {
            setIcon((Icon) value);
            // Text cleared because one renderer instance draws every cell of the column, and it
            // may still hold the text of the previous cell.
            setText("");
        } else {
            // Icon cleared for the same reason.
            setIcon(null);
            setText(value == null ? "" : value.toString());
        }
    }
}
