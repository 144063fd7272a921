package com.evtator.client.uisupport.etable;

import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.client.uisupport.util.MultiStateCheckBox;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.DialogDefConstants;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a boolean from the given ColumnDataProvider as a check box cell.
 *
 * @see ETable
 */
public class CheckboxCellRenderer extends JPanel implements TableCellRenderer, StyledCell {

	/** The factory that created this renderer. */
	private DefaultRendererFactory rendererFactory;
	/** The column data provider to retrieve values with. */
	private ColumnDataProvider dataProvider;
	/** The column definition to render. */
	private ColumnDef column;
	/** A checkbox to use in all cells. */
	private MultiStateCheckBox checkbox;

	/**
	 * Initializes a new cell renderer for checkboxes.
	 * @param renderFactory the factory that will create the renderer.
	 * @param dataProvider the data provider to provide the displayed content.
	 * @param column the column configuration.
	 * @param hGap the horizontal gap between cell and checkbox.
	 */
	public CheckboxCellRenderer(DefaultRendererFactory renderFactory, ColumnDataProvider dataProvider, ColumnDef column, int hGap) {
		this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		this.rendererFactory = renderFactory;
		this.dataProvider = dataProvider;
		this.column = column;
		checkbox = initRendererComponent(this, column, hGap, true);
	}

	/**
	 * Initalizes a checkbox as the row renderer.
	 * @return the checkbox to use for the cell rendering and the caller can setup listeners to modify the state.
	 */
	public static MultiStateCheckBox initRendererComponent(JComponent box, ColumnDef column, int hGap, boolean opaque) {
		MultiStateCheckBox checkbox = new MultiStateCheckBox();
		// Capping the maximum size at the preferred size stops BoxLayout from stretching the
		// checkbox over the whole cell.
		checkbox.setMaximumSize(new Dimension(checkbox.getPreferredSize()));
		DialogDefConstants.VAlign valign = column.valign.getValue(DialogDefConstants.VAlign.CENTER);
		// Every branch calls allignCheckBoxInRow, so the box receives its children exactly once;
		// only the vertical alignment differs.
		switch (valign) {
		case TOP:
			checkbox.setAlignmentY(JComponent.TOP_ALIGNMENT);
			allignCheckBoxInRow(box, checkbox, column);
			break;
		case BOTTOM:
			checkbox.setAlignmentY(JComponent.BOTTOM_ALIGNMENT);
			allignCheckBoxInRow(box, checkbox, column);
			break;
		default:
			checkbox.setAlignmentY(JComponent.CENTER_ALIGNMENT);
			allignCheckBoxInRow(box, checkbox, column);
			break;
		}
		checkbox.setOpaque(opaque);
		box.setOpaque(opaque);
		// The border leaves 2 pixels on top and hGap on both sides, for example hGap 2 gives a
		// 2,2,0,2 inset.
		box.setBorder(BorderFactory.createEmptyBorder(2, hGap, 0, hGap));
		return checkbox;
	}

	private static void allignCheckBoxInRow(JComponent box, JCheckBox checkbox, ColumnDef column) {
		DialogDefConstants.HAlign halign = column.align.getValue(DialogDefConstants.HAlign.LEFT);
		switch (halign) {
		case LEFT: {
			box.add(checkbox);
			box.add(Box.createHorizontalGlue());
			break;
		}
		case RIGHT: {
			box.add(Box.createHorizontalGlue());
			box.add(checkbox);
			break;
		}
		case CENTER: {
			box.add(Box.createHorizontalGlue());
			box.add(checkbox);
			box.add(Box.createHorizontalGlue());
			break;
		}
		default:
			// Reached for any HAlign other than LEFT, RIGHT or CENTER.
			throw new IllegalStateException("Unreachable");
		}
	}

    @Override
	public Component getTableCellRendererComponent(JTable table, Object element, boolean isSelected, boolean hasFocus,
			int row, int column) {
		if (isSelected) {
			checkbox.setForeground(table.getSelectionForeground());
			setBackground(table.getSelectionBackground());
		} else {
			checkbox.setForeground(table.getForeground());
			// Fully transparent black lets the table's own background show through unselected
			// rows.
			setBackground(new Color(0, 0, 0, 0));
		}
		Object value = null;
		if (dataProvider != null && element != null) {
			value = dataProvider.getValue(element, this.column);
		}
		// Only Boolean and TriState values show a checkbox; anything else, null included, leaves
		// the cell empty.
		if (value instanceof Boolean) {
			checkbox.setState(((Boolean) value).booleanValue() ? MultiStateCheckBox.TriState.SELECTED
					: MultiStateCheckBox.TriState.NOT_SELECTED);
			checkbox.setVisible(true);
		} else if (value instanceof MultiStateCheckBox.TriState) {
			checkbox.setState((MultiStateCheckBox.TriState) value);
			checkbox.setVisible(true);
		} else {
			checkbox.setSelected(false);
			checkbox.setVisible(false);
		}

		CellStyler cellStyler = rendererFactory.getCellStyler();
        if (cellStyler != null) {
            cellStyler.style(this, element, this.column, value, isSelected, row);
        }
        
		return this;
	}

    @Override
	public void setForeground(Color fg) {
		super.setForeground(fg);
		// Checked because JPanel's constructor may call these setters before the checkbox field is
		// assigned.
		if (checkbox == null) return;
		checkbox.setForeground(fg);
	}

    @Override
	public void setBackground(Color bg) {
		super.setBackground(bg);
		if (checkbox == null) return;
		checkbox.setBackground(bg);
	}

    @Override
	public void setFont(Font font) {
		if (checkbox == null) return;
		checkbox.setFont(font);
	}
}
