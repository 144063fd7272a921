package com.evtator.client.uisupport.etable;

import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.TableDef;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Supplies body and header renderers for the columns of a table definition.
 */
public interface RendererFactory
{
   
   /**
    * Returns the <code>TableCellRenderer</code> for the column definition
    * <code>column</code>
    * 
    * @param column column definition
    * @param tableDef table definition
    * @return table cell renderer
    */
   public TableCellRenderer getRenderer(ColumnDef column, TableDef tableDef);
   
   /**
    * Returns the <code>TableCellRenderer</code> for the table header of column
    * definition <code>column</code>
    * 
    * @param jTable the JTable
    * @param sortedTable SortedTable
    * @param columnModelIndex column index in the table model
    * @param columnDef column definition
    * @return table cell renderer for header
    */
   public TableCellRenderer getHeaderRenderer(JTable jTable, SortedTable sortedTable,
                                                     int columnModelIndex, ColumnDef columnDef);
   
}
