package com.evtator.client.uisupport.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * A mouse adapter versatile for table context menus.
 * <p>
 * On a pop-up event the row below the mouse is selected if it is not already selected; otherwise the current
 * (possibly multiple) selection is kept and is the scope of the context menu.
 *
 */
public abstract class TableContextMenuMouseListener extends MouseAdapter
{
   private final JTable table;

   /**
    * Instantiates a new table context menu mouse listener.
    *
    * @param table the table
    */
   public TableContextMenuMouseListener(JTable table) {
      this.table = table;
   }

   /**
    * Install this (mouse) listener to the specified table.
    */
   public void install() {
      table.addMouseListener(this);
   }

   @Override
   public void mousePressed(final MouseEvent e)
   {
      handleContextMenu(e);
   }

   @Override
   public void mouseReleased(final MouseEvent e)
   {
      handleContextMenu(e);
   }

   /**
    * Shows the context menu if it is a pop-up event over a row.
    */
   private void handleContextMenu(final MouseEvent event)
   {
      // Both press and release are checked because platforms raise the popup trigger on different
      // events.
      if (UIUtilities.isPopupEvent(event)) {
         // Identify the concerned row. The located row is not necessarily current-selected.
         final int rowAtPoint = table.rowAtPoint(event.getPoint());
         // Clicks below the last row show no menu.
         if (rowAtPoint < 0) {
            return;
         }

         // Make sure the selection state is adjusted accordingly to the context menu item's scope.
         final ListSelectionModel selectionModel = table.getSelectionModel();
         // A right-click inside the current selection keeps a multi-row selection; outside it the
         // selection becomes that single row.
         if (!selectionModel.isSelectedIndex(rowAtPoint)) {
            // Wrapping clear and add as one adjustment lets listeners that check isAdjusting react
            // only to the final selection.
            selectionModel.setValueIsAdjusting(true);
            selectionModel.clearSelection();
            selectionModel.addSelectionInterval(rowAtPoint, rowAtPoint);
            selectionModel.setValueIsAdjusting(false);
         }

         // Create the context menu and set it visible.
         showContextMenu(event.getX(), event.getY());
      }
   }

   /**
    * Shows the context menu on the table at the specified position.
    *
    * @param shownAtX
    *           the x-position to show the menu at
    * @param shownAtY
    *           the y-position to show the menu at
    */
   protected abstract void showContextMenu(int shownAtX, int shownAtY);
}
