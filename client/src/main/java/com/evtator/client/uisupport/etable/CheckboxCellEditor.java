/*
 * Edits one checkbox cell: each call to getTableCellEditorComponent builds a fresh panel and
 * checkbox through CheckboxCellRenderer.initRendererComponent, reads the cell value from the data
 * provider, and keeps it in currentValue. Any item change on the checkbox toggles currentValue and
 * stops editing at once, so getCellEditorValue hands the toggled value back to the table. The
 * factory's CellStyler, if set, styles the cell by calling back into the setters below.
 */
package com.evtator.client.uisupport.etable;

import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.client.uisupport.util.MultiStateCheckBox;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.util.dialogdef.ColumnDef;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractCellEditor;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.TableCellEditor;

/**
 * Simple boolean Cell Editor using TriStateCheckBoxes.
 *
 */
public class CheckboxCellEditor extends AbstractCellEditor implements TableCellEditor, StyledCell {

	/** A checkbox to use in all cells. */
	private MultiStateCheckBox checkbox = new MultiStateCheckBox();
	/**
	 * Replaced with a new panel on every edit; the style setters act on whichever panel is
	 * current.
	 */
	private JPanel panel = new JPanel();
	private ColumnDataProvider dataProvider;
	private ColumnDef tableColumn;
	private int hGap;
	private DefaultEditorFactory editorFactory;
	private String checkedValue;
	private String uncheckedValue;
	private Object currentValue;

	/**
	 * Constructor.
	 * @param editorFactory the TableCellEditorFactory to apply any cell styles to this editor.
	 * @param dataProvider the data provider to provide the displayed content.
	 * @param column the column configuration.
	 * @param hGap the padding on both sides of the checkbox.
	 */
	public CheckboxCellEditor(DefaultEditorFactory editorFactory, ColumnDataProvider dataProvider, ColumnDef column, int hGap) {
		this.dataProvider = dataProvider;
		this.tableColumn = column;
		this.editorFactory = editorFactory;
		this.hGap = hGap;
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		checkedValue = column.checkedValue.getValue(checkedValue);
		uncheckedValue = column.uncheckedValue.getValue(uncheckedValue);
		// If only one of the two strings is configured, the other gets a default, so toggling
		// always moves between two strings; for example, a checked value of "Y" alone gives an
		// unchecked value of "0".
		if (checkedValue != null || uncheckedValue != null) {
			if (checkedValue == null) {
				checkedValue = "1";
			}
			if (uncheckedValue == null) {
				uncheckedValue = "0";
			}
		}
	}

    @Override
	public Component getTableCellEditorComponent(JTable table, Object element, boolean isSelected, int row, int col) {

		// A new checkbox per edit means the listener added below is the only one on it, so one
		// click toggles exactly once.
		panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
    	checkbox = CheckboxCellRenderer.initRendererComponent(panel, tableColumn, hGap, true);
		Object value = null;
		if (dataProvider != null && element != null) {
			value = dataProvider.getValue(element, tableColumn);
		}
		// Returned unchanged if editing stops without a click.
		currentValue = value;
		
		// Toggle the value and stop editing on each click of the checkbox.
		checkbox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent event) {
				currentValue = toggleValue(currentValue);
				CheckboxCellEditor.this.fireEditingStopped();
			}
		});

		checkbox.setForeground(table.getSelectionForeground());
        // Calls this class's setBackground, which colors both the panel and the checkbox.
        setBackground(table.getSelectionBackground());
		
        CellStyler cellStyler = editorFactory.getCellStyler();
        if (cellStyler != null) {
            // Passes isSelected as true because the editor is always drawn with the selection
            // colors.
            cellStyler.style(this, element, tableColumn, value, true, row);
        }
        
		return panel;
	}

	/**
	 * Handles three kinds of value: PARTLY_SELECTED becomes SELECTED; "Y" with unchecked "0"
	 * becomes "0", and any other value becomes "Y"; with no strings configured, null reads as
	 * false and so becomes true.
	 */
	private Object toggleValue(Object oldValue) {
		if (oldValue instanceof MultiStateCheckBox.TriState) {
			switch ((MultiStateCheckBox.TriState) oldValue) {
				case NOT_SELECTED:
				case PARTLY_SELECTED:
					return MultiStateCheckBox.TriState.SELECTED;
				default:
					return MultiStateCheckBox.TriState.NOT_SELECTED;
			}
		} else {
			if (checkedValue != null) {
				if (isEqual(checkedValue, oldValue)) {
					return uncheckedValue;
				} else {
					return checkedValue;
				}
			} else {
				boolean newValue = TypeConversion.toBoolean(oldValue, false);
				return !newValue;
			}
		}
	}

	/**
	 * Returns if the string representation of {@code v2} is equal to {@code v1} or both values are null.
	 */
	private static boolean isEqual(String v1, Object v2) {
		// Two nulls count as equal, and a single null never matches.
		if (v2 == null || v1 == null) {
			return v1 == v2;
		}
		
		return v1.equals(v2.toString());
	}

    @Override
	public Object getCellEditorValue() {
		return currentValue;
	}

    @Override
	public void setForeground(Color fg) {
    	panel.setForeground(fg);
		// Guards against calls that arrive before the checkbox exists.
		if (checkbox == null) return;
		checkbox.setForeground(fg);
	}

    @Override
	public void setBackground(Color bg) {
    	panel.setBackground(bg);
		if (checkbox == null) return;
		checkbox.setBackground(bg);
	}
    
    @Override
	public void setBorder(Border border) {
		panel.setBorder(border);
	}
    
    @Override
	public void setFont(Font font) {
		if (checkbox == null) return;
		checkbox.setFont(font);
	}
}
