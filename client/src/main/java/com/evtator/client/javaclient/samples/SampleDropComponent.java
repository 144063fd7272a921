package com.evtator.client.javaclient.samples;

import com.evtator.client.javaclient.util.JavaClientFlavorUtil;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.util.DesktopRenderingHints;
import com.evtator.client.uisupport.dnd.DropContainer;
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
 * Shows how to drop assets into a component.
 */
public class SampleDropComponent extends AbstractDockableComponent
{
	/**
	 * Creates a component showing a label and a list where assets can be dropped into.
	 */
	public SampleDropComponent()
	{
		super(new JPanel(new BorderLayout()));
	}


	@Override
	public void init(ComponentContext context) throws Exception
	{
		super.init(context);

		JPanel panel = (JPanel) getComponent();

		DefaultListModel listModel = new DefaultListModel();
		AssetList assetJList = new AssetList(listModel);
		assetJList.setCellRenderer(new AssetListCellRenderer());

		panel.add(new JLabel("Drop some assets into this list:"), BorderLayout.NORTH);
		panel.add(new JScrollPane(assetJList), BorderLayout.CENTER);
	}


	private static final class ListEntry
	{
		private final AssetRef assetRef;    // we can get the asset name from there!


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
	 * Drop-only version: no drag gesture recognizer is created, so entries cannot be dragged out.
	 */
	private final class AssetList extends JList implements DropContainer
	{
		private Rectangle cueRectangle; // rectangle to be drawn in drag, to show whether drop allowed
		private final RestoreManager restoreManager = new RestoreManager(this);


		AssetList(DefaultListModel model)
		{
			super(model);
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
			// Both coordinates negative marks the drag leaving the list, which clears the cue.
			if (x < 0 && y < 0) // x and y are negative when drag exits
			{
				this.cueRectangle = null;   // hide cue rectangle
			}
			else
			{
				this.cueRectangle = getBounds();    // drag copy: show whole list
			}
			// A null rectangle makes the old cue area repaint, so it disappears.
			this.restoreManager.restore(this.cueRectangle);
		}


		public boolean handleDrop(Transferable transferable, int x, int y, int action, int modifiers)
		{
			AssetRef[] droppedAssetRefs = JavaClientFlavorUtil.getTransferAssets(transferable);
			// Drops with no assets are refused.
			if (droppedAssetRefs == null || droppedAssetRefs.length == 0)
			{
				return false;   // reject drop
			}

			boolean haveAddedSomeAsset = false; // success flag

			DefaultListModel model = (DefaultListModel) getModel();
			for (AssetRef assetRef : droppedAssetRefs)
			{
				// Duplicate check is by reference identity, not by asset equality.
				if (indexOfAsset(assetRef) == -1)   // Is the list already containing this asset?
				{   // No, add at the end.
					// Register the asset to be notified of its changes and deletion.
					assetRef = assetRef.register(SampleDropComponent.this.getController().getWindow(), false);
					model.addElement(new ListEntry(assetRef));
					haveAddedSomeAsset = true;
				}
			}
			// False when every dropped asset was already listed.
			return haveAddedSomeAsset;
		}


		private int indexOfAsset(AssetRef assetRef)
		{
			int size = getModel().getSize();
			for (int i = 0; i < size; i++)
			{
				if (((ListEntry) getModel().getElementAt(i)).assetRef == assetRef)
				{
					return i;
				}
			}
			return -1;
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
				// A second frame inset by one pixel doubles the border width, keeping both frames
				// inside the cue rectangle.
				g.drawRect(this.cueRectangle.x + 1, this.cueRectangle.y + 1, this.cueRectangle.width - 3, this.cueRectangle.height - 3);
			}
		}
	}
}
