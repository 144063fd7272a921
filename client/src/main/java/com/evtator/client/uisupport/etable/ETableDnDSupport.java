package com.evtator.client.uisupport.etable;

import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.dnd.CueMarker;
import com.evtator.client.uisupport.dnd.DnDContext;
import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.client.uisupport.dnd.DragItemContainer2;
import com.evtator.client.uisupport.dnd.DragSourceInfo;
import com.evtator.client.uisupport.dnd.DropContainer;
import com.evtator.client.uisupport.dnd.InsertCueMarker;
import com.evtator.client.uisupport.dnd.ItemBoundsCueMarker;
import com.evtator.client.uisupport.etable.ETableDnDDef.DragMode;
import com.evtator.client.uisupport.etable.ETableDnDDef.DropMode;
import com.evtator.client.uisupport.misc.GenericTransferable;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

public class ETableDnDSupport implements DragItemContainer2
{
	protected AppWindow window;

	protected ETable table;

	protected JViewport viewport; // viewport the table is shown in

	protected ETableDnDDef dndDef;

	private boolean handleDropAtParentEnabled = true;

	/** drop mode cached while the drag stays inside the table */
	private DropMode cachedDropMode;

	/** transferable the cached drop mode was computed for */
	private Transferable cachedTransferable;

	public ETableDnDSupport(AppWindow window, ETable table, JViewport viewport,
		ETableDnDDef dndDef)
	{
		this.window = window;
		this.table = table;
		this.viewport = viewport;
		this.dndDef = dndDef;
	}

	public ETableDnDSupport(ETable table, JViewport viewport,
		ETableDnDDef dndDef)
	{
		this(null, table, viewport, dndDef);
	}

	public ETableDnDSupport(ETable table, JViewport viewport)
	{
		this(null, table, viewport, null);
	}

	public void setDndDef(ETableDnDDef dndDef)
	{
		this.dndDef = dndDef;
	}

	public final ETable getTable()
	{
		return table;
	}

	/**
	 * Default behavior is enabled. Set disabled if DnDUtil#handleDropAtParent
	 * should not be called when the table rejects a drop.
	 */
	public void setHandleDropAtParentEnabled(boolean b)
	{
		handleDropAtParentEnabled = b;
	}

	public void install()
	{
		table.setDragItemContainer(this);
		if (viewport != null)
		{
			DnDUtil.setDropContainer(viewport, new DropContainer()
			{
				public JComponent getComponent()
				{
					return viewport;
				}

				public void handleDrag(int x, int y)
				{
					Point p = SwingUtilities.convertPoint(
						viewport, x, y, table);
					x = p.x;
					y = p.y;

					ETableDnDSupport.this.handleDrag(x, y);

				}

				public boolean handleDrop(Transferable transferable, int x, int y, int action, int modifiers)
				{
					Point p = SwingUtilities.convertPoint(
						viewport, x, y, table);
					x = p.x;
					y = p.y;

					return ETableDnDSupport.this.handleDrop(
						transferable, x, y, action, modifiers);
				}

				public Point getActualDropLocation(Transferable transferable, Rectangle dragBounds, Point dragLoc)
				{
					// No adjusted drop location is offered for the viewport either.
					return null;
				}
			});
		}

	}

	public void dragCanceled()
	{
		// nothing to do here, default implementation 
	}

	public Transferable createTransferable(Object[] dragItems)
	{
		// immediately convert to list
		List<?> itemList = Arrays.asList(dragItems);
		GenericTransferable transferable = new GenericTransferable();
		ETableTransferData transferData = new ETableTransferData(table,
			itemList);
		transferable.addTransferData(ETable.ETABLE_FLAVOR, transferData);
		return transferable;
	}

	public DragSourceInfo getCustomDragSourceInfo(Point dragOrigin)
	{
		return null;
	}

	public Object[] getDragItems(Point dragOrigin)
	{
		if (!table.getDragEnabled())
		{
			return null;
		}
		Object[] selectedElements = table.getSelectedElements();
		// dndDef must be set here; the two-argument constructor leaves it null until setDndDef is
		// called.
		DragMode dragMode = dndDef.getDragMode(selectedElements);
		if (dragMode == DragMode.NONE)
		{
			// dragging the table itself is disabled
			return null;
		}

		// check only one row if set NONE/SINGLE
		if (selectedElements.length > 1 && dragMode != DragMode.MULTI)
		{
			// multiple selection ignored for DnD in this case!
			return null;
		}

		return selectedElements;
	}

	public Object getItemAt(int x, int y)
	{
		return table.getItemAt(x, y);
	}

	public Rectangle getItemBounds(Object item)
	{
		// Lookup is by identity, so an equal but different object gives no bounds.
		int row = table.getETableModel().indexOf(item);
		if (row < 0)
		{
			return null;
		}
		Rectangle rect = table.getCellRect(row, 0, false);
		// Widened to the full table width so the marker covers the whole row, not only column 0.
		rect.x = 0;
		rect.width = table.getWidth();
		return rect;
	}

	public AppWindow getWindow()
	{
		return window;
	}

	public boolean useActualDropLocationInDestination()
	{
		return false;
	}

	public boolean useVisibleRectangleForDragImage()
	{
		return true;
	}

	public Point getActualDropLocation(Transferable transferable, Rectangle dragBounds, Point dragLoc)
	{
		// do not use here yet
		return null;
	}

	public JComponent getComponent()
	{
		return table;
	}

	public void handleDrag(int x, int y)
	{
		// Asks dndDef once per drag inside the table; a point with negative coordinates resets the
		// cache for the next entry.
		DropMode dropMode = getCachedDropMode(x, y);
		if (dropMode == null || DropMode.None.equals(dropMode) ||
			!table.getDropEnabled())
		{
			// reject drop here and handle at parent
			table.setCueMarker(null);
			// no support for certain flavors or here: try to check further above 
			DnDUtil.handleDragAtParent(this, x, y);
			return;
		}

		// TABLE drop
		if (DropMode.ON_TABLE.equals(dropMode))
		{
			Rectangle visibleRect = table.getVisibleRect();
			CueMarker cueMarker = new ItemBoundsCueMarker(visibleRect);
			table.setCueMarker(cueMarker);
			return;
		}

		// TABLE ELEMENT drop
		DropLocation dropLocation = getDropLocation(x, y, dropMode);
		if (dropLocation == null)
		{
			// no valid drop location
			table.setCueMarker(null);
			return;
		}

		Rectangle visibleRect = table.getVisibleRect();
		CueMarker cueMarker = null;

		// set cue marker
		if (dropLocation.isInsert)
		{
			int cueY;
			if (dropLocation.row < table.getRowCount())
			{
				Rectangle rowBounds = table.getRowBounds(dropLocation.row);
				// The line sits one pixel above the target row, clamped so row 0 draws at y 0
				// rather than -1.
				cueY = Math.max(0, rowBounds.y - 1);
			}
			else
			{
				// Inserting after the last row draws the line just inside the bottom edge of the
				// table.
				cueY = table.getHeight() - 2;
			}
			// draw cue between rows
			cueMarker = InsertCueMarker.createVerticalInsertCueMarker(
				visibleRect.x, cueY, visibleRect.width);
		}
		else
		{
			Rectangle rowBounds = table.getRowBounds(dropLocation.row);
			// draw border in row
			cueMarker = new ItemBoundsCueMarker(rowBounds);
		}
		table.setCueMarker(cueMarker);
	}

	public boolean handleDrop(Transferable transferable, int x, int y, int action, int modifiers)
	{
		// Asked afresh rather than from the cache, so the drop follows the current transferable
		// even when the cache is stale.
		DropMode dropMode = dndDef.getDropMode(transferable);
		if (dropMode == null || DropMode.None.equals(dropMode) ||
			!table.getDropEnabled())
		{
			// reject drop
			if (!handleDropAtParentEnabled)
			{
				// no other should handle ==> return false
				return false;
			}

			// Without a parent handler the drop is passed up, like the drag in handleDrag.
			return DnDUtil.handleDropAtParent(this, transferable, x, y, action, modifiers);
		}

		// accept here

		// TABLE DROP

		if (DropMode.ON_TABLE.equals(dropMode))
		{
			return dndDef.handleDropOnTable(transferable, action, modifiers);
		}

		// ELEMENT drop

		DropLocation dropLocation = getDropLocation(x, y, dropMode);
		if (dropLocation == null)
		{
			return false;
		}

		if (dropLocation.isInsert)
		{
			return dndDef.handleInsert(transferable, dropLocation.row, action, modifiers);
		}

		return dndDef.handleDropOnElement(transferable, dropLocation.row, action, modifiers);
	}

	private DropLocation getDropLocation(int x, int y, DropMode dropMode)
	{
		// Negative coordinates mean the pointer left the table through the top or left.
		if (x < 0 || y < 0)
		{
			// outside of table
			return null;
		}

		// drop not accepted if None
		if (dropMode == null || DropMode.None.equals(dropMode))
		{
			return null;
		}

		int row = table.rowAtPoint(new Point(x, y));
		float locationInRow = 0;
		Rectangle rowBounds = new Rectangle();
		if (row >= 0)
		{
			rowBounds = table.getRowBounds(row);
			// Fraction of the row height from the row's top, e.g. y 30 in a row starting at 20
			// with height 16 gives 0.625.
			locationInRow = (float) (y - rowBounds.y) /
				(float) table.getRowHeight();
		}

		if (row < 0)
		{
			// location not on a row

			if ((DropMode.INSERT.equals(dropMode) || DropMode.ON_ELEMENT_OR_INSERT.equals(dropMode)) &&
				(table.getRowCount() == 0 || y >= table.getHeight()))
			{
				// insertion with empty table possible, insert at last row + 1
				return new DropLocation(table.getRowCount(), true);
			}

			// no valid drop allowed here
			return null;
		}

		// element drop
		if (DropMode.ON_ELEMENT.equals(dropMode))
		{
			return new DropLocation(row, false);
		}

		if (DropMode.INSERT.equals(dropMode))
		{
			// insert
			if (locationInRow >= 0.5f)
			{
				return new DropLocation(row + 1, true);
			}
			else
			{
				return new DropLocation(row, true);
			}
		}

		if (DropMode.ON_ELEMENT_OR_INSERT.equals(dropMode))
		{

			// Quarters as in the DropMode doc: below 0.25 before, 0.25 up to 0.75 onto the row,
			// from 0.75 after.
			if (locationInRow < 0.25f)
			{
				// upper part => drop before
				return new DropLocation(row, true);
			}
			else if (locationInRow >= 0.25f && locationInRow < 0.75f)
			{
				// center part >= 25% < 75% => drop on element
				return new DropLocation(row, false);
			}
			else if (locationInRow >= 0.75f)
			{
				// lower part => drop after
				return new DropLocation(row + 1, true);
			}
		}

		// no other drop accepted or reachable
		return null;
	}

	private static class DropLocation
	{
		public final int row;

		public final boolean isInsert;

		public DropLocation(int row, boolean isInsert)
		{
			this.row = row;
			this.isInsert = isInsert;

		}
	}

	/**
	 * Transfer data stored under ETable.ETABLE_FLAVOR: the source table and the dragged elements.
	 */
	public static class ETableTransferData
	{
		public final ETable table;

		public final List<?> transferredElements;

		public ETableTransferData(ETable table, List<?> transferredElements)
		{
			this.table = table;
			this.transferredElements = transferredElements;
		}
	}

	/**
	 * Get transfer data. This method may return <code>null</code> if the data flavor is not supported or
	 * data cannot be retrieved.
	 */
	public static ETableTransferData getETableTransferData(Transferable transferable)
	{
		if (transferable.isDataFlavorSupported(ETable.ETABLE_FLAVOR))
		{
			Object data;
			try
			{
				data = transferable.getTransferData(ETable.ETABLE_FLAVOR);
			}
			catch (UnsupportedFlavorException e)
			{
				return null;
			}
			catch (IOException e)
			{
				return null;
			}
			if (data instanceof ETableTransferData)
			{
				return (ETableTransferData) data;
			}
		}
		// not supported
		return null;
	}

	private DropMode getCachedDropMode(int x, int y)
	{
		// Returns null while outside, which handleDrag treats as a rejected drop.
		if (x < 0 || y < 0)
		{
			// Leaving the table drops the cache so a new drag asks dndDef again.
			cachedDropMode = null;
		}
		else
		{
			Transferable transferable = DnDContext.getTransferable();
			if (cachedDropMode == null || transferable != cachedTransferable)
			{
				cachedTransferable = transferable;
				cachedDropMode = dndDef.getDropMode(transferable);
			}
		}
		return cachedDropMode;
	}

}
