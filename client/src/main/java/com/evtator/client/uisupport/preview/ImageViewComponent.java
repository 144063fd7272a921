/*
 * Previews the pages of an asset inside a scroll pane and is itself the PageModel that the inner
 * panel reads page count, sizes, sides and sections from. createPagePreviewsPanel must run before
 * the model methods, because it sets the storage list and asset reference they use. Each call
 * rebuilds the inner panel but keeps one scroll pane and its scroll position. Page images are
 * created lazily per storage item and painted only for pages that meet the clip. clearCache,
 * dispose and reloadPreviews empty that cache, so later painting builds new images.
 */
package com.evtator.client.uisupport.preview;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.ScheduledRunnable;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.layouteditor.model.PageModel;
import com.evtator.client.support.layouteditor.model.Preview;
import com.evtator.client.support.util.FileCache2;
import com.evtator.client.uisupport.dnd.DragAndDropHandler;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.util.Units;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.JPanel;

/**
 * Shared code for image preview components.
 */
public class ImageViewComponent extends AbstractViewComponent implements PageModel {

    /**
     * Background color 1 with alpha 220 of 255; it is painted over the panel when it is disabled,
     * so the pages stay only faintly visible.
     */
    public static final Color DISABLED_OVERPAINT_COLOR = new Color(
        Colors.getBackground(1).getRed(),
        Colors.getBackground(1).getGreen(),
        Colors.getBackground(1).getBlue(),
        220);

    protected final FileCache2 fileCache;
    protected final ApplicationSession appSession;
    /**
     * Passed into each new inner panel.
     */
    private final boolean allowScalingUpToFitWindow;

    protected PreviewPanelInternal previewPanelInternal;
    private EScrollPane scrollPane;

    /**
     * Set by createPagePreviewsPanel; true only if no element of the storage items has paging -1.
     */
    private boolean isDoubleSided;

    /**
     * Unmodifiable copy of the list given to createPagePreviewsPanel and null before that call, so
     * the model methods need that call first.
     */
    protected List<StorageItem> storageList;
    private AssetRef assetRef;
    private boolean isDisposed;

    private Insets padding;

    /**
     * Like padding, it is read only when an inner panel is constructed, so changes affect only
     * panels made by a later createPagePreviewsPanel.
     */
    private int pageRowGap = -1;

    public final Logger logger = Logger.getLogger(getClass().getName());

    /**
     * Constructor.
     *
     * @param appSession
     * @param allowScalingUpToFitWindow
     *        true if the preview may be scaled up to fit the window
     */
    public ImageViewComponent(ApplicationSession appSession, boolean allowScalingUpToFitWindow) {
        fileCache = AbstractApplication.getInstance().getFileCache2();
        this.appSession = appSession;
        this.allowScalingUpToFitWindow = allowScalingUpToFitWindow;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The preview panel exists only after createPagePreviewsPanel has run.
        if (previewPanelInternal != null) {
            previewPanelInternal.setEnabled(enabled);
        }
    }

    @Override
    public void setDragHandler(DragAndDropHandler dragHandler) {
        super.setDragHandler(dragHandler);
        if (previewPanelInternal != null) {
            previewPanelInternal.setDragHandler(dragHandler);
            // A drag handler and drag scrolling exclude each other: drag scrolling is on only when
            // the handler is null.
            previewPanelInternal.setDragScrollingEnabled(dragHandler == null);
        }
    }

    @Override
    public void setToolTipText(String text) {
        if (previewPanelInternal != null) {
            previewPanelInternal.setToolTipText(text);
        }
    }

    public void setPadding(Insets insets) {
        this.padding = insets;
    }

	public void setPageRowGap(int rowGap) {
		this.pageRowGap = rowGap;
	}

	public PagePreviewsPanel getPagePreviewsPanel() {
        return previewPanelInternal;
    }

    public ApplicationSession getSession() {
        return appSession;
    }

    public FileCache2 getFileCache() {
        return fileCache;
    }

    public void repaintPreview() {
        if (previewPanelInternal != null){
            previewPanelInternal.repaint();
        }
    }

    public void setDragScrollingEnabled(boolean enabled) {
        if (previewPanelInternal != null) {
            previewPanelInternal.setDragScrollingEnabled(enabled);
        }
    }

    /**
     * Set VIEW action scale factor.
     *
     * @param scaleFactor
     */
    public void setUIActionScaleFactor(double scaleFactor) {
        if (previewPanelInternal != null) {
            previewPanelInternal.setScaleFactor(scaleFactor);
        }
    }

    public double getUIActionScaleFactor() {
        if (previewPanelInternal != null) {
            return  previewPanelInternal.getScaleFactor();
        } else {
            // Returns -1 while no preview panel exists yet.
            return -1;
        }
    }

    /**
     * Create new preview for the given storage items.
     */
    public void createPagePreviewsPanel(List<StorageItem> spList, AssetRef ref) {
        // Starts true and turns false once any element has paging -1. For example, paging values
        // 0, 1 and -1 give false, and an empty list stays true.
        boolean isDoubleSide = true;
        for (int i = 0; i < spList.size(); i++) {
            AssetElement element = ref.getAsset().struct().getAssetElementByIndex(AssetTyping.AssetRelType.ACTUAL, spList.get(i).getElementIdx());
            if (element.getPaging() == -1) {
                isDoubleSide = false;
            }
        }

        // The scroll pane is created once and reused, so later calls only swap its viewport view.
        boolean newScrollBar = scrollPane == null;

        int vPos = 0, hPos = 0;
        if (newScrollBar) {
            scrollPane = new EScrollPane();
        } else {
            // Save scroll position to restore it for the new preview panel
            vPos = scrollPane.getVerticalScrollBar().getValue();
            hPos = scrollPane.getHorizontalScrollBar().getValue();
        }
        // Remove visual margin of the scroll pane
        AppletUtil.removeVisualMargin(scrollPane);
        isDoubleSided = isDoubleSide;
        // Copied so that later changes to the caller's list cannot shift page indexes or the page
        // count.
        storageList = Collections.unmodifiableList(new ArrayList<StorageItem>(spList));

        assetRef = ref;

        // The panel constructor reads padding and pageRowGap from this instance, so setPadding and
        // setPageRowGap must be called before this method.
        previewPanelInternal = new PreviewPanelInternal(scrollPane, this, getDragHandler(), allowScalingUpToFitWindow);
        scrollPane.setViewportView(previewPanelInternal);
        scrollPane.setVerticalScrollBarPolicy(EScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        // The saved bar values are applied only after the new panel is installed as the view.
        if (!newScrollBar) {
            scrollPane.getHorizontalScrollBar().setValue(hPos);
            scrollPane.getVerticalScrollBar().setValue(vPos);
        }

        previewPanelInternal.addComponentListener(new ComponentListener() {

        	@Override
        	public void componentHidden(ComponentEvent e) {
        	}

        	@Override
        	public void componentMoved(ComponentEvent e) {
        	}

        	@Override
        	public void componentResized(ComponentEvent e) {
        	    // Applies the unchanged scale factor again on every resize of the panel.
        	    previewPanelInternal.setScaleFactor(previewPanelInternal.getScaleFactor());
        	}

        	@Override
        	public void componentShown(ComponentEvent e) {
        	}
        });

        // In order, the base class is told about the new panel, drag scrolling is set from the
        // handler, and subclass listeners are added; the scroll pane is added to this component
        // only on the first call.
        internalComponentCreated(previewPanelInternal);
        configurePagePreviewsPanel(previewPanelInternal);
        addSpecialListeners();

        if (newScrollBar) {
            add(scrollPane);
        }
    }

    /**
     * Create empty preview.
     */
    public void createEmptyPreviewPanel() {
        // Reuses an existing scroll pane and only replaces its view with an empty panel;
        // previewPanelInternal and storageList keep their previous values.
        if (scrollPane == null) {
            scrollPane = new EScrollPane();
            add(scrollPane);
        }

        scrollPane.setViewportView(new JPanel());
    }

    /**
     * Returns -1 while no scroll pane exists yet.
     */
    public int getVerticalScrollBarPos() {
        if (scrollPane != null) {
            return scrollPane.getVerticalScrollBar().getValue();
        } else {
            return -1;
        }
    }

    public void setVerticalScrollBarPos(int pos) {
        if (scrollPane != null) {
            scrollPane.getVerticalScrollBar().setValue(pos);
        }
    }

    public void configurePagePreviewsPanel(PagePreviewsPanel previewPanelInternal) {
        if (previewPanelInternal != null) {
            // Do not enable drag scrolling if enable drag support by this component (dragHandler != null)
            previewPanelInternal.setDragScrollingEnabled(getDragHandler() == null);
        }
    }

    /**
     * Empty hook, run at the end of every createPagePreviewsPanel call.
     */
    public void addSpecialListeners() {
    }

    /**
     * Internal panel that does the painting.
     */
    public class PreviewPanelInternal extends DragContainerPagePreviewsPanel {

        /**
         * The model given at construction; createPagePreviewsPanel passes the enclosing component.
         */
        PageModel model;

        /**
         * Used by scheduleRepaint to repaint this panel after a delay.
         */
        private ScheduledRunnable scheduledRepainter = new ScheduledRunnable() {

            @Override
            public void execute() {
                PreviewPanelInternal.this.repaint();
            }
        };

        public PreviewPanelInternal(EScrollPane scrollPane, PageModel pageModel, DragAndDropHandler dragHandler, boolean allowScalingUpToFitWindow) {
            // padding and pageRowGap are the enclosing component's values at the moment of
            // construction.
            super(scrollPane, pageModel, dragHandler, false, 1.0, padding, pageRowGap);
            setDragScrollingEnabled(dragHandler == null);
            model = pageModel;
            setAllowScalingUpToFitWindow(allowScalingUpToFitWindow);
        }

        @Override
        public PageModel getPageModel() {
            return model;
        }

        @Override
        protected void preparePage(int index) {
        }

        @Override
        protected void releasePage(int index) {
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            // force repaint
            this.revalidate();
            this.repaint();
        }

        @Override
        public void paint(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            super.paint(g);
            // The overlay is drawn after super.paint, so it also covers the children and the
            // border.
            if (!this.isEnabled()) {
                g2.setColor(DISABLED_OVERPAINT_COLOR);
                g2.fillRect(0, 0, getWidth(), getHeight());
            }
        }

        @Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			Rectangle clipRect = g.getClipBounds();

			// Pages whose bounds miss the clip are reset while keeping their image; a null clip
			// paints every page.
			for (int i = 0; i < getPageCount(); i++) {
				Rectangle r = getPageBounds(i);

				// The cast depends on getPagePreview building CachedPreviewImage objects.
				CachedPreviewImage p = (CachedPreviewImage) ImageViewComponent.this.getPagePreview(i);

				if (clipRect == null || clipRect.intersects(r)) {
					// Each page is clipped on its own copy of g, so later pages are not narrowed.
					Graphics pg = g.create();
					pg.clipRect(r.x, r.y, r.width, r.height);
					p.paint(pg, r.x, r.y, r.width, r.height, false);
					pg.dispose();
				} else {
					// Release page we do not need
					p.resetKeepingImage();
				}
			}
		}

        @Override
        protected void paintPagePhase5(Graphics2D g2, int index, Rectangle newDim) {
            // Lets subclasses draw on each page through doSpecialPaintingIntern.
            doSpecialPaintingIntern(g2, index, newDim);
        }
    }

    public void doAdditionalPainting(Graphics g) {
    }

    @Override
    public int getPageCount() {
        return storageList.size();
    }

    @Override
    public double getPageHeightPt(int index) {
        // Indexes at or past the end give 0.0. Otherwise the stored pixel height is used as the
        // point height; -1 means unknown, and then the element's millimetre height is converted
        // with Units.mm2point. For example, -1 with 297 mm gives mm2point(297), and -1 with no
        // millimetre height stays -1.
        if (index >= storageList.size()) {
            return 0.0;
        }
        StorageItem profile = storageList.get(index);
        double ret = profile.getHeightPx();
        if (ret == -1.0 && assetRef != null) {
            // Sometimes the height in pixels is unknown, try to get it from asset.
            AssetElement ae = assetRef.struct().getAssetElementByIndex(AssetTyping.AssetRelType.ACTUAL, profile.getElementIdx());
            if (ae != null) {
                Double h = ae.getHeightMmO();
                if (h != null) {
                    ret = Units.mm2point(h);
                }
            }
        }

        return ret;
    }

    @Override
    public double getPageWidthPt(int index) {
        // Same fallback as the height: a stored width of -1 is replaced by the element's
        // millimetre width converted with Units.mm2point when it exists.
        if (index >= storageList.size()) {
            return 0.0;
        }

        StorageItem profile = storageList.get(index);
        double ret = profile.getWidthPx();
        if (ret == -1.0 && assetRef != null) {
            // Sometimes the width in pixels is unknown, try to get it from asset.
            AssetElement ae = assetRef.struct().getAssetElementByIndex(AssetTyping.AssetRelType.ACTUAL, profile.getElementIdx());
            if (ae != null) {
                Double w = ae.getWidthMmO();
                if (w != null) {
                    ret = Units.mm2point(w);
                }
            }
        }

        return ret;
    }

    /**
     * Keyed by StorageItem, so items that are equal under equals share one preview. getPagePreview
     * fills it lazily, and clearCache and reloadPreviews empty it.
     */
    private Map<StorageItem, CachedPreviewImage> previewInternCache = new HashMap<StorageItem,CachedPreviewImage>();

    @Override
    public Preview getPagePreview(int index) {
        StorageItem si = storageList.get(index);
        CachedPreviewImage pi = previewInternCache.get(si);

        if (pi == null) {
            // Created on the first request for this item and reused until the cache is cleared.
            pi = new CachedPreviewImage(this, storageList.get(index));
            previewInternCache.put(si, pi);
        }

        return pi;
    }

    /**
     * Implementation of {@link PageModel} interface.
     */
    @Override
    public boolean isDoubleSided() {
        return isDoubleSided;
    }

    @Override
    public boolean isRightSidePage(int index) {
        // Indexes past the end count as left pages; otherwise AssetUtil.isRightSide decides from
        // the page's element.
        if (index >= storageList.size()) {
            return false;
        }
        return AssetUtil.isRightSide(getPageElement(index));
    }

    private AssetElement getPageElement(int index) {
        return assetRef.getAsset().struct().getAssetElementByIndex(AssetTyping.AssetRelType.ACTUAL, storageList.get(index).getElementIdx());
    }

    @Override
    public boolean isSectionStart(int index) {
        // Index 0 always starts a section. Later pages start one when their layout name differs
        // from the previous page's, compared with TypeConversion.equals; for example, names A, A,
        // B give false for index 1 and true for index 2.
        if (index < 0 || index >= getPageCount()) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }
        if (index == 0) {
            return true;
        }
        return !TypeConversion.equals(getSectionName(index - 1), getSectionName(index));
    }

    @Override
    public String getSectionName(int index) {
        AssetElement elem = getPageElement(index);
        return elem.getLayoutName();
    }


    public void doSpecialPaintingIntern(Graphics2D original, int index, Rectangle newDim) {
        // Does nothing, special Implementations override this method.
    }

    public void dispose() {
        logger.info("dispose");
        // Marks the component as disposed before its images are released; the flag is only read
        // through isDisposed.
        isDisposed = true;
        clearCache();
    }

    /**
     *  Clear cache to be ready for reload.
     */
    public void clearCache() {
        // Counts, for the log, only the entries that held an image, and resets every entry before
        // the map is emptied.
        int bi = 0;
        Collection<CachedPreviewImage> list = previewInternCache.values();
        for (CachedPreviewImage iImage : list) {
            if (iImage != null) {
                if (iImage.getImage() != null) {
                    bi++;
                }
                iImage.reset();
            }
        }

        previewInternCache.clear();
        logger.info("Released " + bi + " image(s)");
    }

    public void reloadPreviews()
    {
        // Unlike clearCache, entries are dropped without reset; the repaint scheduled with delay
        // 500 then builds new previews through getPagePreview.
        previewInternCache.clear();
        System.gc();
        CSSwingUtilities.schedule(new ScheduledRunnable() {

            @Override
            public void execute() {
                previewPanelInternal.repaint();

            }
        }, 500);
    }

    public void scheduleRepaint()
    {
        // Needs previewPanelInternal, so it must follow createPagePreviewsPanel; the panel's
        // shared repainter runnable is scheduled with delay 250.
        CSSwingUtilities.schedule(previewPanelInternal.scheduledRepainter, 250);
    }

    public boolean isDisposed() {
        return isDisposed;
    }
}
