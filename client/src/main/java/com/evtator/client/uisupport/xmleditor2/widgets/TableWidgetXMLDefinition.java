/*
 * Builds a table definition from a table widget XML node: sorting from xe:columns.xe:sorting, an
 * optional row height, and one column per xe:column child in declared order. If a saved state slot
 * "state#<id>" holds a columns list, the declared columns are reordered to match the saved labels
 * by position, and saved widths are applied. If any position cannot be matched, the declared order
 * is used instead. Cell and header row counts default to 1.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.uisupport.xmleditor2.Style;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.support.util.Check;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.LengthAttribute;
import com.evtator.support.util.dialogdef.TableDef;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Definition from Table widget XML.
 */
public class TableWidgetXMLDefinition extends TableDef
{
   /**
    * Create a TableDef from a &lt;xe:table&gt; Xml description.
    *
    * @param xmlEditor client side handler
    * @param style the style providing the normed sizes
    * @param tableWidgetXml XML source of the table widget
    */
   public TableWidgetXMLDefinition(XMLEditor xmlEditor, Style style, AXml tableWidgetXml)
   {
      super(tableWidgetXml.find("xe:columns.xe:sorting"));
      Check.notNull(tableWidgetXml, "table widgetXml is null");

      // the rowHeight
      String rowHeightStr = tableWidgetXml.getAttr("row-height");
      // row-height is optional; when present it is normed by the style using the editor's
      // compensation values and stored in pixels.
      if (rowHeightStr != null)
         rowHeight.set(style.getNormedSize(rowHeightStr, xmlEditor.getCompensationValues()), LengthAttribute.Unit.PX);

      List<ColumnDef> tableColumnList = new ArrayList<ColumnDef>();
      readColumnSpecs(xmlEditor, tableWidgetXml, tableColumnList);

      ColumnDef[] tableColumns;
      // The state slot key uses an empty id when the widget has no id attribute.
      if (xmlEditor.getSlot("state#" + tableWidgetXml.getAttr("id", "")) != null && // saved table?
          xmlEditor.getSlot("state#" + tableWidgetXml.getAttr("id", ""))[0].find("columns") != null) // valid columns?
      {
         ColumnDef[] temp = tableColumnList.toArray(new ColumnDef[tableColumnList.size()]);
         AXml column = xmlEditor.getSlot("state#" + tableWidgetXml.getAttr("id", ""))[0].find("columns.column");
         String[] colLabels = new String[temp.length];
         int[] colWidths = new  int[temp.length];
         // Saved columns are read by position. Entries beyond the declared column count are
         // ignored, and fewer saved entries leave trailing labels null, which later forces the
         // fallback.
         for (int i = 0; column != null; column = column.getNextSibling(), i++)
         {
            if (i < colLabels.length)
            {
               colLabels[i] = column.getAttr("label", "");
               colWidths[i] = column.getAttrInt("width", -1);
            }
         }

         tableColumns = new ColumnDef[temp.length];
         for (int i = 0; i < tableColumns.length; i++)
         {
            ColumnDef eTableColumn = null;
            for (ColumnDef c : temp)
            {
               // A declared column matches when its label equals the saved label at this position;
               // the first match wins, so duplicate labels map both positions to the same column.
               if (colLabels != null && colLabels[i] != null && c.label != null && c.label.equals(colLabels[i]))
               {
                  eTableColumn = c;
                  // The width is set on the shared column object, so a width applied before a
                  // later fallback stays in effect.
                  if (colWidths[i] != -1) // -1: no saved width
                     eTableColumn.width.set(colWidths[i], LengthAttribute.Unit.PX);
                  break;
               }
            }
            // One unmatched position discards the saved order completely, and the declared order
            // is used with the same row-count defaults.
            if (eTableColumn == null) // some of the columns are invalid!
            {
               tableColumns = tableColumnList.toArray(new ColumnDef[tableColumnList.size()]);
               columns = new ArrayList<ColumnDef>(Arrays.asList(tableColumns));
               cellRowCount.set(tableWidgetXml.getInt("@cell-row-count", 1));
               headerRowCount.set(tableWidgetXml.getInt("@header-row-count", 1));
               return; // give up!
            }
            tableColumns[i] = eTableColumn;
         }
      }
      else
         tableColumns = tableColumnList.toArray(new ColumnDef[tableColumnList.size()]);

      columns = new ArrayList<ColumnDef>(Arrays.asList(tableColumns));
      cellRowCount.set(tableWidgetXml.getInt("@cell-row-count", 1));
      headerRowCount.set(tableWidgetXml.getInt("@header-row-count", 1));
   }

   private void readColumnSpecs(XMLEditor xmlEditor, AXml tableWidgetXml, List<ColumnDef> tableColumns)
   {
      // read the column declarations
      for (AXml columnXml = tableWidgetXml.find("xe:columns.xe:column"); columnXml != null; columnXml = columnXml.findNext("xe:column"))
      {
         // An includeitem column throws, so the whole definition fails instead of skipping that
         // column.
         if ("includeitem".equals(columnXml.get("@widgettype")))
         {
            throw new IllegalStateException("includeitems not supported for TableWidget: " + tableWidgetXml.cloneMutableFlat());
         }
         else
            tableColumns.add(new TableWidgetColumn(xmlEditor, columnXml, "column"));
      }
   }
}
