/*
 * Shows translation previews in a Swing panel, either as scaled page images with text-box frames
 * drawn over them, or as the frames of the selected text asset stacked vertically. The panel
 * observes the TranslationModel and listens to the asset manager. Model events either rebuild the
 * child components through setup(), or repaint and scroll to the selected box. Page components
 * paint their frames from the model on each repaint and turn mouse clicks into selection or the
 * checkout action. All millimetre sizes go through mmToPx, which uses the model's preview scale at
 * 72 dpi. The constructor registers both listeners, and dispose() must be called to remove them
 * again.
 */
package com.evtator.client.javaclient.translation;

import com.evtator.client.javaclient.JavaClientApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.incopyeditor.TextAssetPreviewUtil;
import com.evtator.client.support.misc.PreviewPreferences;
import com.evtator.client.support.translation.TextBoxInfo;
import com.evtator.client.support.translation.TranslationPreviewInfo;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.Party;
import com.evtator.support.util.Units;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The preview pane for displaying page or text box previews.
 */
public class TranslationPreview extends JPanel implements Observer, Scrollable, AssetEventListener
{
	private static final Logger	logger = Logger.getLogger(TranslationPreview.class.getName());
	/**
	 * Created again on every setup(), so painting uses the preferences read at the last rebuild.
	 */
	private PreviewPreferences previewPreferences;
	/**
	 * Base resolution for mm-to-pixel conversion; page images at this dpi are scaled by the
	 * preview scale alone.
	 */
	private final static int previewDPI = 72;
	private TranslationComponent component;
	private TranslationModel model;


    public TranslationPreview(TranslationComponent component)
    {
    	this.component = component;
    	this.model = component.getModel();
    	// Zero gaps and one child per page keep component index i equal to page index i, which
    	// scrollToSelectedTextAsset relies on.
    	setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

    	// The first build runs before the listeners are registered, so the panel has content
    	// before any event can arrive.
    	setup();
    	model.addObserver(this);
    	JavaClientApplication.getInstance().getAssetManager().addListener(this);
    }


    /**
     * Re-init/refresh panel layout
     */
    public void setup()
	{
    	this.previewPreferences = new PreviewPreferences();

		// All children are rebuilt from scratch because each one fixes its size from the preview
		// scale at construction.
		removeAll();

		if (model.isTextPreviewMode() == false) // graphical page preview
		{
			// pagePreviews, dpis and getPageElements() are indexed by the same i, so the three
			// must have matching lengths and order.
			Image[] pagePreviews = model.getPagePreviews();
			int[] dpis = model.getPagePreviewDPIs();
			if (pagePreviews != null)
				for (int i = 0; i < pagePreviews.length; i++)
				{
					JPanel pagePreviewPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

					// boxes on master pages may belong to the previous page;
					// need the page index to check its children, and the page element of the previous page.
					int parentElementIdx = model.getPageElements().get(i).getIdx();
					// The first page has no previous page, so spanning elements are looked up only
					// from page two onwards.
					AssetElement prevParentElement = (i > 0) ? model.getPageElements().get(i - 1) : null;
					// A page without an image still gets a panel with a "?" label, so the
					// component positions stay aligned with the page indexes.
					if (pagePreviews[i] != null)
						pagePreviewPanel.add(new PagePreview(pagePreviews[i], dpis[i], parentElementIdx, prevParentElement));
					else
						pagePreviewPanel.add(new JLabel("?"));

					pagePreviewPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));

					add(pagePreviewPanel);
				}
		}
		else // pure text preview
		{
			add(new TextPreview());
		}

    	// revalidate is needed because the child set changed; repaint alone would not lay out the
    	// new components.
    	revalidate();
    	repaint();
	}


	public void handlePreviewScaleChanged()	{
		setup();
	}


	@Override
	public void update(Observable o, Object arg)
	{
		// A null argument is ignored, and any other argument is cast to UpdateEvt.
		logger.fine("Update on translation model change (" + arg + ")");
		if (arg == null)
			return;
		switch((TranslationModel.UpdateEvt)arg)
		{
			case SELECTION:
				scrollToSelectedTextAsset();
				break;
			case CHECKOUT:
				repaint();
				break;
			// After the rebuild, scrolling is deferred with invokeLater so that it runs after the
			// layout queued by revalidate has given the new page components their bounds.
			case PREVIEW_MODE:
				setup();
				repaint();
				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						scrollToSelectedTextAsset();
						repaint();
					}
				});
				break;
			// These three events fall through to a full rebuild.
			case PAGE_PREVIEWS:
			case SCALE:
			case ALL:
				setup();
				break;
		}
	}


	/**
	 * If applicable (not in text preview mode), scroll to show the selected textbox
	 */
	private void scrollToSelectedTextAsset()
	{
		// Text mode has a single TextPreview child and no page components to scroll within.
		if (model.isTextPreviewMode() == true)
			return;

		TextBoxInfo[] textBoxInfos = model.getTextBoxInfos();
		AssetRef selectedTextAssetRef = model.getSelectedTextAssetRef();
		if (textBoxInfos == null || selectedTextAssetRef == null)
			return;
		int pageIndex = -1;
		Rectangle textBoxRect = null;

		// Only the first matching text box is used, and only its first element gives the
		// rectangle, in the page component's pixel coordinates.
		for (int i = 0; i < textBoxInfos.length; i++)
			if (textBoxInfos[i].getAssetRef().isEqualID(selectedTextAssetRef))
			{
				pageIndex = getPageIndex(textBoxInfos[i].getPageElement());
				AssetElement[] elements = textBoxInfos[i].getElements();
				int x = mmToPx(elements[0].getXoffsmm());
				int y = mmToPx(elements[0].getYoffsmm());
				int width = mmToPx(elements[0].getWidthMm());
				int height = mmToPx(elements[0].getHeightMm());
				textBoxRect = new Rectangle(x, y, width, height);
				break;
			}
		// getPageIndex returns -1 when the page is not found, and the index is also checked
		// against the current children before use.
		if (pageIndex >= 0 && textBoxRect != null && pageIndex < getComponentCount())
		{
			Component pageComponent = getComponent(pageIndex);
			((JComponent)pageComponent).scrollRectToVisible(textBoxRect);
		}
	}


	/**
	 * Simple preview of a page with text box frames and overset info
	 */
	private class PagePreview extends JComponent
	{
		/**
		 * The image is drawn scaled into size, so it is never shown at its native resolution
		 * unless the scale and dpi give a factor of 1.
		 */
		Image image;
		int pageElementIdx;
		AssetElement prevPageElement;
		Dimension size;

		/**
		 * Example: a 1000x1400 image at 144 dpi with scale 1.0 gives 1000*1.0*72/144 = 500 by 700
		 * pixels; a dpi of zero or below is treated as 72.
		 */
		public PagePreview(Image image, int dpi, int pageElementIdx, AssetElement prevPageElement)
		{
			this.image = image;
			if (dpi <= 0)
				dpi = previewDPI;
			this.pageElementIdx = pageElementIdx;
			this.prevPageElement = prevPageElement;
			int sWidth;
			int sHeight;
			// ignore dpi if 72
			if (dpi == previewDPI)
			{
				sWidth = (int)(image.getWidth(this) * model.getPreviewScale());
				sHeight = (int)(image.getHeight(this) * model.getPreviewScale());
			}
			else
			{
				sWidth = (int)(image.getWidth(this) * model.getPreviewScale() * previewDPI / dpi);
				sHeight = (int)(image.getHeight(this) * model.getPreviewScale() * previewDPI / dpi);
			}

			// Image.getWidth/getHeight return -1 while the size is unknown, which shows up here as
			// a negative size.
			if (sWidth < 0 || sHeight < 0)
				throw new IllegalArgumentException("Incomplete image (use buffered image!)");
			size = new Dimension(sWidth, sHeight);

			addMouseListener(new PagePreviewMouseListener());
		}


		public void paint(Graphics g)
		{
			super.paint(g);
			g.drawImage(image, 0, 0, size.width, size.height, this);

			TextBoxInfo[] textBoxInfos = model.getTextBoxInfos();
			AssetRef selectedTextAssetRef = model.getSelectedTextAssetRef();
			if (textBoxInfos == null)
				return;
			Graphics2D g2 = (Graphics2D)g;
			g2.setStroke(previewPreferences.frameStroke);
			for (int i = 0; i < textBoxInfos.length; i++)
			{
				// Colour priority: checked out by the current user, then checked out by a party in
				// the cached tables, then selected, then the default colour. A selected box that
				// is checked out therefore shows its checkout colour.
				if (textBoxInfos[i].getAssetRef().getAsset().getCheckedOutBy() == model.getAppSession().getUserID())
					g.setColor(previewPreferences.frameColorCheckedOut);
				else if (ApplicationSession.getSession().getCachedTables().getEntry(Party.newPk(textBoxInfos[i].getAssetRef().getAsset().getCheckedOutBy())) != null) 
					g.setColor(previewPreferences.frameColorCheckedOutOther);
				else if (selectedTextAssetRef != null && textBoxInfos[i].getAssetRef().isEqualID(selectedTextAssetRef))
					g.setColor(previewPreferences.frameColorSelected);
				else
					g.setColor(previewPreferences.frameColor);
				// Only elements whose parent is this page or the previous page are drawn on this
				// component.
				AssetElement[] elements = textBoxInfos[i].getElements();
				for (int j = 0; j < elements.length; j++)
				{
					// also look for elements which belong to the previous page
					// (e.g. because they are spanning soft pages as descendants of a master page)
					if (elements[j].getParentIdx() == pageElementIdx || (prevPageElement != null && elements[j].getParentIdx() == prevPageElement.getIdx()))
					{
						int x;
						if (elements[j].getParentIdx() == pageElementIdx) // element on current page
						{
							x = mmToPx(elements[j].getXoffsmm());
						}
						else // spanning element from previous page; 
						{
							// need negative offset relative to this page
							double diff = prevPageElement.getWidthMm() - elements[j].getXoffsmm(); 
							x = mmToPx(-diff);
						}
						int y = mmToPx(elements[j].getYoffsmm());
						int width = mmToPx(elements[j].getWidthMm());
						int height = mmToPx(elements[j].getHeightMm());
						
						// Elements that lie wholly to the left (x+width below 0) are skipped. For
						// example, a 5 mm wide element at 200 mm on a 210 mm page ends before this
						// page starts.
						if (x + width >= 0)
						{
							// The preview image is looked up by element index, and overset info is
							// drawn directly below the box (at y+height).
							TranslationPreviewInfo textBoxPreview = model.getTextBoxPreview(elements[j].getIdx());
							if (textBoxPreview != null)
							{
								g.drawImage(textBoxPreview.getPreview(), x, y, width, height, null);
								if (textBoxPreview.getOverSetInfoOpt() != null) 
								{
									TextAssetPreviewUtil.paintOversetInfo(ApplicationSession.getSession(), (Graphics2D)g, textBoxPreview.getOverSetInfoOpt(), x, y + height, width);
								}
							}

							// For "inside" the rectangle is shrunk by the frame width so the
							// stroke stays inside the box (frameWidth 2 draws at x+1 with
							// width-2). "outside" grows it the same way, and any other value draws
							// on the box edge.
							int frameWidth = previewPreferences.frameWidthPx;
							if ("inside".equals(previewPreferences.frameAlignment))
								g2.drawRect(x + frameWidth / 2, y + frameWidth / 2, width - frameWidth, height - frameWidth);
							else if ("outside".equals(previewPreferences.frameAlignment))
								g2.drawRect(x - frameWidth / 2, y - frameWidth / 2, width + frameWidth, height + frameWidth);
							else
								g.drawRect(x, y, width, height);
						}
					}
				}
			}
		}


		/**
		 * Preferred, minimum and maximum sizes are all the fixed image size, so layouts neither
		 * stretch nor shrink the page.
		 */
		public Dimension getPreferredSize()
		{
			return size;
		}


		public Dimension getMinimumSize()
		{
			return size;
		}


		public Dimension getMaximumSize()
		{
			return size;
		}


		private class PagePreviewMouseListener extends MouseAdapter
		{
			/**
			 * Clicks are ignored while any text asset is checked out. A double click first arrives
			 * as a press with click count 1, so the box is selected before the checkout action
			 * runs.
			 */
			public void mousePressed(MouseEvent e)
			{
				if (model.getCheckedOutTextAssetRef() != null)
					return;
				TextBoxInfo[] textBoxInfos = model.getTextBoxInfos();
				if (textBoxInfos == null)
					return;
				int i = getTextBoxIndex(e.getX(), e.getY());
				if (i >= 0)
				{
					if (e.getClickCount() == 1)
						model.selectedTextAssetRef(textBoxInfos[i].getAssetRef());
					else if (e.getClickCount() == 2)
					{
						// The action is looked up by name on each double click and runs only when
						// it is enabled.
						UIAction checkoutAction = component.getContext().getUIActionController().getUIAction("translation-checkout");
						if (checkoutAction.isEnabled() == true)
							checkoutAction.actionPerformed(null);
					}
				}
			}


			/**
			 * Only elements whose parent is this page are tested, so the parts of spanning boxes
			 * from the previous page are not clickable here. Bounds are half-open, and when boxes
			 * overlap the first in array order wins.
			 */
			private int getTextBoxIndex(int x, int y)
			{
				// Return index of the first text asset ref whose elements contain the given coordinates
				TextBoxInfo[] textBoxInfos = model.getTextBoxInfos();
				if (textBoxInfos == null)
					return -1;
				for (int i = 0; i < textBoxInfos.length; i++)
				{
					AssetElement[] elements = textBoxInfos[i].getElements();
					for (int j = 0; j < elements.length; j++)
						if (elements[j].getParentIdx() == pageElementIdx)
						{
							int elementX = mmToPx(elements[j].getXoffsmm());
							int elementY = mmToPx(elements[j].getYoffsmm());
							int elementWidth = mmToPx(elements[j].getWidthMm());
							int elementHeight = mmToPx(elements[j].getHeightMm());
							if (elementX <= x && x < elementX + elementWidth &&	elementY <= y && y < elementY + elementHeight)
								return i;
						}
				}
				return -1;
			}
		}
	}


	/**
	 * Preview of a single text box (vertical layout)
	 */
	private class TextPreview extends JComponent
	{
		int index;
		Dimension size;

		/**
		 * Calculate the combined width/height of all frames of this text asset
		 */
		public TextPreview()
		{
			// The index is fixed when the component is built; selection changes show up only after
			// setup() builds a new TextPreview.
			index = model.getSelectedTextAssetRefIndex();
			int height = 0;
			int width = 0;

			TextBoxInfo[] infos = model.getTextBoxInfos();
			if (infos != null && index >= 0 && index < infos.length)
			{
				TextBoxInfo info = infos[index];

				// for all elements check if there is a preview			
				for (AssetElement element : info.getElements())
				{
					TranslationPreviewInfo textBoxPreview = model.getTextBoxPreview(element.getIdx());
					if (textBoxPreview != null)
					{
						// Elements without a preview are skipped both here and in paint, so the
						// computed size and the drawn stack agree.
						int dWidth = mmToPx(element.getWidthMm());
						int dHeight = mmToPx(element.getHeightMm());

						height += dHeight;
						if (width < dWidth)
							width = dWidth;
					}
				}
			}

			// The +1 makes room for the right and bottom edge of drawRect, which covers width+1 by
			// height+1 pixels. Example: frames of 100x50 and 80x40 give 101x91.
			size = new Dimension(width + 1, height + 1);
		}


		public void paint(Graphics g)
		{
			super.paint(g);
			Graphics2D g2 = (Graphics2D)g;

			TextBoxInfo[] infos = model.getTextBoxInfos();

			if (infos != null && index >= 0 && index < infos.length)
			{
				TextBoxInfo info = model.getTextBoxInfos()[index];
				int yposition = 0;
				// for all elements check if there is a preview
				for (AssetElement element : info.getElements())
				{
					TranslationPreviewInfo textBoxPreview = model.getTextBoxPreview(element.getIdx());
					if (textBoxPreview != null)
					{
						int dWidth = mmToPx(element.getWidthMm());
						int dHeight = mmToPx(element.getHeightMm());

						// Frames are stacked from the top at x=0, each one starting below the
						// previous frame's height.
						g2.drawImage(textBoxPreview.getPreview(), 0, yposition, dWidth, dHeight, null);
						g2.drawRect(0, yposition, dWidth, dHeight);
						yposition += dHeight;
					}
				}
			}
		}


		public Dimension getPreferredSize()
		{
			return size;
		}


		public Dimension getMinimumSize()
		{
			return size;
		}


		public Dimension getMaximumSize()
		{
			return size;
		}
	}



	/**
	 * Determine page index (0...) of an element's containing page
	 *  
	 * @param pageElement
	 * @return int index (0...) or -1 for error
	 */
	private int getPageIndex(AssetElement pageElement)
	{
		// The page is found by identity among its parent's children. This index is only correct as
		// a component index if those children match the order of getPageElements() used in
		// setup().
		AssetElement rootElement = pageElement.struct().getParent();
		List<AssetElement> children = rootElement.struct().getChildSequenceIter().toList();
		for(int i=0; i< children.size(); i++)
		{
			if(children.get(i) == pageElement)
			{
				return i;
			}
		}
		return -1;
	}


	/**
	 * Convert mm to preview size in pixel
	 *
	 * @param mm length in mm
	 * @return int pixel value for given length in mm
	 */
	private int mmToPx(double mm)
	{
		// Delegates to Units.mm2Pixel with the current preview scale and the fixed 72 dpi, so all
		// page, frame and click coordinates share one conversion.
		return Units.mm2Pixel(mm, model.getPreviewScale(), previewDPI);
	}


	/**
	 * Returns the preferred size of the viewport for a view component.
	 * We use the whole content size.
	 * @return the size of the viewport
	 */
	@Override
	public Dimension getPreferredScrollableViewportSize()
	{
		// The viewport asks for the whole content size.
		return getPreferredSize();
	}


	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		// Example: a visible height of 600 scrolls by 584, leaving one 16-pixel unit of overlap
		// with the previous view.
		if (orientation == SwingConstants.VERTICAL)
			return visibleRect.height-16;
		else
			return visibleRect.width-16;
	}


	/**
	 * Return false always: does not track viewport height.
	 */
	@Override
	public boolean getScrollableTracksViewportHeight()
	{
		// Returning false keeps the preferred size, so a scroll pane shows scrollbars instead of
		// squeezing the pages.
		return false;
	}


	/**
	 * Return false always: does not track viewport width.
	 */
	@Override
	public boolean getScrollableTracksViewportWidth()
	{
		return false;
	}


	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		// Fixed 16-pixel step, the same amount that the block increment holds back.
		return(16);
	}


	@Override
	public void assetsAssigned(long[] assetIDs, int[] partyIDs)
	{	// no implementation
	}


	@Override
	public void assetsChanged(AssetRef[] assetRefs)
	{	// TODO: maybe we should only repaint the relevant parts
		// The repaint is posted to the event dispatch thread, whichever thread delivers the event,
		// and redraws every frame colour from the current checkout state.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				repaint();
			}
		});
	}


	@Override
	public void assetsNew(AssetRef[] assetRefs)
	{	// no implementation
	}


	@Override
	public void assetsRemoved(AssetRef[] assetRefs)
	{	// no implementation
	}


	/**
	 * Remove observer etc
	 */
	public void dispose()
	{
		// Undoes both registrations made in the constructor; without this the model and asset
		// manager keep references to the panel.
		model.deleteObserver(this);
		JavaClientApplication.getInstance().getAssetManager().removeListener(this);
	}
}
