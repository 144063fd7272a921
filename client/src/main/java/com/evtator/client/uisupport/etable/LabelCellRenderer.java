/*
 * Renders a table column's cells as one label inside a reusable component, placed according to the
 * column definition's vertical and horizontal alignment. For each cell,
 * getTableCellRendererComponent picks selection or row colours, takes text, icon and an optional
 * foreground from the content provider, and then lets the factory's cell styler restyle the
 * component through the StyledCell methods. The tooltip is decided last, because it depends on the
 * preferred width, and the styler's font or border can change that width. One instance serves
 * every cell, so each call first resets opacity, border and tooltip.
 */
package com.evtator.client.uisupport.etable;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.clientdialogdef.DialogDefUtil;
import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.DialogDefConstants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

public class LabelCellRenderer extends JComponent implements TableCellRenderer, StyledCell
{
   
   private final JLabel                 label;
   private final ColumnContentProvider  contentProvider;
   private final DefaultRendererFactory rendererFactory;
   private final ColumnDef              column;
   
   
   public LabelCellRenderer(DefaultRendererFactory rendererFactory, ColumnContentProvider contentProvider, ColumnDef column)
   {
      // Uses a gap of two pixels on each side of the label text.
      this(rendererFactory, contentProvider, column, 2);
   }
   
   public LabelCellRenderer(DefaultRendererFactory rendererFactory, ColumnContentProvider contentProvider, ColumnDef column, int hGap)
   {
      super();
      
      this.rendererFactory = rendererFactory;
      this.contentProvider = contentProvider;
      this.column = column;
      
      setLayout(new BorderLayout());
      
      this.label = new JLabel();
      label.setIconTextGap(5);
      // With TOP the label sits in the north and glue fills the centre, so any extra row height
      // goes below the text; BOTTOM mirrors this; an unset alignment falls back to CENTER.
      switch (column.valign.getValue(DialogDefConstants.VAlign.CENTER))
      {
         case TOP:
            add(label, BorderLayout.NORTH);
            add(Box.createVerticalGlue(), BorderLayout.CENTER);
            label.setVerticalAlignment(SwingConstants.TOP);
            break;
         case BOTTOM:
            add(Box.createVerticalGlue(), BorderLayout.CENTER);
            add(label, BorderLayout.SOUTH);
            label.setVerticalAlignment(SwingConstants.BOTTOM);
            break;
         case CENTER:
         default:
            add(label, BorderLayout.CENTER);
            label.setVerticalAlignment(SwingConstants.CENTER);
            break;
      }
      label.setHorizontalAlignment(DialogDefUtil.swingAlignment(column.align.getValue(DialogDefConstants.HAlign.LEFT)));
      // Adds hGap pixels of empty space to the left and right of the label, with none above or
      // below.
      label.setBorder(BorderFactory.createEmptyBorder(0, hGap, 0, hGap));
      
      setOpaque(true);
      label.setOpaque(true);
   }
   
   @Override
   public Component getTableCellRendererComponent(JTable table, Object node, boolean isSelected, boolean hasFocus, int row, int column)
   {
      setOpaque(true);
      label.setOpaque(isOpaque());
      
      if (node == null)
      {
         // A null node produces no component, so callers must handle a null renderer result.
         return null;
      }
      
      Color foreground;
      Color background;
      if (isSelected)
      {
         foreground = table.getSelectionForeground();
         background = table.getSelectionBackground();
      }
      else
      {
         Color alternateColor = UIManager.getColor("Table.alternateRowColor");
         // Only even rows (0, 2, 4…) get the look-and-feel alternate colour, and only when that
         // colour is defined; the foreground is then picked by Colors.getForegroundColor from
         // whichever background was chosen.
         if (alternateColor != null && row % 2 == 0)
            background = alternateColor;
         else
            background = table.getBackground();
         foreground = Colors.getForegroundColor(background);
      }
      
      setForeground(foreground);
      label.setForeground(foreground);
      setBackground(background);
      label.setBackground(background);
      // A body font in the column definition overrides the table font.
      if (this.column.bodyFont.getValue() != null)
      {
         label.setFont(this.column.bodyFont.getValue());
      }
      else
      {
         label.setFont(table.getFont());
      }
      String text = null;
      if (contentProvider != null)
      {
         text = contentProvider.getText(node, row);
         label.setText(text);
         label.setIcon(contentProvider.getIcon(node, row));
      }
      else
      {
         // Without a content provider, every cell shows a question mark and no icon.
         label.setText("?");
         label.setIcon(null);
      }
      
      // A foreground supplied by the provider replaces the selection or row foreground, but only
      // on the label.
      Color fg_color = contentProvider != null ? contentProvider.getFgColor(node, row) : null;
      if (fg_color != null)
      {
         label.setForeground(fg_color);
      }

      // Cleared so that a border the styler set for an earlier cell does not carry over to this
      // one.
      setBorder(null);
      
      CellStyler cellStyler = rendererFactory.getCellStyler();
      if (cellStyler != null)
      {
         ColumnDataProvider dataProvider = rendererFactory.getColumnDataProvider();
         // Besides the node, the styler receives the raw column value from the factory's data
         // provider.
         Object value  = dataProvider.getValue(node, this.column);
         cellStyler.style(this, node, this.column, value, isSelected, row);
      }
      
      setToolTipText(null);
      // A tooltip is shown only when the rendered content is wider than the current column. Text
      // of 30 characters or fewer appears as plain text. A 45-character text is wrapped in an HTML
      // table 200 pixels wide, so it breaks onto several lines.
      if (text != null && getPreferredSize().width > table.getColumnModel().getColumn(column).getWidth())
      {
         // text is too long
         if (text.length() <= 30)
         {
            setToolTipText(text);
         }
         else
         {
            setToolTipText("<html><table width=\"200\"><tr><td>" + text + "</td></tr></table></html>");
         }
      }
      
      return this;
   }
   
   /**
    * Supports transparent background.
    */
   @Override
   public void paint(Graphics g)
   {
      // A plain JComponent paints no background of its own, so the fill is done here before the
      // children paint; when the component is not opaque nothing is filled and the cell stays
      // transparent.
      if (isOpaque() && getBackground() != null)
      {
         g.setColor(getBackground());
         g.fillRect(0, 0, getWidth(), getHeight());
      }
      super.paint(g);
   }
   
   // StyledCell interface
   @Override
   public void setForeground(Color fg)
   {
      super.setForeground(fg);
      // The guard covers calls made before the constructor has assigned the label.
      if (label == null)
      {
         return;
      }
      label.setForeground(fg);
   }
   
   @Override
   public void setBackground(Color bg)
   {
      super.setBackground(bg);
      if (label == null)
      {
         return;
      }
      label.setBackground(bg);
   }
   
   @Override
   public void setBorder(Border border)
   {
      super.setBorder(border);
   }
   
   @Override
   public void setFont(Font font)
   {
      // Only the label receives the font; the outer component's font is left as it is.
      if (label == null)
      {
         return;
      }
      label.setFont(font);
   }
   
}
