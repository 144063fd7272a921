/*
 * Edits a numeric column in a text field wrapped in a panel, positioned according to the given
 * vertical alignment. getTableCellEditorComponent loads the current value from the data provider,
 * remembers the edited element, and applies selection colours followed by the factory's cell
 * styler. Edits reach the model through the focus listener, not through getCellEditorValue: on
 * focus loss the text is written back only if it parses as a number, so invalid input leaves the
 * stored value unchanged. Editing starts only on a double click.
 */
package com.evtator.client.uisupport.etable;

import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.support.util.dialogdef.ColumnDef;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.TableCellEditor;

public class NumberCellEditor extends AbstractCellEditor implements TableCellEditor, StyledCell
{
   
   private JPanel                     panel;
   /**
    * One text field is reused for every edit; only the enclosing panel is created anew.
    */
   private JTextField                 textfield = new JTextField();
   private ColumnDataProvider               dataProvider;
   private ColumnDef            tableColumn;
   /**
    * Holds the element from the latest getTableCellEditorComponent call; focusLost writes to this
    * element.
    */
   private Object                   element;
   private int                        hAlign;
   private int                        vAlign;
   private int                        hGap;
   private DefaultEditorFactory       editorFactory;
   /**
    * Holds the colours in effect before the field gained focus, so they can be restored when focus
    * is lost.
    */
   private Color                      bgColorSave;
   private Color                      fgColorSave;
   
   
   public NumberCellEditor(DefaultEditorFactory editorFactory, ColumnDataProvider dataProvider,
                           ColumnDef column, int hAlign, int vAlign, int hGap)
   {
      this.dataProvider = dataProvider;
      tableColumn = column;
      this.editorFactory = editorFactory;
      this.hAlign = hAlign;
      this.vAlign = vAlign;
      this.hGap = hGap;
      // Field initializers run before the constructor body, so focusListener is already assigned
      // at this point.
      textfield.addFocusListener(focusListener);
   }
   
   FocusListener focusListener = new FocusListener()
   {
      @Override
      public void focusGained(FocusEvent event)
      {
         // The colours are saved before the green highlight is applied, so focusLost can restore
         // the selection or styler colours.
         bgColorSave = textfield.getBackground();
         fgColorSave = textfield.getForeground();
         textfield.setBackground(Color.GREEN);
         textfield.setForeground(Color.BLACK);
      }
      
      @Override
      public void focusLost(FocusEvent event)
      {
         textfield.setBackground(bgColorSave);
         textfield.setForeground(fgColorSave);
         if (dataProvider == null)
         {
            return;
         }
         try
         {
            // Check if it's a float
            Float.parseFloat(textfield.getText());
            dataProvider.setValue(textfield.getText(), element, tableColumn);
         }
         catch (Exception e)
         {
            try
            {
               // Check if it's an integer
               Integer.parseInt(textfield.getText());
               dataProvider.setValue(textfield.getText(), element, tableColumn);
            }
            catch (Exception e1)
            {
               // silently ignore invalid input
            }
         }
      }
   };
   
   @Override
   public Component getTableCellEditorComponent(JTable table, Object element, boolean isSelected, int row, int col)
   {
      // A new panel is built on each call, so the shared text field is moved into it each time.
      panel = new JPanel();
      panel.setLayout(new BorderLayout());
      switch (vAlign)
      {
         case SwingConstants.TOP:
            panel.add(textfield, BorderLayout.NORTH);
            panel.add(Box.createVerticalGlue(), BorderLayout.CENTER);
            break;
         case SwingConstants.BOTTOM:
            panel.add(Box.createVerticalGlue(), BorderLayout.CENTER);
            panel.add(textfield, BorderLayout.SOUTH);
            break;
         case SwingConstants.CENTER:
         default:
            panel.add(textfield, BorderLayout.CENTER);
            break;
      }
      textfield.setHorizontalAlignment(hAlign);
      // Leaves two pixels of space above the text and hGap pixels on each side.
      textfield.setBorder(BorderFactory.createEmptyBorder(2, hGap, 0, hGap));
      textfield.setOpaque(true);
      
      this.element = element;
      Object value = null;
      // With no provider or no element, the text field keeps whatever text it held before.
      if (dataProvider != null && element != null)
      {
         value = dataProvider.getValue(element, tableColumn);
         textfield.setText(value == null ? "" : value.toString());
      }
      
      if (isSelected)
      {
         textfield.setForeground(table.getSelectionForeground());
         textfield.setBackground(table.getSelectionBackground());
         setBackground(table.getSelectionBackground());
      }
      else
      {
         textfield.setForeground(table.getForeground());
         // Transparent when not selected, so the table background shows through.
         textfield.setBackground(new Color(0, 0, 0, 0));
         setBackground(new Color(0, 0, 0, 0));
      }
      
      // Cleared so that a border from an earlier styling does not remain.
      setBorder(null);
      
      CellStyler cellStyler = editorFactory.getCellStyler();
      // Styling is skipped when the element is null.
      if (cellStyler != null && element != null)
      {
         cellStyler.style(this, element, tableColumn, value, isSelected, row);
      }
      
      return panel;
   }
   
   @Override
   public Object getCellEditorValue()
   {
      return textfield.getText();
   }
   
   @Override
   public boolean isCellEditable(EventObject event)
   {
      if (event instanceof MouseEvent)
      {
         // Keyboard and other non-mouse events never start editing, and a single click does not
         // start it either.
         return ((MouseEvent)event).getClickCount() >= 2;
      }
      return false;
   }
   
   // StyledCell interface
   @Override
   public void setForeground(Color fg)
   {
      // These StyledCell methods act on the panel built by the most recent
      // getTableCellEditorComponent call.
      panel.setForeground(fg);
      if (textfield == null)
      {
         return;
      }
      textfield.setForeground(fg);
   }
   
   @Override
   public void setBackground(Color bg)
   {
      panel.setBackground(bg);
      if (textfield == null)
      {
         return;
      }
      textfield.setBackground(bg);
   }
   
   @Override
   public void setBorder(Border border)
   {
      panel.setBorder(border);
   }
   
   @Override
   public void setFont(Font font)
   {
      if (textfield == null)
      {
         return;
      }
      textfield.setFont(font);
   }
   
}
