package com.evtator.client.support.applet.richtexteditor.tableeditor;

/**
 * Position, span and size of a table cell.
 */
public interface CellInterface {
    int col();
    int row();
    int colSpan();
    int rowSpan();
    /**
     * Width and height of the rendered cell preview in pixels; spans are counted in grid columns
     * and rows.
     */
    int getCellWidth();
    int getCellHeight();
}
