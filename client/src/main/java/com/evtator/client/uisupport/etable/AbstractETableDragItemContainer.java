package com.evtator.client.uisupport.etable;

import com.evtator.client.uisupport.dnd.DragItemContainer2;
import com.evtator.client.uisupport.dnd.DragSourceInfo;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;

/**
 * {@link DragItemContainer2} implementation that returns the table's selected element(s) as drag items.
 *
 * @see DragItemContainer2
 */
public abstract class AbstractETableDragItemContainer implements DragItemContainer2 {
	
	/** The table component. */
	private ETable table;

	/**
	 * Constructor.
	 *
	 * @param table table component
	 */
	public AbstractETableDragItemContainer(ETable table) {
		this.table = table;
	}
	
	/**
	 * Returns the table component.
	 */
	public final ETable getTable() {
		return table;
	}
	
    // #########################################################################
    // ##  DragItemContainer2 implementation
    // #########################################################################

	@Override
	public Object[] getDragItems(Point dragOrigin) {
		// Drags always carry the whole selection, whatever row the drag started on.
		return table.getSelectedElements();
	}

	@Override
	public DragSourceInfo getCustomDragSourceInfo(Point dragOrigin) {
		// Returning null leaves the drag source info at its default.
		return null;
	}

	@Override
	public void dragCanceled() {
	}

	@Override
	public boolean useVisibleRectangleForDragImage() {
		return true;
	}

	@Override
	public JComponent getComponent() {
		return table;
	}

	@Override
	public abstract Transferable createTransferable(Object[] items);

	@Override
	public Point getActualDropLocation(Transferable transferable, Rectangle rImage, Point location) {
		// Returning null means no drop location of its own is proposed.
		return null;
	}

	@Override
	public boolean useActualDropLocationInDestination() {
		return false;
	}

	/**
	 * Returns the element at the specified coordinates.
	 */
	@Override
	public Object getItemAt(final int x, final int y) {
		return table.getItemAt(x, y);
	}

	/**
	 * Returns the bounds of the row of the element spanning the table's width, or {@code null} if the element is not contained.
	 */
	@Override
	public Rectangle getItemBounds(final Object element) {
		ETableModel tableModel = table.getETableModel();
		// A model index is passed to getCellRect as a view row, so this matches the displayed row
		// only while rows are neither sorted nor filtered.
		final int modelRow = tableModel.indexOf(element);
		if (modelRow < 0) {
			return null;
		}

		Rectangle rRow = table.getCellRect(modelRow, 0, false);
		// Widen the cell of column 0 to the whole row so the bounds cover every column; the width
		// follows the table's current size.
		rRow.x = 0;
		rRow.width = table.getWidth();
		return rRow;
	}
	
	@Override
	public void handleDrag(int x, int y) {
	}

	@Override
	public boolean handleDrop(Transferable transferable, int x, int y, int action, int modifiers) {
		return false;
	}

}
