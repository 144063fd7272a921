/*
 * Shows the preview images of an asset's pages, or of a single element's page, in a scrollable
 * page panel, and serves itself as the PageModel that panel reads. Two registered listeners pass
 * selections on only while the component is visible. selectionChanged chooses setAsset or
 * setAssetElement; these fetch storage items for the configured storage key and hand them to
 * setStorages, which rebuilds the Page list and the double-sided flag and notifies the panel.
 * Images are created lazily in getPagePreview while painting and released by clearCache on hide,
 * clear, reload and dispose. init must run first, because it creates the scroll pane and the image
 * panel and sets the storage key.
 */
package com.evtator.client.uisupport.preview;

import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.ScheduledRunnable;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.AbstractSelectionListener;
import com.evtator.client.support.application.AssetElementSelection;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.Selection;
import com.evtator.client.support.application.SelectionListener;
import com.evtator.client.support.application.TypedSelectionListener;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.layouteditor.model.PageModel;
import com.evtator.client.support.layouteditor.model.Preview;
import com.evtator.client.support.template.TemplateAssetSelection;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.docking.ComponentState;
import com.evtator.client.uisupport.docking.DockableComponentConfig;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.util.TypeConversion;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * Asset preview component which shows multiple preview storages.
 */
public class AssetImagePreviewComponent extends AbstractDockableComponent implements AssetPreviewComponent.AssetPreview, PageModel {

    protected EScrollPane scrollPane;
    protected ImagePanel imagePanel;
    /** list of available page objects which reference preview images or thumbnails */
    protected List<Page> pages = new ArrayList<Page>();
    /**
     * True only when the current pages include both left-side and right-side pages.
     */
    protected boolean isDoubleSided;
    /**
     * Set in init to the thumbnail or the preview database value, and passed to every storage
     * lookup.
     */
    protected String storageKey;
    /**
     * Together with lastSelTime, suppresses an asset selection that comes within 500 ms of an
     * element selection of the same asset.
     */
    private Selection lastSelection;

    private long lastSelTime;

    public AssetImagePreviewComponent() {
        super(new TransparentPanel(new BorderLayout()));
    }

    @Override
    public void init(ComponentContext context) throws Exception {
        super.init(context);
        JComponent panel = getComponent();

        scrollPane = new EScrollPane();

        // otherwise we get a border with left and top margin!
        AppletUtil.removeVisualMargin(scrollPane);

        imagePanel = new ImagePanel(scrollPane, this);
        scrollPane.setViewportView(imagePanel);
        panel.add(scrollPane, BorderLayout.CENTER);

        DockableComponentConfig config = context.getConfig();

        // apply saved configuration
        Double scaleFactor = config.getConfigXml().getAttrDouble("scale-factor");

        // The saved zoom is applied only when the configuration holds a scale-factor attribute.
        if (scaleFactor != null) {
            setScaleFactor(scaleFactor);
        }

        panel.setMinimumSize(new Dimension(0, 0));
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

        // A missing attribute means preview. Any value other than thumbnail or preview is logged
        // and replaced by preview.
        String skey = config.getConfigXml().getAttr("storage-key", StorageItem.StorageItemKey.PREVIEW.getDBValue());

        if (StorageItem.StorageItemKey.THUMBNAIL.getDBValue().equals(skey) || StorageItem.StorageItemKey.PREVIEW.getDBValue().equals(skey)) {
            storageKey = skey;
        } else {
            logger.warning("unsupported storage key '" + skey + "' for component " + this);
            storageKey = StorageItem.StorageItemKey.PREVIEW.getDBValue();
        }

        context.registerService(SelectionListener.class, new SelectionListener() {
            @Override
            public void selectionChanged(Selection selection) {
                if (getContext().getState().isVisible()) {
                    AssetImagePreviewComponent.this.selectionChanged(selection);
                }
            }
        });

        // A second, typed listener receives template asset selections, behind the same visibility
        // check.
        context.registerService(TypedSelectionListener.class, new AbstractSelectionListener<TemplateAssetSelection>(TemplateAssetSelection.class) {
            @Override
            public void selectionChanged(TemplateAssetSelection selection) {
                if (AssetImagePreviewComponent.this.getContext().getState().isVisible()) {
                    AssetImagePreviewComponent.this.selectionChanged(selection);
                }
            }
        });
    }

    @Override
    public void componentStateChanged(ComponentState oldState, ComponentState newState) {
        // Hiding releases the images but keeps the pages, so the images are created again when the
        // panel is next painted while visible.
        if (oldState.isVisible() && !newState.isVisible()) {
            clearCache();
        }
    }

    /**
     * A single preview image area.
     */
    protected class Page {

        /** storage item containing the preview image */
        protected final StorageItem storage;
        /** page width in pt points */
        protected final double widthPt;
        /** page height in pt points */
        protected final double heightPt;
        /** is this the right page sided */
        protected final boolean isRightSide;
        /** cache for the image */
        protected CachedPreviewImage cachedImage;

        /**
         * Constructor.
         * @param storage storage item containing the preview image.
         */
        public Page(StorageItem storage) {
            this.storage = storage;
            // A null storage still counts as a page, as a zero-sized left-side page with no image.
            if (storage == null) {
                widthPt = 0.0;
                heightPt = 0.0;
                isRightSide = false;
            } else {
                // The storage's pixel sizes are used directly as the page size in points.
                widthPt = storage.getWidthPx();
                heightPt = storage.getHeightPx();
                // the page side is taken from the storage's element
                AssetElement element = storage.getElementEx();
                isRightSide = AssetUtil.isRightSide(element);
            }
        }
    }

    /**
     * Preview component for painting the images of all pages.
     */
    protected class ImagePanel extends PagePreviewsPanel {

        /**
         * Constructor.
         */
        protected ImagePanel(EScrollPane scrollPane, PageModel model) {
            super(scrollPane, model);
        }

        @Override
        public PageModel getPageModel() {
            return AssetImagePreviewComponent.this;
        }

        /**
         * Left empty because images are created on demand in getPagePreview while painting.
         */
        @Override
        protected void preparePage(int pageIndex) {
        }

        @Override
        protected void releasePage(int pageIndex) {
        }

        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            Rectangle clipBounds = g.getClipBounds();
            // Only pages whose bounds meet the clip are painted, and a null clip paints them all.
            // For off-screen pages the cached data is reduced, but the image itself is kept.
            for (int i = 0; i < getPageCount(); i++) {
                Rectangle pageBounds = getPageBounds(i);
                // The cast holds because getPagePreview only ever returns the CachedPreviewImage
                // instances it creates, or null.
                CachedPreviewImage p = (CachedPreviewImage) AssetImagePreviewComponent.this.getPagePreview(i);
                if (p != null) {
                    if (clipBounds == null || clipBounds.intersects(pageBounds)) {
                        // The clip is narrowed per page on a copy of the graphics, so each page is
                        // clipped to its own bounds only.
                        Graphics pg = g.create();
                        try {
                            pg.clipRect(pageBounds.x, pageBounds.y, pageBounds.width, pageBounds.height);
                            p.paint(pg, pageBounds.x, pageBounds.y, pageBounds.width, pageBounds.height, false);
                        } finally {
                            pg.dispose();
                        }
                    } else {
                        // reduce cached data
                        p.resetKeepingImage();
                    }
                }
            }
        }
    }

    @Override
    public PreviewView getView() {
        return PreviewView.IMAGE;
    }

    /**
     * Set scale factor.
     *
     * @param scale zoom factor
     */
    public final void setScaleFactor(double scale) {
        // imagePanel is created in init, so a call before init throws a NullPointerException; init
        // itself calls this only after creating the panel.
        imagePanel.setScaleFactor(scale);
    }

    public int getPageCount() {
        return pages.size();
    }

    public double getPageWidthPt(int pageIndex) {
        // Indices past the end return 0.0 rather than throwing, while a negative index still
        // throws from List.get.
        if (pageIndex >= pages.size()) return 0.0;
        return pages.get(pageIndex).widthPt;
    }

    public double getPageHeightPt(int pageIndex) {
        if (pageIndex >= pages.size()) return 0.0;
        return pages.get(pageIndex).heightPt;
    }

    public Preview getPagePreview(int pageIndex) {
        // Returns null while hidden, so painting a hidden component never creates images.
        if (!getContext().getState().isVisible()) return null;
        if (pageIndex >= pages.size())
            return null;

        Page page = pages.get(pageIndex);
        // The image is created on first request; a page with a null storage never gets one.
        if (page.cachedImage == null && page.storage != null) {
            page.cachedImage = new CachedPreviewImage(getComponent(), page.storage);
        }

        return page.cachedImage;
    }

    public boolean isDoubleSided() {
        return isDoubleSided;
    }

    public boolean isRightSidePage(int pageIndex) {
        if (pageIndex >= pages.size()) return false;
        return pages.get(pageIndex).isRightSide;
    }

    /**
     * A page starts a section when its section name differs from the previous page's; names A, A,
     * B give starts at indices 0 and 2.
     */
    public boolean isSectionStart(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= this.getPageCount())
            throw new IndexOutOfBoundsException(String.valueOf(pageIndex));
        if (pageIndex == 0)
            return true;
        return !TypeConversion.equals(this.getSectionName(pageIndex-1),
                                       this.getSectionName(pageIndex));
    }

    public String getSectionName(int pageIndex) {
        AssetElement element = getPageElement(pageIndex);

        if (element == null)
            return null;

        return element.getLayoutName();
    }

    private AssetElement getPageElement(int pageIndex) {
        // A page with no storage has no element and so no section name.
        if (pages.get(pageIndex).storage == null) {
            return null;
        }
        return pages.get(pageIndex).storage.getElementEx();
    }

    @Override
    public boolean hasPreview() {
        return !pages.isEmpty();
    }

    public void clear() {
        // Does nothing when there are no pages, so repeated clears do not notify the panel again.
        if (pages.size() > 0) {
            clearCache();
            pages.clear();
            isDoubleSided = false;
            imagePanel.modelHasChanged();
        }
    }

    /**
     * Clears previously cached preview data.
     */
    public void clearCache() {
        // Resets each cached image and drops the reference, so the next paint creates it again.
        for (Page page : pages) {
            CachedPreviewImage p = page.cachedImage;
            if (p != null) {
                p.reset();
                page.cachedImage = null;
            }
        }
    }

    /**
     * Reload all preview images.
     */
    public void reloadPreviews() {
        // Does nothing while hidden, since images are not created then anyway.
        if (!getContext().getState().isVisible()) return;

        this.clearCache();

        // after a delay, repaint to reload the preview images
        System.gc();
        // After 500 ms the panel is repainted; painting calls getPagePreview, which creates the
        // cleared images again.
        CSSwingUtilities.schedule(new ScheduledRunnable() {
            public void execute() {
                imagePanel.repaint();
            }
        }, 500);
    }

    void selectionChanged(Selection selection) {
        // Zero or several selected items clear the preview and forget the last selection.
        if (selection.size() != 1) {    // clear if more or none asset-elements were selected ...
            clear();
            lastSelection = null;
            return;
        }

        long tempTime = System.currentTimeMillis();
        Object selectedObject = selection.getSelectedItems().iterator().next();
        // Selection classes are compared by exact class, so subclasses take none of these
        // branches.
        if (selection.getSelectionClass() == AssetElementSelection.class) {
            setAssetElement((AssetElement) selectedObject);
        } else if (selection.getSelectionClass() == AssetSelection.class) {
            // Example: an element of asset 42 is selected and 200 ms later asset 42 itself is
            // selected; the asset selection is absorbed and the element's page stays shown. Asset
            // 43, or any selection after 500 ms, loads the full asset.
            if (lastSelection != null && lastSelection.getSelectionClass() == AssetElementSelection.class
                    && (tempTime - lastSelTime) < 500) {
                AssetRef assetRef = (AssetRef) selectedObject;
                if (lastSelection.getSelectedItems().iterator().hasNext()) {
                    Object lastSelectedObject = lastSelection.getSelectedItems().iterator().next();
                    AssetElement assetElem = (AssetElement) lastSelectedObject;
                    if (assetElem.getAssetId() == assetRef.getId()) {
                        // asset is also included in selection of new element, don't handle selection change
                        lastSelection = selection;
                        lastSelTime = tempTime;
                        return;
                    }
                } else {
                    // When the last selection was empty, the warning is logged and the new asset
                    // is loaded anyway.
                    logger.warning("The last selection set is empty!");
                }
                // different asset, reset
                setAsset(assetRef);
            } else {
                setAsset((AssetRef) selectedObject);
            }
        } else if (selection.getSelectionClass() == TemplateAssetSelection.class) {
            setAsset((AssetRef) selectedObject);
        }
        // Recorded for every single-item selection, including classes that change nothing on
        // screen.
        lastSelection = selection;
        lastSelTime = tempTime;
    }

    /**
     * Sets the asset whose pages' preview storages are shown.
     *
     * @param assetRef asset to preview
     */
    public void setAsset(AssetRef assetRef) {
        clearCache();

        Asset asset = assetRef.getAsset();
        // Installs the image panel as the viewport view again before the pages are loaded.
        scrollPane.setViewportView(imagePanel);

        StorageItem[] storages = AssetPermissionManager.getPreviewStoragesOfAllPages(asset, storageKey);
        setStorages(storages);
    }

    /**
     * Sets page data for preview.
     *
     * @param element element to display preview for
     */
    private void setAssetElement(AssetElement element) {
        clearCache();

        // A single element becomes a one-page list; a null storage makes setStorages clear the
        // preview.
        StorageItem storage = AssetPermissionManager.getPreviewStorage(element, storageKey);
        setStorages(new StorageItem[]{storage});
    }

    /**
     * Sets the pages' storage items to be previewed.
     * @param storages one storage item per page
     */
    protected void setStorages(StorageItem[] storages) {
        // When every entry is null the preview is cleared; for example, [null, null] shows
        // nothing. Otherwise null entries stay as empty pages.
        boolean havePreviewStorage = false;
        for (StorageItem storage : storages) {
            if (storage != null) {
                havePreviewStorage = true;
                break;
            }
        }
        if (!havePreviewStorage) {
            clear();
            return;
        }

        // The old pages are dropped here without resetting their images, which is why setAsset and
        // setAssetElement call clearCache first.
        pages.clear();
        boolean haveLeftSidePages = false;
        boolean haveRightSidePages = false;

        for (StorageItem storage : storages) {
            Page page = new Page(storage);
            pages.add(page);
            if (page.isRightSide) {
                haveRightSidePages = true;
            } else {
                haveLeftSidePages = true;
            }
        }

        // Pages left, right, left give a double-sided layout; all right-side pages do not.
        isDoubleSided = haveLeftSidePages && haveRightSidePages;
        imagePanel.modelHasChanged(); // force a layout update and page reload
    }

    @Override
    public void componentResized() {
        // Setting the current scale again makes the panel lay out for the new size.
        imagePanel.setScaleFactor(imagePanel.getScaleFactor());
    }

    @Override
    public void dispose() {
        // The cached images are released before the page list is emptied, because clearCache only
        // reaches images through the pages.
        clearCache();
        pages.clear();
        super.dispose();
    }
}
