package com.evtator.client.uisupport.preview;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.layouteditor.model.PageModel;
import com.evtator.client.support.layouteditor.model.Preview;
import com.evtator.client.support.util.FileCache2;
import com.evtator.client.support.util.Shadow;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.util.GraphicsUtil;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public abstract class PagePreviewsPanel extends JPanel implements Scrollable {
	
	private static final Logger logger = Logger.getLogger(PagePreviewsPanel.class.getName());
	
	public static final double SCALE_FIT_TO_WINDOW = -1.0d;

	public static final int LEFT_RIGHT_MARGIN = 10;
	public static final int TOP_BOTTOM_MARGIN = 10;
	public static final int LEFT_RIGHT_PAGE_GAP = 0;
	public static final int PAGE_ROW_GAP = 20;
	public static final int MIN_SPREAD_HEADER_HEIGHT = 24;
	public static final int MAX_SPREAD_HEADER_HEIGHT = 100;

	private static final int PREVIEW_PRELOAD_FACTOR = 2;
	private static final int MIN_PREVIEW_PRELOAD = 6;
	
	private static final Color SPREAD_SEPARATOR_COLOR_BLAF = new Color(0xd4, 0xd4, 0xd4);
	private static final Color SPREAD_SEPARATOR_COLOR_DLAF = new Color(0xbe, 0xbe, 0xbe);
	private static final Color SPREAD_TITLE_COLOR_BLAF = new Color(0x8c, 0x8c, 0x8c);
	private static final Color SPREAD_TITLE_COLOR_DLAF = new Color(0xbe, 0xbe, 0xbe);

	protected static final BufferedImage fallBackImage = AbstractApplication.getInstance().getFileCache2().getFallbackImage();
	
	private int leftMargin = LEFT_RIGHT_MARGIN;
	private int topMargin = TOP_BOTTOM_MARGIN;
	private int rightMargin = LEFT_RIGHT_MARGIN;
	private int bottomMargin = TOP_BOTTOM_MARGIN;
	private int leftRightPageGap = LEFT_RIGHT_PAGE_GAP;
	private int pageRowGap = PAGE_ROW_GAP;
	private int spreadHeaderHeight = MIN_SPREAD_HEADER_HEIGHT;

	protected final boolean headlessMode;
	
	private final Dimension size = new Dimension();
	private final Dimension sizeWithInsets = new Dimension();

	private EScrollPane myScrollPane;
	private double orgScaleFactor = 1.0d;		// Value < 0 means fit to window size
	protected double scaleFactor = 1.0d;		// current scale factor
	
	private Rectangle[] pageBounds;
	private boolean[] isDoublePage;		//helper for renderPagePhase
	private boolean[] isLeftPage;		//helper for renderPagePhase
	private SpreadInfo[] spreadInfoOfPage; // info on page's spread to render spread header each time

	private int maxSpreadWidth;			//max width of a spread  (the two-page spread area)
	private double maxLeftPageWidthUnscaled;
	private double maxRightPageWidthUnscaled;
	private double maxPageHeightUnscaled;
	private int rowCount;				//number of rows (horizontal rows, not spreads)
	private boolean validSize;			//we have space to fit to window scale
	
	private ViewportMouseListener viewportMouseListener;
	private ComponentListener componentListener;
	
	private boolean allowScalingUpToFitWindow;
	
	private final Font spreadHeaderFont;

	// optimization, allocate only once and reuse the flag arrays
	private transient boolean[] isFallbackImage;
	private transient boolean[] mustDrawPage;
	private transient PageModel currentPaintedModel; //to prevent concurrent model read access in several paint methods
	
	private static final class SpreadInfo {
		public final boolean isSectionStart;
		public final String sectionHeader;
		
		SpreadInfo(boolean isSectionStart, String sectionHeader) {
			this.isSectionStart = isSectionStart;
			this.sectionHeader = sectionHeader;
		}
	}

	/**
	 * <p>Make sure that the model is loaded and present when the UI of the page previews panel is built.
	 * Otherwise, the missing preview space calculation might turn against you. If this is not possible, 
	 * {@link #modelHasChanged()} can be utilized later, but is a bit more expensive than preset information.</p>
	 * 
	 * <p>The shadows may be removed or replaced by own shadow rendering in subclasses by overriding
	 * {@link #paintPagePhase4(Graphics2D, int, Rectangle)} and {@link #paintDoublePagePhase4(Graphics2D, int, Rectangle, Rectangle)}.</p>
	 * 
	 * <p>To use the panel for headless rendering (e.g. just page images) call {@link #PagePreviewsPanel(EScrollPane, PageModel, boolean, double)},
	 * providing {@code true} as headless mode.</p> 
	 */
	public PagePreviewsPanel(EScrollPane scrollPane, PageModel model) {
		this (scrollPane, model, false, 1.0);
	}

	/**
	 * <p>Make sure that the model is loaded and present when the UI of the page previews panel is built.
	 * Otherwise, the missing preview space calculation might turn against you. If this is not possible, 
	 * {@link #modelHasChanged()} can be utilized later, but is a bit more expensive than preset information.</p>
	 * 
	 * <p>In headless mode the panel doesn't need a ScrollPane.</p>  
	 */
	public PagePreviewsPanel(EScrollPane scrollPane, PageModel model, boolean headlessMode, double scaleFactor) {
		this (scrollPane, model, headlessMode, scaleFactor, null, PAGE_ROW_GAP);
	}
		
	/**
	 * <p>Make sure that the model is loaded and present when the UI of the page previews panel is built.
	 * Otherwise, the missing preview space calculation might turn against you. If this is not possible, 
	 * {@link #modelHasChanged()} can be utilized later, but is a bit more expensive than preset information.</p>
	 * 
	 * <p>In headless mode the panel doesn't need a ScrollPane. A {@code null} margin keeps the default margins,
	 * a negative page row gap keeps the default gap.</p>
	 */
	public PagePreviewsPanel(EScrollPane scrollPane, PageModel model, boolean headlessMode, double scaleFactor, Insets margin, int pageRowGap) {
		this.headlessMode = headlessMode;
		this.validSize = true;
		// The title font of a TitledBorder is used, with a label font as the fallback when the
		// look and feel provides none.
		Font font = new TitledBorder("").getTitleFont();
		if (font == null) {
			font = new JLabel("dummy").getFont();
		}
		spreadHeaderFont = font.deriveFont(Font.BOLD);
		// In headless mode the scroll pane may be null; every other code path that uses
		// myScrollPane is guarded by headlessMode or, in dispose, by a listener being present.
		if (!headlessMode && scrollPane == null) {
			throw new NullPointerException("scrollPane is null");
		}
		if (model == null) {
			throw new NullPointerException("model is null");
		}
		this.myScrollPane = scrollPane;
		if (margin != null) {
			leftMargin = margin.left;
			rightMargin = margin.right;
			topMargin = margin.top;
			bottomMargin = margin.bottom;
		}
		if (pageRowGap >= 0) {
			this.pageRowGap = pageRowGap;
		}
		UIUtilities.addMouseEventForwarder(this);
		
		if (!headlessMode) {
			componentListener = new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					// Only fit-to-window mode reacts to a resize; a fixed scale keeps its size.
					if (orgScaleFactor < 0){
						setScaleFactor(orgScaleFactor);
					}
				}
			};
			scrollPane.addComponentListener(componentListener);
		}
		// The requested value is stored unchanged, so a negative value keeps fit-to-window mode.
		// The layout starts at 1.0 until a viewport size becomes available.
		this.orgScaleFactor = scaleFactor;
		if (scaleFactor < 0) {
			scaleFactor = 1.0d;
		}
		this.scaleFactor = scaleFactor;
		layoutPages(model, scaleFactor);
		setOpaque(true);
		setBackground(Colors.getActiveTabComponentBackground());
	}
	
	public void setAllowScalingUpToFitWindow(boolean allowScalingUpToFitWindow) {
		this.allowScalingUpToFitWindow = allowScalingUpToFitWindow;
	}

	
	/**
	 * Return the page model in use.
	 * 
	 * @return The page model.
	 */
	public abstract PageModel getPageModel();

	/**
	 * Called to indicate that the page will be rendered, so the preview should be
	 * initialized if available for later rendering.
	 * 
	 * @param pageNum The page to prepare
	 */
	protected abstract void preparePage(int pageNum);
	
	/**
	 * Called to indicate that the page won't be looked at much longer. The preview should
	 * be freed to avoid memory leaks; if the preview is accessed afterwards, it should
	 * behave as it was a fresh constructed object requesting page rendering.
	 * 
	 * @param pageNum The page to release
	 */
	protected abstract void releasePage(int pageNum);
	
	public void refresh() {
		if (SwingUtilities.isEventDispatchThread()) {
			refreshInEDT();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					refreshInEDT();
				}
			});
		}
	}
	
	/** Needs EDT */
	protected void refreshInEDT() {
		try {
			// refresh without changing the scale factor
			setScaleFactorInternal(orgScaleFactor);
			if (!headlessMode) {
				revalidate();
				repaint();
			}
		} catch (Throwable exc) {
			logger.log(Level.WARNING, "error in refresh: " + exc.getMessage(), exc);
		}
		
	}
	
	/**
	 * Notify that the model has changed, and the panel needs to adjust itself from preconditions.
	 */
	public void modelHasChanged() {
		if (SwingUtilities.isEventDispatchThread()) {
			modelHasChangedInEDT();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					modelHasChangedInEDT();
				}
			});
		}
	}

	/** Needs EDT */
	protected void modelHasChangedInEDT() {
		// In fit mode a layout is run first at the current scale so that the row count and maximum
		// page sizes are current before fitScaleToWindow reads them.
		if (orgScaleFactor < 0){
			layoutPages(getPageModel(), scaleFactor);
		}
		setScaleFactorInternal(orgScaleFactor);
		if (!headlessMode) {
			revalidate();
			repaint();
		}
	}
	
	/**
	 * Return the number of laid out pages
	 * 
	 * @return The number of pages.
	 */
	protected int getPageCount() {
		return pageBounds.length;
	}

	/**
	 * Sign off and dispose used components, if any.
	 */
	public void dispose() {
		if (viewportMouseListener != null) {
			// viewportMouseListener is only created in non-headless mode, so myScrollPane is
			// non-null whenever it is set.
			JViewport viewport = myScrollPane.getViewport();
    		viewport.removeMouseListener(viewportMouseListener);
    		viewport.removeMouseMotionListener(viewportMouseListener);
    		viewportMouseListener = null;
		}
		if (componentListener != null) {
			myScrollPane.removeComponentListener(componentListener);
			componentListener = null;
		}
		if (myScrollPane != null) {
			myScrollPane.setViewportView(null);
		}
		myScrollPane = null;
	}

	/**
	 * Scale a PDF coordinate to the current scale factor
	 * 
	 * @param points The coordinate in PDF points.
	 * @return The scaled coordinate
	 */
	public int scale(double points) {
		return (int) Math.round(points*scaleFactor);
	}

	/**
	 * Unscale a viewport coordinate (pixel) to a PDF coordinate
	 * 
	 * @param pixel
	 * @return unscaled pixel
	 */
	public float unscale(int pixel) {
		if (scaleFactor == 1.0d){
			return (float)pixel;
		}
		return (float)(pixel/scaleFactor);
	}

	/**
	 * <p>Change the scale factor and keep the center of the visible area. A negative value
	 * ({@link PagePreviewsPanel#SCALE_FIT_TO_WINDOW}) fits the pages to the window.</p> 
	 */
	public final void setScaleFactor(double scale) {
		assert SwingUtilities.isEventDispatchThread() : "PagePreviewsPanel.setScaleFactor not called in EDT";
	
		// capture view rectangle before layout changed
		Rectangle vr = getVisibleRect();
		// The relative scale is computed before setScaleFactorInternal replaces scaleFactor. It is
		// used to map the old visible center into the new coordinates.
		double relScale = (scale >= 0 ? scale : fitScaleToWindow()) / scaleFactor;
		setScaleFactorInternal(scale);
		if (!headlessMode) {
			revalidate();

			// center of visible rectangle
			int newX = (int) Math.round((vr.x + vr.width / 2.) * relScale - vr.width / 2.);
			int newY = (int) Math.round((vr.y + vr.height / 2.) * relScale - vr.height / 2.);
			final Rectangle vr2 = new Rectangle(newX, newY, vr.width, vr.height);
			// The scroll must wait until revalidate has resized the panel; otherwise
			// scrollRectToVisible would clamp to the old size.
			SwingUtilities.invokeLater(new Runnable() { // postpone view rectangle changes until already scrolled/layouted
				public void run() {
					scrollRectToVisible(vr2);
					repaint();
				}
			});
		}
	}
	
	/**
	 * Change the scale factor
	 * @param scale - a positive double value to set the actual scale factor
	 *                a negative double value to start "Fit to Window" mode.
	 */
	private void setScaleFactorInternal(double scale) {
		orgScaleFactor = scale;
		if (scale < 0) {
			scale = fitScaleToWindow();
		}
		scaleFactor = scale;
		
		savePreferences();
		layoutPages(getPageModel(), scaleFactor);
	}
	
	protected void savePreferences() {
		//allow subclasses to write preferences (if they have any)
	}

	/**
	 * Return a scale value that fits the pages into the scroll pane's viewport
	 * 
	 * @return The scale value.
	 */
	private double fitScaleToWindow() {
		CSSwingUtilities.checkOnEDTEx();
		if (headlessMode){
			//Not needed.
			return 1.0d;
		}

		if (maxPageHeightUnscaled <= 0 
				|| (maxLeftPageWidthUnscaled <= 0 && maxRightPageWidthUnscaled <= 0) 
				|| getPageModel().getPageCount() == 0) {
			return 1.0d;
		}

		JViewport vp = myScrollPane.getViewport();
		Dimension visibleSize = vp.getExtentSize();
		int visibleWidth = visibleSize.width;
		
		validSize = (visibleWidth > 0 && visibleSize.height > 0);
		if (!validSize) {
			return 1.0d;
		}

		// with more than one row reserve the width of the not yet visible vertical scroll bar
		if (rowCount > 1 && !myScrollPane.getVerticalScrollBar().isVisible()) {
			int compensationFactorX = myScrollPane.getVerticalScrollBar().getWidth();
			visibleWidth = Math.max(visibleSize.width - compensationFactorX, 0);
		}

		if ((maxLeftPageWidthUnscaled > 0) && (maxRightPageWidthUnscaled > 0)){
			visibleWidth -= leftRightPageGap;
		}
		visibleWidth = Math.max(0, visibleWidth - leftMargin - rightMargin);
		
		int visibleHeight;
		if (rowCount == 1) {
			visibleHeight = Math.max(0, visibleSize.height - topMargin - bottomMargin);
		} else {
			// With several rows only the row gap is subtracted, not the margins, so the fit
			// targets a single row's height.
			visibleHeight = Math.max(0, visibleSize.height - pageRowGap);
		}			
		
		// The width scale fits one full spread, meaning the widest left page plus the widest right
		// page. A single-sided model contributes 0 for the right side.
		double wScale = visibleWidth / (maxLeftPageWidthUnscaled + maxRightPageWidthUnscaled);
		double hScale = visibleHeight / maxPageHeightUnscaled;
		double scale = Math.min(wScale, hScale);
		if (!allowScalingUpToFitWindow) {
			// Unless scaling up is allowed, fit-to-window only ever shrinks and never enlarges
			// beyond 100%.
			scale = Math.min(1, scale);
		}

		
		//If there are headers to show - check again:
		boolean haveFirstHeader = getPageModel().getSectionName(0) != null;
		
		if (haveFirstHeader) {
			// This uses the same 20%, clamped to 24..100, rule as layoutPages, so the estimate
			// matches the header that will actually be laid out.
			int estimatedFirstPageHeight = (int)Math.round(getPageModel().getPageHeightPt(0) * scale);
			int estimatedHeaderHeight = Math.max((int)Math.round(estimatedFirstPageHeight * 0.2d), MIN_SPREAD_HEADER_HEIGHT);
			estimatedHeaderHeight = Math.min(estimatedHeaderHeight, MAX_SPREAD_HEADER_HEIGHT);
			if (haveFirstHeader) {
				if (rowCount == 1) {
					visibleHeight = Math.max(0, visibleSize.height - estimatedHeaderHeight - bottomMargin);
				} else {
					visibleHeight = Math.max(0, visibleSize.height - estimatedHeaderHeight);
				}
			} else {
				if (rowCount == 1) {
					visibleHeight = Math.max(0, visibleSize.height - topMargin - bottomMargin);
				} else {
					visibleHeight = Math.max(0, visibleSize.height - pageRowGap);
				}			
			}
			wScale = visibleWidth / (maxLeftPageWidthUnscaled + maxRightPageWidthUnscaled);
			hScale = visibleHeight / maxPageHeightUnscaled;
			scale = Math.min(wScale, hScale);
			//check again - final scale is used!
			if (!allowScalingUpToFitWindow) {
				scale = Math.min(1, scale);
			}
		}
		
		
		return scale;
	}
	
	/**
	 * Return the raw scale factor
	 * 
	 * @return The scale factor
	 */
	public final double getActualScaleFactor() {
		return scaleFactor;
	}

	/**
	 * Return the set scale value
	 * 
	 * @return The scale factor
	 */
	public final double getScaleFactor() {
		return orgScaleFactor;
	}
	
	@Override
	public Dimension getPreferredSize() {
		return sizeWithInsets;
	}

	/**
	 * Arrange the pages in the page table
	 */
	private void layoutPages(PageModel model, double scale) {
		int nPages = model.getPageCount();
		// The per-page arrays are only reallocated when the page count changes; otherwise the
		// existing Rectangles are mutated in place. Callers holding a bounds object from
		// getPageBounds will therefore see it change.
		if (pageBounds==null || pageBounds.length!=nPages){
			pageBounds = new Rectangle[nPages];
			for (int i = 0; i < nPages; ++i){
				pageBounds[i] = new Rectangle();
			}
			isDoublePage = new boolean[nPages];
			isLeftPage = new boolean[nPages];
			spreadInfoOfPage = new SpreadInfo[nPages];
		}

		maxLeftPageWidthUnscaled = 0.0d;
		maxRightPageWidthUnscaled = 0.0d;
		maxPageHeightUnscaled = 0.0d;
		rowCount = 0;
		
		//Get bounds
		final boolean doubleSided = model.isDoubleSided();
		for (int pageIndex = 0; pageIndex < nPages; ++pageIndex) {
			final Rectangle bounds = pageBounds[pageIndex];
			bounds.width = (int)Math.round(model.getPageWidthPt(pageIndex)*scale);
			bounds.height = (int)Math.round(model.getPageHeightPt(pageIndex)*scale);
		}
		//Now we have the scaled page size. Compute the spreadHeaderHeight now.
		if (nPages > 0) {
			// The header is 20% of the first scaled page height, kept within 24..100. For example,
			// a height of 800 gives 160, which is capped to 100, and a height of 50 gives 10,
			// which is raised to 24.
			spreadHeaderHeight = Math.max((int)Math.round(pageBounds[0].height * 0.2d), MIN_SPREAD_HEADER_HEIGHT);
			spreadHeaderHeight = Math.min(spreadHeaderHeight, MAX_SPREAD_HEADER_HEIGHT);
		}


		int maxLeftPageWidth = 0;
		for (int pageIndex = 0; pageIndex < nPages; ++pageIndex) {
			isDoublePage[pageIndex] = false;
			// In a single-sided model every page is a left page, so each page gets its own row.
			isLeftPage[pageIndex] = !doubleSided || !model.isRightSidePage(pageIndex);
			maxPageHeightUnscaled = Math.max(maxPageHeightUnscaled, model.getPageHeightPt(pageIndex));
			if (isLeftPage[pageIndex] && maxLeftPageWidth < pageBounds[pageIndex].width){
				maxLeftPageWidth = pageBounds[pageIndex].width;
			}
		}
		
		for (int pageIndex = 0; pageIndex < nPages; ++pageIndex) {
			if (isLeftPage[pageIndex]) {
				maxLeftPageWidthUnscaled = Math.max(model.getPageWidthPt(pageIndex), maxLeftPageWidthUnscaled);
			}
		}
		
		if (doubleSided) {
			for (int pageIndex = 0; pageIndex < nPages - 1; ++pageIndex) {
				// Pages are paired as a spread only when a left page is directly followed by a
				// right page that does not open a section. This matches the row break in the
				// placement loop below.
				if (isLeftPage[pageIndex] && !isLeftPage[pageIndex + 1] && !model.isSectionStart(pageIndex + 1)){
					isDoublePage[pageIndex] = true;
					isDoublePage[pageIndex + 1] = true;
				}
			}
		}

		
		//Now arrange the pages
		int totalWidth = leftMargin + maxLeftPageWidth;
		int totalHeight = 0;
		int maxRowHeight = 0;
		
		int yRowOffset = 0;
		int leftPageXOffset = leftMargin;
		int rightPageXOffset = leftMargin + maxLeftPageWidth + leftRightPageGap;

		int pageIndex = 0;
		while (pageIndex < nPages){
			int rowHeight = 0;
			// Rows after the first start below the row gap plus the subclass's page-number space;
			// the first row starts at the top margin instead.
			int headerHeight = (pageIndex == 0) ? topMargin : pageRowGap + getPageNumberSpace();
			// Page 0 counts as a section start only when it has a section name, so an unnamed
			// first section gets no header line.
			boolean isSectionStart = model.isSectionStart(pageIndex) && (pageIndex > 0 || model.getSectionName(pageIndex) != null);
			if (isSectionStart) {
				// A section header replaces both the top margin and the row gap, so a header row
				// starts exactly spreadHeaderHeight above its pages.
				headerHeight = spreadHeaderHeight;
			}
			
			boolean haveLeftSide = false;
			if (isLeftPage[pageIndex]) {
				final Rectangle pageBound = pageBounds[pageIndex];
				rowHeight = headerHeight + pageBound.height;
				// Right align the page at the maximum width of a left page in the table.
				pageBound.x = leftPageXOffset + (maxLeftPageWidth - pageBound.width);
				pageBound.y = yRowOffset + headerHeight;
				spreadInfoOfPage[pageIndex] = new SpreadInfo(isSectionStart, model.getSectionName(pageIndex));

				++pageIndex;
				haveLeftSide = true;
			}
			if (doubleSided && pageIndex < nPages && !isLeftPage[pageIndex]){
				isSectionStart = model.isSectionStart(pageIndex) && (pageIndex > 0 || model.getSectionName(pageIndex) != null);
				// A right page that opens a new section is never paired with the preceding left
				// page; it stays unplaced here and starts the next row on its own.
				boolean spreadBreak = isSectionStart && haveLeftSide; // force section start on next row 
				if (!spreadBreak) {
					final Rectangle pageBound = pageBounds[pageIndex];
					rowHeight = Math.max(rowHeight, headerHeight + pageBound.height);
					pageBound.x = rightPageXOffset;
					pageBound.y = yRowOffset + headerHeight;
					totalWidth = Math.max(totalWidth, rightPageXOffset + pageBound.width);
					maxRightPageWidthUnscaled = Math.max(maxRightPageWidthUnscaled, model.getPageWidthPt(pageIndex));
					spreadInfoOfPage[pageIndex] = new SpreadInfo(isSectionStart, model.getSectionName(pageIndex));
					++pageIndex;
				}
			}
			totalHeight = yRowOffset + rowHeight;
			yRowOffset = totalHeight;
			maxRowHeight = Math.max(maxRowHeight, rowHeight);
			++rowCount;
		}

		// This is the width of the spread area excluding the margins. paintSpreadHeader uses it as
		// the header line length.
		maxSpreadWidth = totalWidth - leftMargin; 
		
		//Add the margins: left margin already added before
		totalWidth += rightMargin;
		totalHeight += getBottomMargin();
		
		//Collect the dimensions
		size.setSize(totalWidth, totalHeight);
		Insets insets = getInsets();
		// The preferred size includes the component insets, while the layout itself is expressed
		// without them.
		sizeWithInsets.setSize(size.width + insets.left + insets.right, size.height + insets.top + insets.bottom);		
	}
	
	
	/**
	 * Return whether a page is visible - assuming the graphics object has a full clip
	 * 
	 * @param pageIndex The index of the page to test
	 * @param clipBounds The clipping bounds to intersect.
	 * @return whether the page area, extended by its header, intersects the clipping bounds
	 */
	private boolean isPageVisible(int pageIndex, Rectangle clipBounds) {
		final Rectangle pageBound = pageBounds[pageIndex];
		// The test rectangle extends 50 px left and 100 px plus a header height upward, so headers
		// and shadows above or beside a page are still repainted.
		boolean inters = clipBounds.intersects(pageBound.x - 50, pageBound.y - 100 - spreadHeaderHeight, 
											   pageBound.width + 50, pageBound.height + 100 + spreadHeaderHeight);
		return inters;
	}

	protected PageModel getCurrentPaintedModel() {
		return currentPaintedModel;
	}
	
	protected int getPageNumberSpace() {
		return 0;
	}

	/**
	 * @return bottom margin of layouted "sheet" (not including inset on component, so
	 *         size of last row of previews)
	 */
	protected int getBottomMargin() {
		return bottomMargin;
	}

	@Override
	public void paintComponent(Graphics g) {
		currentPaintedModel = getPageModel();
		//Recalculate the scaleFactor in paint
		if (orgScaleFactor < 0 && !validSize) {
			scaleFactor = fitScaleToWindow();
			if (!validSize) {
				return;
			}
			layoutPages(currentPaintedModel, scaleFactor);
		}
		
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D)g;
		// The clip is copied because it is reused across all six phases.
		final Rectangle clipBounds = new Rectangle(g2.getClipBounds());

		final int nPages = getPageCount();
		if (nPages == 0) {
			return;
		}

		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		
		//Test which pages need to be redrawn
		if ((isFallbackImage == null) || (isFallbackImage.length < nPages)) {
			isFallbackImage = new boolean[nPages];
		}
		if ((mustDrawPage == null) || (mustDrawPage.length < nPages)) {
			mustDrawPage = new boolean[nPages];
		}
		preparePages();
		
		// Each phase is drawn for all pages before the next phase starts, so later phases such as
		// shadows and overlays lie above earlier phases on neighbouring pages as well.
		for(int phase = 0; phase <= 5; phase++) {
			for (int pageIndex = 0; pageIndex < nPages; ++pageIndex) {
				if (phase == 0) {
					// Visibility is decided once in phase 0 and reused for the later phases.
					mustDrawPage[pageIndex] = mustDrawPage(pageIndex, clipBounds);
				}
				if (mustDrawPage[pageIndex]) {
					final SpreadInfo spreadInfo = spreadInfoOfPage[pageIndex];
					int spreadY;
					if (isDoublePage[pageIndex]) {
						if (headlessMode && phase == 0) {
							preparePage(pageIndex);
							preparePage(pageIndex + 1);
						}
						
						final Rectangle leftSideBounds = pageBounds[pageIndex];
						final Rectangle rightSideBounds = pageBounds[pageIndex + 1];
						spreadY = Math.min(leftSideBounds.y, rightSideBounds.y);
						renderDoublePagePhase(phase, g2, pageIndex, leftSideBounds, rightSideBounds);
						// A spread is handled through its left page, so the right page index is
						// skipped. mustDrawPage already returns false for the right half.
						pageIndex++;
					} else {
						if (headlessMode && phase == 0) {
							preparePage(pageIndex);
						}
						
						final Rectangle leftSideBounds = pageBounds[pageIndex];
						spreadY = leftSideBounds.y;
						renderSinglePagePhase(phase, g2, pageIndex, leftSideBounds);
					}
					// spreadInfo is read from the left page of a spread, so the header follows
					// that page's section flag.
					if (spreadInfo.isSectionStart) {
						spreadY -= spreadHeaderHeight;
						paintSpreadHeader(g2, spreadInfo, spreadY, spreadHeaderHeight);
					}
				}
			}
		}
	}

	/** 
	 * Render the page's spread header into the given area.
	 * This method is always used to draw the title, which may be <code>null</code>.
	 * 
	 * @param g2 The graphics to draw it
	 * @param spreadInfo The spread info holding the title
	 * @param y The top side
	 * @param totalHeight The height to use
	 */
	protected void paintSpreadHeader(Graphics2D g2, SpreadInfo spreadInfo, int y, int totalHeight) {
		Color oldColor = g2.getColor();
		Font oldFont = g2.getFont();
		g2.setFont(spreadHeaderFont);
		
		FontMetrics fm = g2.getFontMetrics();
		int headerWidth = spreadInfo.sectionHeader != null ? fm.stringWidth(spreadInfo.sectionHeader) : 0;
		int charHeight = fm.getAscent();

		// This is the spread width without the margins; lines are offset by leftMargin.
		int totalWidth = maxSpreadWidth;
		int gap = 5;
		int lineY = y + totalHeight / 2;
		int leftLineX1 = -1;
		int leftLineX2 = -1;
		int rightLineX1 = -1;
		int rightLineX2 = -1;
		int textX = -1;
		String text = null;
		
		if (spreadInfo.sectionHeader == null){ //no title: one line over the spread
			leftLineX1 = leftMargin;
			leftLineX2 = leftLineX1 + totalWidth;
			rightLineX1 = 0;
			rightLineX2 = 0;
		} else {
			if (headerWidth + 2 * gap <= totalWidth){
				//have center range - draw center title
				int space = totalWidth - headerWidth - (2 * gap);
				leftLineX1 = leftMargin;
				leftLineX2 = leftLineX1 + space / 2;
				rightLineX1 = leftMargin + totalWidth - space / 2;
				rightLineX2 = leftMargin + totalWidth;
				text = spreadInfo.sectionHeader;
				textX = leftLineX2 + gap;
			} else {
				//have no center range - draw left-aligned title
 				text = GraphicsUtil.getStringFit(g2, spreadInfo.sectionHeader, totalWidth - 2 * gap);
 				textX = leftMargin + gap;
			}
		}

		if (leftLineX2 > leftLineX1) {
			g2.setColor(AppEnvironment.isDarkLookAndFeel() ? SPREAD_SEPARATOR_COLOR_DLAF : SPREAD_SEPARATOR_COLOR_BLAF);
			g2.drawLine(leftLineX1, lineY, leftLineX2, lineY);
			g2.drawLine(rightLineX1, lineY, rightLineX2, lineY);
		}
		if (text != null) {
			g2.setColor(AppEnvironment.isDarkLookAndFeel() ? SPREAD_TITLE_COLOR_DLAF : SPREAD_TITLE_COLOR_BLAF);
			// The text baseline is set so the ascent is centred on the line, raised by 2 px.
			g2.drawString(text, textX, lineY + charHeight / 2 - 2);
		}
		
		g2.setFont(oldFont);
		g2.setColor(oldColor);
	}
	
	/**
	 * Render a phase of a double page.
	 * 
	 * @param phase The phase (0..n)
	 * @param g2 The graphics
	 * @param leftPageIndex The page index of the left half of spread.
	 * @param leftSideBounds The bounds of the left page
	 * @param rightSideBounds The bounds of the right page
	 */
	protected void renderDoublePagePhase(int phase, Graphics2D g2, int leftPageIndex, Rectangle leftSideBounds, 
										 	 							 Rectangle rightSideBounds) {
		switch (phase) {
		case 0:
			paintDoublePagePhase0(g2, leftPageIndex, leftSideBounds, rightSideBounds);
			break;
		case 1:
			paintDoublePagePhase1(g2, leftPageIndex, leftSideBounds, rightSideBounds);
			break;
		case 2:
			paintDoublePagePhase2(g2, leftPageIndex, leftSideBounds, rightSideBounds);
			break;
		case 3:
			paintDoublePagePhase3(g2, leftPageIndex, leftSideBounds, rightSideBounds);
			break;
		case 4:
			paintDoublePagePhase4(g2, leftPageIndex, leftSideBounds, rightSideBounds);
			break;
		case 5:
			paintDoublePagePhase5(g2, leftPageIndex, leftSideBounds, rightSideBounds);
			break;
		default: throw new IllegalStateException("Phase " + phase + " not yet supported in renderPagePhase");
		}
	}

	/**
	 * Render a phase of a single page.
	 * 
	 * @param phase The phase (0..n)
	 * @param g2 The graphics
	 * @param pageIndex The page index
	 * @param scaledBounds The bounds of the page
	 */
	protected void renderSinglePagePhase(int phase, Graphics2D g2, int pageIndex, Rectangle scaledBounds) {
		switch (phase) {
		case 0:
			isFallbackImage[pageIndex] = paintPagePhase0(g2, pageIndex, scaledBounds);
			break;
		case 1:
			paintPagePhase1(g2, pageIndex, scaledBounds);
			break;
		case 2:
			paintPagePhase2(g2, pageIndex, scaledBounds);
			break;
		case 3:
			paintPagePhase3(g2, pageIndex, scaledBounds);
			break;
		case 4:
			paintPagePhase4(g2, pageIndex, scaledBounds);
			break;
		case 5:
			paintPagePhase5(g2, pageIndex, scaledBounds);
			break;
		default: throw new IllegalStateException("Phase " + phase + " not yet supported in renderPagePhase");
		}
	}
	
	protected void paintDoublePagePhase0(Graphics2D g2, int leftPageIndex, Rectangle leftSideBounds, Rectangle rightSideBounds) {
		isFallbackImage[leftPageIndex] = paintPagePhase0(g2, leftPageIndex, leftSideBounds);
		isFallbackImage[leftPageIndex + 1] = paintPagePhase0(g2, leftPageIndex + 1, rightSideBounds);
	}

	protected void paintDoublePagePhase1(Graphics2D g2, int leftPageIndex, Rectangle leftSideBounds, Rectangle rightSideBounds) {
		paintPagePhase1(g2, leftPageIndex, leftSideBounds);
		paintPagePhase1(g2, leftPageIndex + 1, rightSideBounds);
	}
	
	protected void paintDoublePagePhase2(Graphics2D g2, int leftPageIndex, Rectangle leftSideBounds, Rectangle rightSideBounds) {
		paintPagePhase2(g2, leftPageIndex, leftSideBounds);
		paintPagePhase2(g2, leftPageIndex + 1, rightSideBounds);
	}
	
	protected void paintDoublePagePhase3(Graphics2D g2, int leftPageIndex, Rectangle leftSideBounds, Rectangle rightSideBounds) {
		paintPagePhase3(g2, leftPageIndex, leftSideBounds);
		paintPagePhase3(g2, leftPageIndex + 1, rightSideBounds);
	}

	protected void paintDoublePagePhase4(Graphics2D g2, int leftPageIndex, Rectangle leftSideBounds, Rectangle rightSideBounds) {
		if (!isFallbackImage[leftPageIndex] && !isFallbackImage[leftPageIndex + 1]) {
			Shadow.drawDoublePageShadows(g2, leftSideBounds, rightSideBounds, leftRightPageGap);
		} else {
			// When either side shows the fallback image, a single shadow of fallback-image size is
			// drawn at the left page position instead of the spread shadow.
			Shadow.drawShadows(g2, leftSideBounds.x, leftSideBounds.y, fallBackImage.getWidth(), fallBackImage.getHeight());
		}
	}

	protected void paintDoublePagePhase5(Graphics2D g2, int leftPageIndex, Rectangle leftSideBounds, Rectangle rightSideBounds) {
		paintPagePhase5(g2, leftPageIndex, leftSideBounds);
		paintPagePhase5(g2, leftPageIndex + 1, rightSideBounds);
	}

	/** Paint the preview image (or basic white rectangle for custom fill).
	 */
	protected boolean paintPagePhase0(Graphics2D g2, int pageIndex, Rectangle scaledBounds) {
		final Preview preview = currentPaintedModel.getPagePreview(pageIndex);
		final Image image = preview != null ? preview.getImage() : null;
		FileCache2 fileCache = AbstractApplication.getInstance().getFileCache2(); 
		if ((image != null) && (image.getWidth(null) > 0) && (image.getHeight(null) > 0) 
				&& (fileCache == null || !fileCache.isFallbackImage(image))) {
			g2.drawImage(image, scaledBounds.x, scaledBounds.y, scaledBounds.width, scaledBounds.height, this);
			return false;
		} else {
			g2.setColor(Color.WHITE);
			g2.fillRect(scaledBounds.x, scaledBounds.y, scaledBounds.width, scaledBounds.height);
			// The fallback image is drawn at its natural size on top of the white page, not
			// stretched to the page bounds.
			if (image != null && fileCache != null && fileCache.isFallbackImage(image)) {
				g2.drawImage(image, scaledBounds.x, scaledBounds.y, image.getWidth(null), image.getHeight(null), this);
				
			}
		}
		return false;
	}

	/** Add stuff to the rendering of a page.
	 * 
	 * Stuff painted in this phase will be on top of the image, below next phases (2-5). 
	 */
	protected void paintPagePhase1(Graphics2D g2, int pageIndex, Rectangle scaledBounds) {
	}

	/** Add stuff to the rendering of a page.
	 * 
	 * Stuff painted in this phase will be on top of the image, below next phases (3-5).
	 */
	protected void paintPagePhase2(Graphics2D g2, int pageIndex, Rectangle scaledBounds) {
	}

	/** Add stuff to the rendering of a page.
	 * 
	 * Stuff painted in this phase will be on top of the image, below next phases (4-5).
	 */
	protected void paintPagePhase3(Graphics2D g2, int pageIndex, Rectangle scaledBounds) {
	}

	/** Paint the shadow below the page (sized to the fallback image if one was painted)
	 */
	protected void paintPagePhase4(Graphics2D g2, int pageIndex, Rectangle scaledBounds) {
		if (!isFallbackImage[pageIndex]) {
			Shadow.drawShadows(g2, scaledBounds.x, scaledBounds.y, scaledBounds.width, scaledBounds.height);
		} else {
			Shadow.drawShadows(g2, scaledBounds.x, scaledBounds.y, fallBackImage.getWidth(), fallBackImage.getHeight());
		}
	}

	/** Add stuff to the rendering of a page.
	 * 
	 * Stuff painted in this phase will be on top of the image and the shadows.
	 */
	protected void paintPagePhase5(Graphics2D g2, int pageIndex, Rectangle scaledBounds) {
	}
	

	private boolean mustDrawPage(int pageIndex, Rectangle clipBounds) {
		if (isDoublePage[pageIndex]) {
			if (!isLeftPage[pageIndex]){
				return false;
			}
			return isPageVisible(pageIndex, clipBounds) || isPageVisible(pageIndex + 1, clipBounds);
		} else {
			return isPageVisible(pageIndex, clipBounds);
		}
	}

	/**
	 * Return the bounds of a page
	 * 
	 * @param pageIndex
	 * @return The bounds
	 */
	public final Rectangle getPageBounds(int pageIndex) {
		return pageBounds[pageIndex];
	}

	/**
	 * Return the page index which contains the point, or -1
	 * if the point is outside any page
	 *
	 * @param x The x pos
	 * @param y The y pos
	 */
	public int getPageIndexAtPixelPos(int x, int y) {
		for (int pageIndex = 0; pageIndex < pageBounds.length; pageIndex++) {
			final Rectangle bounds = pageBounds[pageIndex];
			if (x >= bounds.x && x < bounds.x+bounds.width &&
				y > bounds.y && y < bounds.y+bounds.height) {
				return pageIndex;
			}
		}
		return -1;
	}
		


	private void preparePages() {
		if (headlessMode) {
			return;
		}
		
		int firstVisiblePage = -1;
		int lastVisiblePage = -1;
		final Rectangle viewRect = myScrollPane.getViewport().getViewRect();
		final int nPages = getPageCount();
		// Get first and last page to preview
		for (int pageIndex = 0; pageIndex < nPages; ++pageIndex) {
			if (isPageVisible(pageIndex, viewRect)) {
				if (firstVisiblePage == -1) {
					firstVisiblePage = pageIndex;
				}
				lastVisiblePage = pageIndex;
			}
		}
		// When no page is visible, first and last are both -1, which gives 1 visible page and a
		// preload of 6. Pages 0..5 are then prepared.
		int nVisiblePages = lastVisiblePage - firstVisiblePage + 1; 		// Number of visible pages
		// The preload is twice the visible count but at least 6. For example, with pages 10..12
		// visible, preload is 6 and pages 4..18 are prepared, while all other pages are released.
		int preLoad = Math.max(MIN_PREVIEW_PRELOAD, nVisiblePages * PREVIEW_PRELOAD_FACTOR);
		firstVisiblePage = Math.max(0, firstVisiblePage - preLoad);
		lastVisiblePage = Math.min(nPages - 1, lastVisiblePage + preLoad);
		
		for (int pageIndex = 0; pageIndex < nPages; ++pageIndex) {
			if (pageIndex >= firstVisiblePage && pageIndex <= lastVisiblePage) {
				preparePage(pageIndex);
			} else {
				releasePage(pageIndex);
			}
		}
	}
	
	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}
	
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
	}
	
	public boolean getScrollableTracksViewportHeight() {
		// The height tracks the viewport only in fit mode with a single row; multiple rows must
		// scroll vertically.
		return (orgScaleFactor < 0 && rowCount == 1);
	}
	
	public boolean getScrollableTracksViewportWidth() {
		return (orgScaleFactor < 0);
	}
	
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		if (pageBounds == null || pageBounds.length == 0) {
			return 50;
		} else {
			// One unit of scrolling is a tenth of the first page height, and never less than 50
			// px.
			return Math.max(50, pageBounds[0].height / 10);
		}
	}	

	//For spacing between pages
	public void setLeftMargin(int leftMargin) {
		this.leftMargin = leftMargin;
	}
	
	public void setTopMargin(int topMargin) {
		this.topMargin = topMargin;
	}

	public void setRightMargin(int rightMargin) {
		this.rightMargin = rightMargin;
	}

	public void setBottomMargin(int bottomMargin) {
		this.bottomMargin = bottomMargin;
	}

	public void setLeftRightPageGap(int leftRightPageGap) {
		this.leftRightPageGap = leftRightPageGap;
	}
	
	public void setPageRowGap(int pageRowGap) {
		this.pageRowGap = pageRowGap;
	}

	/*
	 * Drag-scrolling via mouse drag
	 */

	/**
	 * Enable/disable support for drag-scrolling within the viewport.
	 * When support is enabled, pressing and dragging the mouse (with
	 * the default left mouse button) will scroll the page preview.
	 */
	public void setDragScrollingEnabled(boolean enabled) {
	    if (headlessMode) {
	    	return;
	    }
	    if (!enabled  &&  (viewportMouseListener != null)) {
    		JViewport viewport = myScrollPane.getViewport();
    		viewport.removeMouseListener(viewportMouseListener);
    		viewport.removeMouseMotionListener(viewportMouseListener);
    		viewportMouseListener = null;
	    } else if (enabled  &&  (viewportMouseListener == null)) {
		    JViewport viewport = myScrollPane.getViewport();
	    	viewportMouseListener = new ViewportMouseListener(viewport);
    		viewport.addMouseListener(viewportMouseListener);
    		viewport.addMouseMotionListener(viewportMouseListener);
	    }
	}
	
	/**
	 * Implement support for scrolling the page preview in the viewport
	 * when the user drags the mouse (with the left button). 
	 */
	private static class ViewportMouseListener implements MouseListener, MouseMotionListener {
		private final JViewport viewport;
		private Point dragStartLoc = null;

		public ViewportMouseListener(JViewport viewport) {
			this.viewport = viewport;
		}

		public void mousePressed(MouseEvent e) {
			if (e.getButton() == MouseEvent.BUTTON1) {
				dragStartLoc = e.getPoint();
				viewport.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
			}
		}

		public void mouseDragged(MouseEvent e) {
			if (dragStartLoc != null) {
				Point p = e.getPoint();
				Point viewPosition = viewport.getViewPosition();
				// The view moves opposite to the drag, so dragging down scrolls toward the top.
				// The start point is reset after each event so that movement is incremental.
				viewPosition.x -= p.x - dragStartLoc.x;
				viewPosition.y -= p.y - dragStartLoc.y;
				Dimension viewSize = viewport.getViewSize();
				Dimension viewportSize = viewport.getExtentSize();
				// The extent is capped at the view size so the upper bound below never goes
				// negative when the view is smaller than the viewport.
				viewportSize.width = Math.min(viewSize.width, viewportSize.width);
				viewportSize.height = Math.min(viewSize.height, viewportSize.height);
				viewPosition.x = Math.max(0, viewPosition.x);
				viewPosition.y = Math.max(0, viewPosition.y);
				viewPosition.x = Math.min(viewPosition.x, viewSize.width - viewportSize.width);
				viewPosition.y = Math.min(viewPosition.y, viewSize.height - viewportSize.height);
				viewport.setViewPosition(viewPosition);
				dragStartLoc = p;	
			}
		}

		public void mouseReleased(MouseEvent e) {
			if (dragStartLoc != null) {
				dragStartLoc = null;
				viewport.setCursor(null);
			}
		}
		
		//-- mouse unused
		public void mouseClicked(MouseEvent e) { /* unused */ }
		public void mouseEntered(MouseEvent e) { /* unused */ }
		public void mouseExited(MouseEvent e) { /* unused */ }
		public void mouseMoved(MouseEvent e) { /* unused */ }

	}

    
    /*
     * Tooltip support, actually provided by subclass
     */

	public String getToolTipText(MouseEvent event) {
		for (int i = 0; i < getPageCount(); i++) {
			final Rectangle r = pageBounds[i];
			final int x = event.getX();
			final int y = event.getY();
			if (r.x <= x && x < r.x + r.width &&
				r.y <= y && y < r.y + r.height) {
				final String text = getToolTipText(i, x-r.x, y-r.y);
				// When the subclass returns null, the component's own tooltip text is used
				// instead.
				return text != null ? text : super.getToolTipText();
			}
		}
		return super.getToolTipText();
	}
    
    /**
	 * @param pageIndex 0-based page index
	 * @param x page specific zero based x pos
	 * @param y page specific zero based y pos
	 * @return tooltip.
	 */
    protected String getToolTipText(int pageIndex, int x, int y) {
    	return null;
    }

}
