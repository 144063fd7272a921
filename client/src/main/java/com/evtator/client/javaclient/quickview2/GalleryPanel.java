/*
 * Shows the assets of the window's selection as a grid of thumbnails, at most 20 per page in rows
 * of five, with previous and next page buttons underneath. setup derives the page from the
 * controller's current index, and setRangeDisplayedAssets turns that page into the from/to range
 * of asset indexes. createGalleryComponents then builds a fresh scrollable grid for that range,
 * which replaces the old one in the center. Each cell is a ThumbnailComponent whose image or text
 * preview loads asynchronously, and clicking a cell sets the controller index and switches to the
 * detail view. Paging by buttons or mouse wheel only moves the controller index and calls setup
 * again.
 */
package com.evtator.client.javaclient.quickview2;

import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.ScrollableComponent;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.util.ConstrainedSizePanel;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.misc.TextPreviewManager2;
import com.evtator.client.support.util.FileCacheCallbackEDT;
import com.evtator.client.support.util.FileCacheResource;
import com.evtator.client.support.util.FileCacheResult;
import com.evtator.client.uisupport.misc.ScaledLabel;
import com.evtator.client.uisupport.preview.TextPageComponent;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.StorageItem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class GalleryPanel extends TransparentPanel {

	/**
	 * Replaced by a new scroll pane on each setup; the initial empty panel only holds the center
	 * slot until the first setup runs.
	 */
	private JComponent gallery;
	public final TransparentPanel navigation;
	public final JButton nextPage;
	public final JButton prevPage;
	public final QuickViewWindow quickViewWindow;

	/**
	 * Inclusive range of asset indexes shown on the current page, read by the page actions and
	 * wheel handlers to compute the next index.
	 */
	private int from, to;
	/**
	 * 1-based page derived in setup from the controller index, e.g. indexes 0 to 19 give page 1
	 * and index 20 gives page 2.
	 */
	private int pageNumber;

	// grid limits of one gallery page
	private final int maxNumberOfAssetsPerPage = 20;
	private final int maxNumberOfAssetsPerRow = 5;
	

	public GalleryPanel(QuickViewWindow quickViewWindow) {
		super();
		this.quickViewWindow = quickViewWindow;
		QuickViewController quickViewController = this.quickViewWindow.getQuickViewController();

		this.setLayout(new BorderLayout());

		gallery = new TransparentPanel();

		// previous/next buttons
		navigation = new TransparentPanel(new FlowLayout(FlowLayout.CENTER));
		prevPage = new JButton();
		prevPage.setAction(quickViewController.prevPageAction);
		prevPage.setIcon(ApplicationSession.getSession().getIcon("up"));
		prevPage.setContentAreaFilled(false);
		prevPage.setToolTipText(ApplicationSession.getSession().getLocalizedString("quick-view-previous-page"));
		nextPage = new JButton();
		nextPage.setAction(quickViewController.nextPageAction);
		nextPage.setIcon(ApplicationSession.getSession().getIcon("down"));
		nextPage.setContentAreaFilled(false);
		nextPage.setToolTipText(ApplicationSession.getSession().getLocalizedString("quick-view-next-page"));

		navigation.add(prevPage);
		navigation.add(nextPage);

		this.add(navigation, BorderLayout.SOUTH);
		this.add(gallery, BorderLayout.CENTER);

		// Runs last because setup reads navigation, prevPage and nextPage and replaces gallery, so
		// all of them must already exist.
		setup();
	}
	
	
	/**
	 * Builds the visual for one cell by storage type: "thumbnail" and "preview" start an
	 * image-cache load and return an empty label that gets the image when loading completes,
	 * "text-preview" returns a page component filled later by a text-preview callback, and any
	 * other type returns the asset's generic 128-pixel icon at once. The returned component is
	 * displayed before any load has finished.
	 */
	public JComponent getThumbnail(String type, final AssetRef assetRef) {
		StorageItem thumbStorage = assetRef.getAsset().struct().getStorageItem(type);
		if (type == "thumbnail") {
			final ScaledLabel thumbnail = new ScaledLabel((Icon) (null), false);
			AbstractApplication.getInstance().getImageCache().getAndNotify(FileCacheResource.createWithStorageItem(thumbStorage), new FileCacheCallbackEDT() {
				public void handleFileCacheLoadingCompleted(FileCacheResult result) {
					// A finished load without an image leaves the label without an icon.
					thumbnail.setIcon(result.image != null ? new ImageIcon(result.image) : null);
					thumbnail.repaint();
				}

				public void handleFileCacheLoadProgress(float progress) {
				}
			});
			return thumbnail;
		} else if (type == "preview") {
			final ScaledLabel thumbnail = new ScaledLabel((Icon) (null), false);
			AbstractApplication.getInstance().getImageCache().getAndNotify(FileCacheResource.createWithStorageItem(thumbStorage), new FileCacheCallbackEDT() {
				public void handleFileCacheLoadingCompleted(FileCacheResult result) {
					thumbnail.setIcon(result.image != null ? new ImageIcon(result.image) : null);
					thumbnail.repaint();
				}

				public void handleFileCacheLoadProgress(float progress) {
				}
			});
			
			return thumbnail;
			
		} else if (type == "text-preview") {
			final TextPageComponent thumbnail = new TextPageComponent("", false);
			StorageItem mst = assetRef.getAsset().struct().getStorageItem("master");
			// The text preview is requested for the element of the master storage item, and -1 is
			// passed when the asset has no master item.
			int elemIdx = mst != null ? mst.getElementIdx() : -1;
			TextPreviewManager2 textPreviewManager2 = TextPreviewManager2.getInstance();
			textPreviewManager2.getTextPreview(assetRef.getAsset(), elemIdx, new TextPreviewManager2.CallBack() {
				public void textPreview(String htmlTextPreview) {
					thumbnail.setText(htmlTextPreview);
				}
			});
			UIUtilities.addMouseEventForwarder(thumbnail);
					
			return thumbnail;
		} else {
			Icon icon = ApplicationSession.getSession().getAssetIcon(assetRef.getAsset(), 128);
			final ScaledLabel thumbnail = new ScaledLabel(icon, true);
			return thumbnail;
		}

	}

	
	/**
	 * Wraps a ThumbnailComponent, which carries the asset index for the click listener, in a 96 by
	 * 128 constrained panel and returns that wrapper, not the ThumbnailComponent. The preview is
	 * chosen in priority order: a thumbnail storage item, then a text-preview item, then the
	 * generic icon with an empty storage type; the "preview" branch of getThumbnail is never
	 * chosen here.
	 */
	public JComponent createThumbnailComponent(int index, final AssetRef assetRef) {

		// The empty label is only a placeholder until setThumbnail swaps in the real preview
		// below.
		ThumbnailComponent tc = new ThumbnailComponent(index, new JLabel());
		ThumbnailComponentListener thumbnailComponentListener = new ThumbnailComponentListener(this);

		tc.addComponentListener(thumbnailComponentListener);
		tc.addMouseListener(new QuickViewMouseListener(quickViewWindow.getQuickViewController()));

		ConstrainedSizePanel csp = new ConstrainedSizePanel(96, 128, tc);
		JLabel assetName = new JLabel(assetRef.getName());
		assetName.setHorizontalAlignment(SwingConstants.CENTER);

		tc.add(assetName, BorderLayout.SOUTH);

		if (assetRef.getAsset().struct().getStorageItem("thumbnail") != null) {
			tc.setThumbnail(getThumbnail("thumbnail", assetRef), "thumbnail");

		} else if (assetRef.getAsset().struct().getStorageItem("text-preview") != null) {
			tc.setThumbnail(getThumbnail("text-preview", assetRef), "text-preview");

		} else {
			tc.setThumbnail(getThumbnail("No asset preview", assetRef), "");
		}

		return csp;
	}

	/**
	 * Must run after pageNumber has been set, because the range is computed from it.
	 */
	public JComponent createGallery() {
		setRangeDisplayedAssets();
		EScrollPane esp = createGalleryComponents(from, to);
		return esp;
	}

	
	/**
	 * Sets from and to for the current page and updates the window title with the total count.
	 * Pages before the last take the plain slice 20*(p-1) to 20*p-1. The last page is anchored to
	 * the end of the selection and may overlap the previous page, so that only its final row is
	 * short: with 47 assets on page 3, 47 % 5 = 2, so lastAssets = 20 - (5 - 2) = 17 and the range
	 * is 30 to 46; with 45 assets it is 25 to 44.
	 */
	private void setRangeDisplayedAssets() {
		int assetSize = quickViewWindow.assetSelection.getAssets().length;

		quickViewWindow.setTitle(assetSize + " " + ApplicationSession.getSession().getLocalizedString("quick-view-asset-occurence"));
		if (assetSize > maxNumberOfAssetsPerPage) { // if there are more asset then we can display on a page adjust the pages
			if (pageNumber * maxNumberOfAssetsPerPage < assetSize) {
				from = maxNumberOfAssetsPerPage * (pageNumber - 1);
				to = maxNumberOfAssetsPerPage * pageNumber - 1; 

			} else if (assetSize % maxNumberOfAssetsPerRow == 0) {
				from = assetSize - maxNumberOfAssetsPerPage; 
				to = assetSize - 1;

			} else {
				int lastAssets = maxNumberOfAssetsPerPage - (maxNumberOfAssetsPerRow - (assetSize % maxNumberOfAssetsPerRow));
				from = assetSize - lastAssets; 
				to = assetSize - 1;
			}
		} else {
			from = 0;
			to = assetSize - 1;
		}
	}
	

	/**
	 * Pages after the first always use a fixed 5 by 4 grid, while page 1 uses a near-square grid:
	 * 7 assets give ceil(sqrt 7) = 3 columns and ceil(7/3) = 3 rows. The local gallery shadows the
	 * field; the caller installs the returned scroll pane.
	 */
	public EScrollPane createGalleryComponents(int from, int to) {
		int displayedAssetSize = to - from + 1; 
		int n, cols, rows;

		if(pageNumber > 1) {
			cols = maxNumberOfAssetsPerRow;
			rows = maxNumberOfAssetsPerPage / maxNumberOfAssetsPerRow;

		} else {
			n = displayedAssetSize;
			cols = (int) Math.ceil((Math.sqrt(n)));
			rows = (int) Math.ceil((n / (float) cols));
		}
		
		JComponent gallery = new TransparentPanel(new GridLayout(rows, cols));
		for (int i = from; i < to + 1; i++) { 
			JComponent assetPreviewComponent = createThumbnailComponent(i, quickViewWindow.getQuickViewController().assetSelection.getAssets()[i]);
			gallery.add(assetPreviewComponent);
		}

		// fill the empty components of the gallery with JLabel
		for(int i = to; i < (from + rows * cols) - 1; i++) {
			gallery.add(new JLabel());
		}

		ScrollableComponent sc = new ScrollableComponent(gallery);
		sc.setTrackViewportWidth(ScrollableComponent.TrackViewportSize.FILL_VIEWPORT);
		sc.setTrackViewportHeight(ScrollableComponent.TrackViewportSize.FILL_VIEWPORT);

		EScrollPane esp = new EScrollPane(sc);

		return esp; 
	}

	
	/**
	 * Cell holding one preview above the asset name. index is the asset's position in the
	 * selection, and storageType records which kind of preview was used, empty for the generic
	 * icon.
	 */
	public class ThumbnailComponent extends TransparentPanel {
		public final int index;
		private JComponent component;
		private String storageType;

		public ThumbnailComponent(int index, final JComponent component) {
			super(new BorderLayout());
			this.index = index;
			this.component = component;
			this.add(component, BorderLayout.CENTER);
			storageType = "";
		}

		public JComponent getThumbnail() {
			return component;
		}

		public void setThumbnail(JComponent component, String storageType) {
			// The old preview is removed first so the cell holds a single preview; added without a
			// constraint, the new one takes BorderLayout's center. revalidate and repaint are
			// needed because the swap can happen after the cell is on screen.
			remove(this.component);
			this.component = component;
			add(component);
			revalidate();
			repaint();

			this.storageType = storageType;
		}

		public String getStorageType() {
			return storageType;
		}

		public void setStorageType(String storageType) {
			this.storageType = storageType;
		}
		
		@Override
		public Dimension getMinimumSize() {
			return new Dimension(64, 96);
		}
	}
	

	/**
	 * Rebuilds the page around the controller index and updates the buttons; with at most one
	 * asset it switches straight to the detail view instead of building a grid. The page is
	 * ceil((index+1)/20) and maxPage is ceil(size/20), so 47 assets give pages 1 to 3. prevPage is
	 * disabled on page 1 and nextPage on the last page, and the buttons are only shown when there
	 * is more than one page.
	 */
	public void setup() {
		int assetSize = quickViewWindow.assetSelection.getAssets().length;
		pageNumber = (int) Math.ceil((quickViewWindow.getQuickViewController().getIndex() + 1) / (maxNumberOfAssetsPerPage / 1.0));
		int maxPage = (int) Math.ceil((assetSize / (maxNumberOfAssetsPerPage * 1.0)));
		
		if (assetSize <= 1) {
			quickViewWindow.getQuickViewController().toggleView(); // if there is only one asset, open the detail panel directly
		} else {
			quickViewWindow.setTitle(assetSize + " " + ApplicationSession.getSession().getLocalizedString("quick-view-asset-occurence"));
			 
			remove(gallery); 			
			gallery = createGallery();
			// The wheel listener goes on each new scroll pane, because the previous pane and its
			// listener are discarded.
			gallery.addMouseWheelListener(new QuickViewMouseWheelListener(quickViewWindow)); 
			
			add(gallery, BorderLayout.CENTER);

			navigation.setVisible(false);
			prevPage.setEnabled(true);
			nextPage.setEnabled(true);

			if (assetSize > maxNumberOfAssetsPerPage) { // if there are more asset then we can display on a page show the buttons
				if (pageNumber == 1) { 
					prevPage.setEnabled(false);
				} else if (pageNumber == maxPage) {
					nextPage.setEnabled(false);
				}

				navigation.setVisible(true);
			}
		}

		// The layout must be redone because child components were swapped while the panel may
		// already be displayed.
		validate();
		revalidate(); 
		repaint(); 
	}

	
	public int getFrom() {
		return from;
	}

	public int getTo() {
		return to;
	}

	/**
	 * Moves one page forward by setting the index to from + 20, only when that index exists; from
	 * 20 with 47 assets gives index 40, which setup maps to page 3.
	 */
	public void wheelDown() {
		if(from + maxNumberOfAssetsPerPage < quickViewWindow.assetSelection.getAssets().length) {
			quickViewWindow.getQuickViewController().setIndex(from + maxNumberOfAssetsPerPage);
			setup(); // needed here otherwise the gallery isn't updated
		}
	}

	/**
	 * Moves one page back by setting the index to to - 20 while the page does not begin at the
	 * first asset; to 46 gives index 26, which setup maps to page 2.
	 */
	public void wheelUp() {
		if(to > maxNumberOfAssetsPerPage - 1) {
			quickViewWindow.getQuickViewController().setIndex(to - maxNumberOfAssetsPerPage);
			setup(); // needed here otherwise the gallery isn't updated
		}
	}


}
