package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.support.util.Check;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.util.HashMap;
import java.util.Map;

/**
 * structure for one row of the tables in {@link TableWidget}
 */
public final class TableWidgetRowData
{
   /** The computed table row has a reference to the tablewidget. */
   public final TableWidget tableWidget;
   /** The computed table cells of a row have a reference to the row element */
   public final AXml[] rowXml;
   /** Values of the table cells of a row if already evaluated (maybe empty) */
   private Map<ColumnDef, Value> columnValues;
   /** Flag to indicate row visibility */
   public boolean visible;

   /**
    * rowXml must hold exactly one element; the other methods read only index 0.
    */
   TableWidgetRowData(TableWidget tableWidget, AXml[] rowXml, boolean visible)
   {
      Check.notNull(tableWidget, "tableWidget is null");
      Check.notNull(rowXml, "rowXml is null");
      Check.isTrue(rowXml.length == 1, "row XML array must be of size 1: size=" + rowXml.length);

      this.tableWidget = tableWidget;
      this.rowXml = rowXml;
      this.visible = visible;
   }

   /**
    * Drops all cached cell values so they are computed again on the next read.
    */
   void clearCachedValues()
   {
      columnValues = null;
   }

   void setColumnValue(ColumnDef columnDef, Value value)
   {
      // Null values are rejected; getColumnValue uses null to mean "not computed yet".
      Check.notNull(value, "column value is null");
      if (columnValues == null)
         columnValues = new HashMap<ColumnDef, Value>();
      columnValues.put(columnDef, value);
   }

   Value getColumnValue(ColumnDef columnDef)
   {
      return columnValues == null ? null : columnValues.get(columnDef);
   }

   boolean isNew()
   {
      // Rows not backed by a DXml are never reported as new or deleted.
      DXml dxml = DXml.cast(rowXml[0]);
      if (dxml != null)
         return dxml.isNew();
      return false;
   }

   boolean isDeleted()
   {
      DXml dxml = DXml.cast(rowXml[0]);
      if (dxml != null)
         return dxml.isDeleted();
      return false;
   }

   @Override
   public String toString()
   {
      // Prints a flat copy of the row element.
      return rowXml[0].cloneMutableFlat().toStringPretty();
   }
}
