package com.evtator.client.uisupport.dialogs;

import java.util.List;

/**
 * A simple table model for a list of rows/items with fixed property fields per row.
 */
public interface SimpleTableModel<E> {

    /**
     * A width with this value means the column is sized to fit its content instead of having a
     * fixed width.
     */
    public static final int COLUMN_WIDTH_FIT = -2; // CHECKSTYLE IGNORE InterfaceIsType

    public String[] getColumnKeys();

    public String[] getColumnNames();

    public int[] getColumnWidths();

    public Class<?>[] getColumnClasses();

    /**
     * Called with one of the keys from getColumnKeys.
     */
    public Object getColumnValue(E row, String columnKey);

    public List<E> getRows();

}
