/*
 * Chooses the header renderer for a sorted table. Single-row headers under the Synthetica look and
 * feel use a renderer built on the table's default header renderer. Every other case uses the
 * generic panel renderer. Both get a null font, so they fall back to the header font.
 */
package com.evtator.client.uisupport.util;

import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.etable.SortedTable;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class SortedTableHeaderRendererFactory
{
    public static TableCellRenderer createTableHeaderRenderer(JTable table, SortedTable sortedTable, int rowCount, int alignment)
    {
        // use special header renderer if using synthetica look and feel and a single-row header
        if (rowCount == 1 && AbstractUIApplication.isSynthetica())
        {
            // Needs the table, because this renderer takes its header's default renderer when it
            // is constructed.
            return new SyntheticaSortedTableHeaderRenderer(table, sortedTable, alignment, null);
        }
            
        return new SortedTableHeaderRenderer(sortedTable, alignment, rowCount, null);
    }
}
