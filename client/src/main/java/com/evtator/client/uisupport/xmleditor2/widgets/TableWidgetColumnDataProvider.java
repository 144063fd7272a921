package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorExprEvaluator;
import com.evtator.support.expr.Expr;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.util.Check;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.xml.AXml;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * ETableModel provider implementation for TableWidget.
 */
final class TableWidgetColumnDataProvider extends ColumnDataProvider
{
   public static final Logger logger = Logger.getLogger("com.evtator.client.uisupport.xmleditor.TableWidgetColumnDataProvider");
   /**
    * Caches one parsed formula per column so each formula is parsed once; a formula that fails to
    * parse is never stored and is parsed again on each call.
    */
   private Map<ColumnDef, XMLEditorExprEvaluator.ExprWrapper> exprWrapperMap = new HashMap<ColumnDef, XMLEditorExprEvaluator.ExprWrapper>();


   TableWidgetColumnDataProvider()
   {
   }

   /**
    * Get the data of a cell.
    *
    * @param row row object for which cell the data is returned
    * @param column column definition for which cell the data is returned
    * @return value for cell
    */
   @Override
   public Object getValue(Object row, ColumnDef column)
   {
      Check.notNull(row, "getValue: row element is null");
      Check.isTrue(row instanceof TableWidgetRowData, "getValue: row element is not of type TableWidgetRowData: " + row.getClass().getName());
      Check.notNull(column, "getValue: column is null");
      Check.isTrue(column instanceof TableWidgetColumn, "getValue: column is not of type TableWidgetColumn: " + row.getClass().getName());

      TableWidgetRowData rowData = (TableWidgetRowData)row;
      Value value = rowData.getColumnValue(column);

      if (value != null)
         return value.toDialogObject();

      // no value stored yet
      if (column.source.getValue() != null || column.formula.getValue() != null)
      {
         // Slots are bound to this row before evaluating, so source paths and formulas resolve
         // against the row's XML; the finally block undoes this.
         WidgetModel model = rowData.tableWidget.model;
         XMLEditor xmlEditor = rowData.tableWidget.xmlEditor;
         WidgetModel.SlotContext context = model.setSlotContext(rowData);
         // Keeps the previous slot contents so they can be put back once evaluation is done.
         AXml[] defaultSlotContent = xmlEditor.putSlot("", rowData.rowXml); // default slot (so rel.. source will work)
         AXml[] currentSlotContent = xmlEditor.putSlot("current", rowData.rowXml);

         try
         {
            if (column.source.getValue() != null)
            {
               WidgetModel.SourceKeyAndSlot sourceKeyAndSlot = WidgetModel.getSourceKeyAndSlot(column.source.getValue(), null, "");
               value = WidgetModel.getSourceValue(rowData.tableWidget, sourceKeyAndSlot, null);
            }
            else if (column.formula.getValue() != null)
            {
               XMLEditorExprEvaluator.ExprWrapper exprWrapper = exprWrapperMap.get(column);
               if (exprWrapper == null)
               {
                  String formula = column.formula.getValue();
                  try
                  {
                     Expr expr = ExprEvaluator.parseExpr(formula);
                     exprWrapper = new XMLEditorExprEvaluator.ExprWrapper(expr, formula);
                     exprWrapperMap.put(column, exprWrapper);
                  }
                  catch (Exception e)
                  {
                     logger.warning("cannot parse expression \"" + formula + "\": " + e.getMessage());
                  }
               }
               if (exprWrapper != null)
               {
                  value = new Value(exprWrapper.eval());
               }
            }
            // An empty Value is stored when nothing could be computed, so the next call returns
            // the cached empty value instead of evaluating again.
            if (value == null)
               value = new Value();
            value.setNewObject(rowData.isNew());
            value.setDeletedObject(rowData.isDeleted());

            // Caches the computed value in the row; later calls return it until clearCachedValues
            // drops it.
            rowData.setColumnValue(column, value);
            return value.toDialogObject();
         }
         finally
         {
            model.restoreSlotContext(context);
            // Old slot contents are put back only when no slot context was active before; nested
            // calls leave the outer slots in place.
            if (context == null) // was first usage
            {
               xmlEditor.putSlot("", defaultSlotContent);
               xmlEditor.putSlot("current", currentSlotContent);
            }
         }
      }
      return null;
   }

   /**
    * Set the data of a cell. Data must be a scalar value. There is no way to pass
    * on structured data (including a type).
    *
    * @param data data that should be set; null clears the value
    * @param row cell object, that is the object mapped to the row
    * @param column column definition for which cell the data is set
    */
   @Override
   public void setValue(Object data, Object row, ColumnDef column)
   {
      Check.notNull(row, "getValue: row element is null");
      Check.isTrue(row instanceof TableWidgetRowData, "getValue: row element is not of type TableWidgetRowData: " + row.getClass().getName());
      Check.notNull(column, "getValue: column is null");
      Check.isTrue(column instanceof TableWidgetColumn, "getValue: column is not of type TableWidgetColumn: " + row.getClass().getName());

      TableWidgetRowData rowData = (TableWidgetRowData)row;
      WidgetModel model = rowData.tableWidget.model;
      XMLEditor xmlEditor = rowData.tableWidget.xmlEditor;
      WidgetModel.SlotContext context = model.setSlotContext(rowData);

      // Slots are bound to this row before writing, as in getValue; the finally block puts the
      // previous slot contents back when no slot context was active before.
      AXml[] defaultSlotContent = xmlEditor.putSlot("", rowData.rowXml); // default slot (so rel.. source will work)
      AXml[] currentSlotContent = xmlEditor.putSlot("current", rowData.rowXml);

      // The write and the cache update run inside one model update, and endModelUpdate runs even
      // if the write throws.
      xmlEditor.startModelUpdate();
      try
      {
         if (column.source.getValue() != null)
         {
            WidgetModel.SourceKeyAndSlot sourceKeyAndSlot = WidgetModel.getSourceKeyAndSlot(column.source.getValue(), null, "");
            WidgetModel.setObject(xmlEditor, sourceKeyAndSlot, data, true);
         }
         // The new value is cached even when the column has no source and nothing is written to
         // the XML.
         rowData.setColumnValue(column, new Value(data));
      }
      finally
      {
         xmlEditor.endModelUpdate();
         model.restoreSlotContext(context);
         if (context == null) // was first usage
         {
            xmlEditor.putSlot("", defaultSlotContent);
            xmlEditor.putSlot("current", currentSlotContent);
         }
      }
   }
}
