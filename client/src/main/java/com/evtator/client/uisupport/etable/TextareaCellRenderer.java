/*
 * Paints a table cell as a word-wrapped text area inside a scroll pane, reusing one panel for
 * every cell. Each call recolors the area for selection or alternating rows and sets the text from
 * the ColumnDataProvider. When the cell's editor is a TextareaCellEditor holding a ViewInfo for
 * the element, the saved selection and scroll offset are applied, so the painted cell matches
 * where editing left off. The factory's CellStyler runs last and adjusts the cell through the
 * StyledCell setters.
 */
package com.evtator.client.uisupport.etable;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.support.util.dialogdef.ColumnDef;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

/**
 * Multi-line text view with editor select sync.
 */
public class TextareaCellRenderer extends JPanel implements TableCellRenderer, StyledCell {

    private DefaultRendererFactory rendererFactory;
    private ColumnDataProvider dataProvider;
    private ColumnDef column;

    private JTextArea textArea;
    private JScrollPane scrollPane;

    public TextareaCellRenderer(DefaultRendererFactory _rendererFactory, ColumnDataProvider _dataProvider,
            ColumnDef _column, int _align, int _valign, int _flags) {
        rendererFactory = _rendererFactory;
        dataProvider = _dataProvider;
        column = _column;

        setLayout(new BorderLayout());
        textArea = new JTextArea();
        textArea.setColumns(5);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        scrollPane = new JScrollPane(textArea);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        add(scrollPane, BorderLayout.CENTER);
        setOpaque(true);
        // Simple scroll mode repaints the whole view instead of copying already painted pixels,
        // which a renderer that is only stamped onto the table cannot rely on.
        scrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object element, boolean isSelected, boolean hasFocus,
            int row, int column) {
        if (isSelected){
            scrollPane.setBackground(table.getSelectionBackground());
            textArea.setForeground(table.getSelectionForeground());
            textArea.setBackground(table.getSelectionBackground());
		 }
		 else {
             Color rowColor;

             Color c = UIManager.getColor("Table.alternateRowColor");
             // Example: with Table.alternateRowColor defined, rows 0, 2 and 4 get that color while
             // rows 1 and 3 get the table background; without it every row uses the table
             // background.
             if (c != null && row%2 == 0) {
                 rowColor = c;
             }
             else {
                 rowColor = (table.getBackground());
             }
             // The text color is derived from the row color through Colors rather than taken from
             // the table.
             textArea.setForeground(Colors.getForegroundColor(rowColor));
             textArea.setBackground(rowColor);
             scrollPane.setBackground(rowColor);
         }

		 String text = null;
         Object value = null;

        if (dataProvider != null && element != null){
            value = dataProvider.getValue(element, this.column);
            if (value != null) {
                text = value.toString();
            }
		}

        textArea.setText(text);

        // The editor is looked up per cell, so only cells edited by a TextareaCellEditor share its
        // saved state.
        if (table.getCellEditor(row, column) != null && table.getCellEditor(row, column) instanceof TextareaCellEditor) {
            TextareaCellEditor editor = (TextareaCellEditor) table.getCellEditor(row, column);
            TextareaCellEditor.ViewInfo viewInfo = editor.getViewInfo(element);
            if (viewInfo != null) {
                textArea.select(viewInfo.selectionStart, viewInfo.selectionEnd);
                scrollPane.getViewport().setView(textArea);
                scrollPane.getViewport().setViewPosition(viewInfo.viewPosition);
            }
        }

        setBorder(null);

        // Unlike the editor, the styler is called here even for a null element.
        CellStyler cellStyler = rendererFactory.getCellStyler();
        if (cellStyler != null) {
            cellStyler.style(this, element, this.column, value, isSelected, row);
        }

		 return this;
	}

    @Override
    public void setForeground(Color _foreground) {
        super.setForeground(_foreground);
        if (scrollPane == null) {
            return;
        }
        scrollPane.setForeground(_foreground);
    }

    @Override
    public void setBackground(Color _background) {
        super.setBackground(_background);
        if (scrollPane == null) {
            return;
        }
        scrollPane.setBackground(_background);
    }

    @Override
    public void setBorder(Border _border) {
        super.setBorder(_border);
    }

    /**
     * Sets the font on both the scroll pane and the text area; the null checks in these setters
     * cover calls made while the JPanel superclass is still being constructed, before scrollPane
     * exists.
     */
    @Override
    public void setFont(Font _font) {
        if (scrollPane == null) {
            return;
        }
        scrollPane.setFont(_font);
        textArea.setFont(_font);
    }

}
