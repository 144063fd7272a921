/*
 * Builds drag-and-drop behaviour for a table widget from a configuration XML node. The constructor
 * reads the drag and drop modes, and for an enabled drop mode also the acceptance rules and the
 * action name. Every drop path goes through getFilteredXmlData, which pulls the dragged row
 * elements out of an ETable transfer and applies the same-table, element-name, filter and
 * single-element rules. When the drop is accepted, each handler wraps the surviving elements in a
 * TableWidget event and passes it to the editor under the configured drop action. getDropMode runs
 * the same check, so a rejected transfer is refused before any handler runs.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.etable.ETable;
import com.evtator.client.uisupport.etable.ETableDnDDef;
import com.evtator.client.uisupport.etable.ETableDnDSupport;
import com.evtator.client.uisupport.xmleditor2.FilterSet;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.support.xml.AXml;

import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JViewport;

/**
 * Drag and Drop support for {@link TableWidget}.
 */
final class TableWidgetDnDSupport extends ETableDnDSupport implements ETableDnDDef
{

   private static final Logger logger = Logger.getLogger(TableWidgetDnDSupport.class.getName());

   private final XMLEditor xmlEditor;
   private final TableWidget tableWidget;

   /**
    * Both modes are fixed at construction and never change, so a widget needs a new instance to
    * change its drag or drop behaviour.
    */
   private final DragMode dragMode;
   private final DropMode dropMode;
   private String acceptElement;
   /**
    * These defaults stay in force when the drop mode is None, because the constructor reads the
    * xe:drop node only for other modes.
    */
   private boolean acceptMultiDropElements = true;
   private boolean acceptSameTable = true;
   private FilterSet filterSet; // filter conditions for drop files (XML-Element's)
   private String dropAction;

   public TableWidgetDnDSupport(TableWidget tableWidget, ETable table, JViewport viewport, AXml dndConfig)
   {
      super(table, viewport);
      setDndDef(this);
      xmlEditor = tableWidget.xmlEditor;
      this.tableWidget = tableWidget;

      // A missing attribute falls back to the text "NONE" before conversion to a mode.
      dragMode = DragMode.valueOfSloppy(dndConfig.get("xe:drag@mode", "NONE"));

      dropMode = DropMode.valueOfSloppy(dndConfig.get("xe:drop@mode", "NONE"));
      // The acceptance settings are read only when dropping is enabled. A null acceptElement means
      // node names are not checked, and filterSet is built from xe:filters/xe:filter children of
      // the same node.
      if (dropMode != DropMode.None)
      {
         AXml dropNd = dndConfig.find("xe:drop");
         acceptElement = dropNd.getAttr("accept-element", null);
         acceptMultiDropElements = dropNd.getAttrBoolean("accept-multi", true);
         acceptSameTable = dropNd.getAttrBoolean("accept-same-table", true);
         dropAction = dropNd.getAttr("action");
         filterSet = WidgetModel.getFilterSet(xmlEditor, dropNd, "xe:filters", "xe:filter", false);
      }
   }

   @Override
   public AppWindow getWindow()
   {
      return (AppWindow)xmlEditor.getAppWindow();
   }

   // ETable specific :

   @Override
   public DragMode getDragMode(Object[] selectedElements)
   { // currently no special behaviour for different drag modes
     // The selected elements are not consulted; every drag reports the configured mode.
     return dragMode;
   }

   @Override
   public DropMode getDropMode(Transferable transferable)
   {
      List<AXml> draggedXmls = getFilteredXmlData(transferable);
      // The configured mode is returned only if the transfer yields at least one accepted element;
      // otherwise None rejects the drop.
      return draggedXmls != null ? dropMode : DropMode.None;
   }

   /**
    * Bundles a list of AXml elements with their source component.
    */
   private final static class DragData
   {
      /**
       * This is the ETable the rows came from, compared by identity with this widget's table to
       * enforce accept-same-table.
       */
      public final Object sourceComponent;
      public final List<AXml> xmlData;

      DragData(Object sourceComponent, List<AXml> xmlData)
      {
         this.sourceComponent = sourceComponent;
         this.xmlData = xmlData;
      }
   }

   /**
    * Extract list of AXml elements from transferable. If not available in an
    * easy way, return null.
    */
   public static DragData getXmlData(Transferable transferable)
   {
      try
      {
         // Only the ETable flavor is handled, and only TableWidgetRowData elements count, each
         // adding its single row element. For example, a transfer of three elements of which two
         // are rows gives a list of two; if none are rows the result is null.
         if (transferable.isDataFlavorSupported(ETable.ETABLE_FLAVOR))
         {
            Object plainData = transferable.getTransferData(ETable.ETABLE_FLAVOR);
            if (plainData instanceof ETableTransferData)
            {
               ETableTransferData data = (ETableTransferData)plainData;
               ArrayList<AXml> draggedXmls = new ArrayList<AXml>();
               for (Object el : data.transferredElements)
               {
                  if (el instanceof TableWidgetRowData)
                     draggedXmls.add(((TableWidgetRowData)el).rowXml[0]);
               }
               if (!draggedXmls.isEmpty())
                  return new DragData(data.table, draggedXmls);
            }
         }
      }
      catch (UnsupportedFlavorException e)
      {
         // Nothing to do
      }
      catch (IOException e)
      {
         // An I/O failure is logged and treated like unusable data, while an unsupported flavor
         // returns null without logging.
         logger.log(Level.WARNING, "cannot extract data from transferable", e);
      }
      return null;
   }

   private List<AXml> getFilteredXmlData(Transferable transferable)
   {
      // The checks run from cheapest to costliest: drop disabled, no row data, same table refused,
      // then per-element filtering and the count rule.
      if (dropMode == DropMode.None)
         return null;
      DragData dragData = getXmlData(transferable);
      if (dragData == null)
         return null;

      if (!acceptSameTable && dragData.sourceComponent == table)
         return null;

      List<AXml> draggedXmls = dragData.xmlData;
      draggedXmls = filterDraggedXmls(draggedXmls);

      // For example, with accept-multi false and two elements surviving the filters, the whole
      // drop is refused rather than truncated.
      if (draggedXmls.isEmpty() || (!acceptMultiDropElements && draggedXmls.size() > 1))
         return null;
      return draggedXmls;
   }

   private List<AXml> filterDraggedXmls(List<AXml> draggedXmls)
   {
      // With no name or filter rule, the list is returned as given and no slot context is set.
      if (draggedXmls.isEmpty() || (acceptElement == null && filterSet == null))
         return draggedXmls;

      ArrayList<AXml> result = new ArrayList<AXml>(draggedXmls.size());

      // Filters are evaluated inside a slot context on the widget model; finally restores the
      // previous context even if a filter throws.
      WidgetModel.SlotContext context = tableWidget.model.setSlotContext();

      try
      {
         for (AXml xml : draggedXmls)
         {
            if (acceptDragXml(xml))
            {
               result.add(xml);
            }
         }
      }
      finally
      {
         tableWidget.model.restoreSlotContext(context);
      }
      return result;
   }

   /**
    * Check if one dragged XML Elelement can be accepted.
    */
   private boolean acceptDragXml(AXml xml)
   {
      // The node name must equal accept-element exactly; a name mismatch rejects the element
      // before its filters are run.
      if (acceptElement != null && !acceptElement.equals(xml.getNodeName()))
         return false;
      if (filterSet != null && !filterSet.applyFilters(xml))
         return false;
      return true;
   }

   @Override
   public boolean handleDropOnElement(Transferable transferable, int targetRow, int action, int modifiers)
   {
      List<AXml> draggedXmls = getFilteredXmlData(transferable);
      if (draggedXmls == null)
         return false;

      // The target row object is looked up in the table model by the row index of the drop.
      TableWidgetRowData row = (TableWidgetRowData)table.getETableModel().getElement(targetRow);

      // call the actionPerformed method of the TableWidget
      AXml[] xmls = draggedXmls.toArray(new AXml[draggedXmls.size()]);
      TableWidget.DropOnElementEvent event = new TableWidget.DropOnElementEvent(xmls, modifiers, targetRow, row);
      // The result of firing the configured drop action is returned as whether the drop was
      // handled.
      return xmlEditor.fireActionPerformed(tableWidget, dropAction, event);
   }

   @Override
   public boolean handleDropOnTable(Transferable transferable, int action, int modifiers)
   {
      List<AXml> draggedXmls = getFilteredXmlData(transferable);
      if (draggedXmls == null)
         return false;

      // call the actionPerformed method of the TableWidget
      AXml[] xmls = draggedXmls.toArray(new AXml[draggedXmls.size()]);
      TableWidget.DropOnTableEvent event = new TableWidget.DropOnTableEvent(tableWidget, xmls, modifiers);
      return xmlEditor.fireActionPerformed(tableWidget, dropAction, event);
   }

   @Override
   public boolean handleInsert(Transferable transferable, int targetIndex, int action, int modifiers)
   {
      List<AXml> draggedXmls = getFilteredXmlData(transferable);
      if (draggedXmls == null)
         return false;

      // we have data flavour of AXml objects
      TableWidgetRowData rowBefore = null;
      // At index 0 there is no row before the insertion point, so rowBefore stays null. At index 2
      // the event gets rows 1 and 2 as its neighbours.
      if (targetIndex > 0)
         rowBefore = (TableWidgetRowData)table.getETableModel().getElement(targetIndex - 1);

      TableWidgetRowData rowBehind = (TableWidgetRowData)table.getETableModel().getElement(targetIndex);
      // call the actionPerformed method of the TableWidget
      AXml[] xmls = draggedXmls.toArray(new AXml[draggedXmls.size()]);
      TableWidget.DropInsertEvent event = new TableWidget.DropInsertEvent(tableWidget, xmls, modifiers, targetIndex, rowBefore, rowBehind);
      return xmlEditor.fireActionPerformed(tableWidget, dropAction, event);
   }
}
