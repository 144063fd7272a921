/*
 * Describes a table's layout to a widget: its columns, sort column and direction, row height, cell
 * and header row counts, and the XML it came from.
 */
package com.evtator.client.support.planning;

import com.evtator.support.xml.AXml;

public interface TableWidgetDefinition {

    public abstract AbstractTableColumn[] getColumns();

    public abstract int getSortColumn();

    public abstract boolean isSortOrderAscending();

    public abstract int getRowHeight();

    public abstract int getCellRowCount();

    public abstract int getHeaderRowCount();

    public abstract AXml getXml();

}
