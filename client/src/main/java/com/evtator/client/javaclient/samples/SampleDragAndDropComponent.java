package com.evtator.client.javaclient.samples;

import com.evtator.client.javaclient.assettable.AssetTransferable;
import com.evtator.client.javaclient.util.JavaClientFlavorUtil;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.util.DesktopRenderingHints;
import com.evtator.client.uisupport.dnd.DnDContext;
import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.client.uisupport.dnd.DragItemContainer2;
import com.evtator.client.uisupport.dnd.DragSourceInfo;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.util.RestoreManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Shows how to drop assets into a component and how to drag assets from a component.
 */
public class SampleDragAndDropComponent extends AbstractDockableComponent
{
	/**
	 * Kept as a field so a successful drop can replace this prompt with the hint that entries can
	 * now be dragged out.
	 */
	private final JLabel messageLabel = new JLabel("Drop some assets into this list...");


	/**
	 * Creates a component showing a label and a list where assets can be dropped into.
	 * The user can drag assets from the list to another component.
	 */
	public SampleDragAndDropComponent()
	{
		super(new JPanel(new BorderLayout()));
	}


	@Override
	public void init(ComponentContext context) throws Exception
	{
		super.init(context);

		// The panel passed to the super constructor is returned here, so the cast to JPanel always
		// holds.
		JPanel panel = (JPanel) getComponent();

		DefaultListModel listModel = new DefaultListModel();
		AssetList assetJList = new AssetList(listModel);
		assetJList.setCellRenderer(new AssetListCellRenderer());

		panel.add(messageLabel, BorderLayout.NORTH);
		panel.add(new JScrollPane(assetJList), BorderLayout.CENTER);
	}


	/**
	 * Wraps an AssetRef so the list shows the asset name through toString; the renderer and drag
	 * code rely on every model element being a ListEntry.
	 */
	private final static class ListEntry
	{
		private final AssetRef assetRef;    // get asset name from there


		ListEntry(AssetRef assetRef)
		{
			this.assetRef = assetRef;
		}


		public String toString()
		{
			return this.assetRef.getName();
		}
	}


	private final class AssetListCellRenderer extends DefaultListCellRenderer
	{
		private final ApplicationSession appSession = ApplicationSession.getSession();


		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			ListEntry entry = (ListEntry) value;
			setIcon(this.appSession.getAssetIcon(entry.assetRef.getAsset()));
			return this;
		}
	}


	/**
	 * Both drop target and drag source: the drag side returns AssetRefs taken from the ListEntry
	 * elements, and the drop side adds dropped AssetRefs.
	 */
	private final class AssetList extends JList implements DragItemContainer2
	{
		private Rectangle cueRectangle; // rectangle to be drawn in drag, to show whether drop allowed
		private final RestoreManager restoreManager = new RestoreManager(this);


		AssetList(DefaultListModel model)
		{
			super(model);

			// make it being able to serve as a drag source
			DnDUtil.createDragGestureRecognizer(this);
		}


		public JComponent getComponent()
		{
			return this;
		}


		public Point getActualDropLocation(Transferable t, Rectangle dragBounds, Point dragLoc)
		{
			return null;
		}


		public void handleDrag(int x, int y)
		{
			// A drag that started in this list draws no cue, so dragging entries within it shows
			// no drop feedback.
			if (DnDContext.getDragOrigin() == this)
			{
				return; // don't draw anything for internal D&D
			}

			// Both coordinates negative marks the drag leaving the list; a single negative
			// coordinate still counts as inside.
			if (x < 0 && y < 0) // x and y are negative when drag exits
			{
				this.cueRectangle = null;   // hide cue rectangle
			}
			else
			{
				this.cueRectangle = getBounds();    // drag copy: show whole list
			}
			// Called with null too, so the area of the previous cue is repainted when the drag
			// leaves.
			this.restoreManager.restore(this.cueRectangle);
		}


		public boolean handleDrop(Transferable transferable, int x, int y, int action, int modifiers)
		{
			AssetRef[] droppedAssetRefs = JavaClientFlavorUtil.getTransferAssets(transferable);
			// A transferable without assets, or with an empty array, is refused before the model
			// is touched.
			if (droppedAssetRefs == null || droppedAssetRefs.length == 0)
			{
				return false;   // reject drop
			}

			boolean haveAddedSomeAsset = false; // success flag

			DefaultListModel model = (DefaultListModel) getModel();
			for (AssetRef assetRef : droppedAssetRefs)
			{
				// Duplicates are detected by reference identity, so two distinct AssetRef objects
				// for the same asset both get added.
				if (indexOfAsset(assetRef) == -1)   // Is the list already containing this asset?
				{   // No, add at the end.
					// Register the asset to be notified of its changes and deletion.
					assetRef = assetRef.register(SampleDragAndDropComponent.this.getController().getWindow(), false);
					model.addElement(new ListEntry(assetRef));  // add to end of list
					// The drop reports success only if at least one new asset was added; a drop of
					// assets already listed returns false.
					haveAddedSomeAsset = true;
				}
			}

			// After a successful drop, show a message to the user that he could drag the list
			// entries to another component.
			if (haveAddedSomeAsset)
			{
				SampleDragAndDropComponent.this.messageLabel.setText("Drag some assets from this list to another component...");
			}
			return haveAddedSomeAsset;
		}


		// --- drag implementation -------------------------------------------------------------------

		public Object getItemAt(int x, int y)
		{
			int rowIndex = locationToIndex(new Point(x, y));
			// locationToIndex returns the nearest row even for points below the last row, so the
			// bounds check below is needed to hit only a real cell.
			if (rowIndex < 0)
			{
				return null;
			}

			Rectangle rowBounds = getCellBounds(rowIndex, rowIndex);
			if (!rowBounds.contains(x, y))
			{
				return null;    // x/y is outside rectangle of row at rowIndex
			}
			return ((ListEntry) getModel().getElementAt(rowIndex)).assetRef;
		}


		private int indexOfAsset(AssetRef assetRef)
		{
			int size = getModel().getSize();
			for (int i = 0; i < size; i++)
			{
				// Compares by identity against the registered references stored at drop time.
				if (((ListEntry) getModel().getElementAt(i)).assetRef == assetRef)
				{
					return i;
				}
			}
			return -1;
		}


		public Rectangle getItemBounds(Object item)
		{
			if (!(item instanceof AssetRef))
			{
				return null;
			}

			int rowIndex = indexOfAsset((AssetRef) item);
			if (rowIndex == -1)
			{
				return null;
			}
			return getCellBounds(rowIndex, rowIndex);
		}


		public boolean useActualDropLocationInDestination()
		{
			return false;
		}


		public boolean useVisibleRectangleForDragImage()
		{
			return true;
		}


		public DragSourceInfo getCustomDragSourceInfo(Point dragOrigin)
		{
			return null;
		}


		public void dragCanceled()
		{
		}


		public Object[] getDragItems(Point dragOrigin)
		{
			Object[] selectedElements = getSelectedValues();
			// An empty selection is returned as is, so nothing is dragged.
			if (selectedElements.length == 0)
			{
				return selectedElements;
			}
			else
			{
				Object[] result = new Object[selectedElements.length];
				for (int i = 0; i < selectedElements.length; i++)
				{
					// Drag items are AssetRefs, not ListEntry, matching what getItemBounds and
					// createTransferable expect.
					result[i] = ((ListEntry) selectedElements[i]).assetRef;
				}
				return result;
			}
		}


		public Transferable createTransferable(Object[] dragItems)
		{
			AssetRef[] assets = new AssetRef[dragItems.length];
			// Every element of dragItems has to be an AssetRef, or arraycopy throws
			// ArrayStoreException.
			System.arraycopy(dragItems, 0, assets, 0, dragItems.length);
			return new AssetTransferable(SampleDragAndDropComponent.this, assets);
		}


		// --- painting implementation ---------------------------------------------------------------

		/**
		 * Paints the list and during an active drag operation also the cue rectangle which shows whether
		 * a certain drop location is allowed.
		 */
		public void paint(Graphics g)
		{
			// enable antialiasing
			DesktopRenderingHints.setHints(g);
			super.paint(g);

			if (this.cueRectangle != null)
			{
				g.setColor(Colors.getForeground());
				// Give the rectangle double width.
				g.drawRect(this.cueRectangle.x, this.cueRectangle.y, this.cueRectangle.width - 1, this.cueRectangle.height - 1);
				// The inner frame is inset by 1 on each side, so width-3 keeps it inside the outer
				// one; for a 100-pixel wide cue it spans 97 from x+1.
				g.drawRect(this.cueRectangle.x + 1, this.cueRectangle.y + 1, this.cueRectangle.width - 3, this.cueRectangle.height - 3);
			}
		}
	}
}
