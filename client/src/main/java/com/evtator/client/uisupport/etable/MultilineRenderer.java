/*
 * Stacks the components of several row renderers vertically in one cell, leaving out rows that the
 * ETable reports as hidden. The panel is refilled on every render call. getToolTipText lays the
 * panel out again at the cell's size, then forwards the tooltip query to the child under the
 * mouse.
 */
package com.evtator.client.uisupport.etable;

import com.evtator.support.util.dialogdef.ColumnDef;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class MultilineRenderer extends JPanel implements TableCellRenderer
{
   
   private final ETable           etable;
   private final ColumnDef  columnDef;
   private final String[]         rowIDs;
   private final TableCellRenderer[] rowRenderers;
   
   
   public MultilineRenderer(ETable etable, ColumnDef columnDef, String[] rowIDs, TableCellRenderer[] rowRenderers)
   {
      super();
      
      // Each rowIDs entry is paired with the renderer at the same index.
      if (rowIDs.length != rowRenderers.length)
      {
         throw new IllegalArgumentException("lengths of rowIDs and rowRenderers must be the same");
      }
      
      this.etable = etable;
      this.columnDef = columnDef;
      this.rowIDs = rowIDs;
      this.rowRenderers = rowRenderers;
      
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
   }
   
   @Override
   public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
   {
      if (isSelected)
      {
         setBackground(table.getSelectionBackground());
      }
      else
      {
         // Fully transparent when unselected, so the table's row colour shows through.
         setBackground(new Color(0, 0, 0, 0));
      }
      // Children from the previous cell are removed because one panel serves every cell.
      removeAll();
      for (int i = 0; i < rowRenderers.length; i++)
      {
         // A null row ID marks a row that is always shown; renderers that return null add nothing.
         if (rowIDs[i] == null || etable.isCellRowVisible(rowIDs[i]))
         {
            Component c = rowRenderers[i].getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (c != null)
            {
               add(c);
            }
         }
      }
      // The trailing glue pushes the stacked rows to the top of the cell.
      add(Box.createVerticalGlue());
      return this;
   }
   
   /**
    * Overridden to find the subcomponent under the mouse and to call its getToolTipText().
    */
   @Override
   public String getToolTipText(MouseEvent event)
   {
      int columnIdx = etable.getColumnIndex(columnDef.key.getValue());
      int width = etable.getColumnModel().getColumn(columnIdx).getWidth();
      // Sized to the column width and row height and then validated, so that child positions match
      // what was painted.
      setSize(width, etable.getRowHeight());
      validate();
      Component c = getComponentAt(event.getX(), event.getY());
      if (c instanceof JComponent)
      {
         Point p = event.getPoint();
         // Converts the point into the child's coordinates: a mouse point (10, 30) over a child at
         // y = 20 becomes (10, 10).
         p.translate(-c.getX(), -c.getY());
         MouseEvent newEvent = new MouseEvent(c,
            event.getID(),
            event.getWhen(),
            event.getModifiers(),
            p.x, p.y,
            event.getClickCount(),
            event.isPopupTrigger());
         
         return ((JComponent)c).getToolTipText(newEvent);
      }
      return null;
   }
   
}
