/*
 * Edits a table cell as a read-only, word-wrapped, scrollable text area and remembers each row
 * element's selection and scroll position between edits. getTableCellEditorComponent builds a new
 * panel, scroll pane and text area on every call. It fills the text from the ColumnDataProvider,
 * applies selection colors and the factory's CellStyler, then restores any saved ViewInfo for the
 * element. stopCellEditing records the current selection and viewport position under the element
 * last passed in, either in the ElementValueCache when one is set or in a weak map.
 * TextareaCellRenderer reads that same state through getViewInfo, so the painted cell matches the
 * last edit.
 */
package com.evtator.client.uisupport.etable;

import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.client.uisupport.etreetable.ETreeTable;
import com.evtator.support.util.dialogdef.ColumnDef;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.AbstractCellEditor;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.table.TableCellEditor;

/**
 * multi-line text view
 */
public class TextareaCellEditor extends AbstractCellEditor implements TableCellEditor, StyledCell {

    private JTextArea textArea;
    private JScrollPane scrollPane;
    private JPanel panel;
    private ElementValueCache elementValueCache;
    private ColumnDataProvider dataProvider;
    private ColumnDef tableColumn;
    private DefaultEditorFactory editorFactory;

    /**
     * Fallback store, used only while no ElementValueCache is set; its weak keys let an entry
     * vanish once the row element is no longer referenced elsewhere.
     */
    private Map<Object, ViewInfo> map = new WeakHashMap<Object, ViewInfo>();
    /**
     * Element of the cell being edited; stopCellEditing files the view state under it.
     */
    private Object element;

    /**
     * Only the factory, data provider and column are kept; the alignment and indent arguments are
     * not stored.
     */
    public TextareaCellEditor(DefaultEditorFactory _editorFactory, ColumnDataProvider _dataProvider, ColumnDef column, int horizontalAlignment, int verticalAlignment, int indent) {
        dataProvider = _dataProvider;
        tableColumn = column;
        editorFactory = _editorFactory;
    }

    /**
     * Set cached value accessor. If not set or null default cache is used.
     * @param cache cached value accessor
     */
    public void setElementValueCache(ElementValueCache cache) {
        elementValueCache = cache;
    }

    /**
     * Fresh components are built on each call, so the panel, textArea and scrollPane fields always
     * belong to the latest editing session.
     */
    public Component getTableCellEditorComponent(JTable table,
            Object element, boolean isSelected, int row, int column) {
        this.element = element;
        panel = new JPanel();

        textArea = new JTextArea();

        textArea.setColumns(5);
        textArea.setLineWrap(true);
        // Read-only: the user can only select and scroll, and getCellEditorValue returns the text
        // unchanged.
        textArea.setEditable(false);
        textArea.setWrapStyleWord(true);
        textArea.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                handleContextMenu(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                handleContextMenu(e);
            }

            // Checked on both press and release because platforms differ in which event reports
            // the popup trigger. After the table's own context menu is shown, editing is stopped
            // so the current selection and scroll position get saved.
            private void handleContextMenu(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    if (table instanceof ETable) {
                        ETable etable = (ETable)table;
                        etable.showContextMenu(textArea, e);
                        stopCellEditing();
                    }
                    else if (table instanceof ETreeTable) {
                        ETreeTable<?> etreetable = (ETreeTable<?>)table;
                        etreetable.showContextMenu(textArea, e);
                        stopCellEditing();
                    }
                }
            }
        });

        scrollPane = new JScrollPane(textArea);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        panel.setLayout(new BorderLayout());
        scrollPane.setOpaque(true);
        panel.add(scrollPane);

        Object value = null;
        String text = null;
        // With no provider or a null element the area gets null text and shows nothing.
        if (dataProvider != null &&  element != null) {
            value = dataProvider.getValue(element, tableColumn);
            if (value != null) {
                text = value.toString();
            }
		}

        textArea.setText(text);

		if (isSelected) {
            scrollPane.setForeground(table.getSelectionForeground());
            scrollPane.setBackground(table.getSelectionBackground());
            setBackground(table.getSelectionBackground());
		} else {
            scrollPane.setForeground(table.getForeground());
            // A color with alpha 0 is fully transparent, so an unselected cell lets the table's
            // background show through; setBackground on this editor reaches both the panel and the
            // scroll pane.
            scrollPane.setBackground(new Color(0, 0, 0, 0));
            setBackground(new Color(0, 0, 0, 0));
        }

        setBorder(null);

        // Runs after the default colors and null border so the styler can override them; it is
        // skipped for a null element.
        CellStyler cellStyler = editorFactory.getCellStyler();
        if (cellStyler != null && element != null) {
            cellStyler.style(this, element, tableColumn, value, isSelected, row);
        }

        // Example: a saved ViewInfo(4, 9, (0, 40)) reselects characters 4 to 8 and scrolls 40
        // pixels down; with nothing saved the caret goes to the start and the view to the top.
        ViewInfo viewInfo = getViewInfo(element);
        if (viewInfo != null) {
            textArea.select(viewInfo.selectionStart, viewInfo.selectionEnd);
            scrollPane.getViewport().setViewPosition(viewInfo.viewPosition);
        }
        else {
            textArea.select(0, 0);
            scrollPane.getViewport().setViewPosition(new Point(0, 0));
        }

        panel.setOpaque(true);

		return panel;
	}

    /**
     * Reads from the ElementValueCache, keyed by this editor and the element, when one is set,
     * otherwise from the weak map; null means no state was saved yet.
     */
    public ViewInfo getViewInfo(Object element_) {
        if (elementValueCache != null) {
            return (ViewInfo)elementValueCache.getValue(this, element_);
        }
        else {
            return map.get(element_);
        }
    }

    public void setViewInfo(Object element_, ViewInfo viewInfo_) {
        if (elementValueCache != null) {
            elementValueCache.putValue(this, element_, viewInfo_);
        }
        else {
            map.put(element_, viewInfo_);
        }
    }

	public Object getCellEditorValue() {
        return textArea.getText();
	}

    @Override
    public void setForeground(Color _foreground) {
        panel.setForeground(_foreground);
        if (scrollPane == null) {
            return;
        }
        scrollPane.setForeground(_foreground);
    }

    @Override
    public void setBackground(Color _background) {
        panel.setBackground(_background);
        if (scrollPane == null) {
            return;
        }
        scrollPane.setBackground(_background);
    }

    @Override
    public void setBorder(Border _border) {
        panel.setBorder(_border);
    }


    @Override
    public void setFont(Font _font) {
        if (scrollPane == null) {
            return;
        }
        scrollPane.setFont(_font);
    }

    @Override
    public boolean stopCellEditing() {
        // The view position is copied into a new Point so the stored ViewInfo holds its own
        // object.
        ViewInfo viewInfo = new ViewInfo(textArea.getSelectionStart(), textArea.getSelectionEnd(),
                new Point(scrollPane.getViewport().getViewPosition()));
        setViewInfo(element, viewInfo);
        // State is saved before the superclass notifies listeners, so any repaint that follows
        // already sees this ViewInfo.
        return super.stopCellEditing();
    }

    /**
     * Immutable snapshot of a text area's selection range and the viewport's top-left scroll
     * offset.
     */
    public static class ViewInfo {

        public final int selectionStart;

        public final int selectionEnd;

        public final Point viewPosition;

        public ViewInfo(int selectionStart_, int selectionEnd_, Point viewPosition_) {
            super();
            selectionStart = selectionStart_;
            selectionEnd = selectionEnd_;
            viewPosition = viewPosition_;
        }
    }

}
