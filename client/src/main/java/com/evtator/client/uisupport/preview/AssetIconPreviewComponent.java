/*
 * Shows the icon of one selected asset, scaled down to fit, inside a scroll pane in a docked
 * panel. init builds the scroll pane and registers a selection listener that forwards selections
 * only while the component is visible. selectionChanged sends asset selections to setAssets and
 * element selections to setAssetElements; both end in setAsset, which gets the icon from the
 * application session and installs a new IconPreview as the viewport view. Hiding, clear and
 * dispose all remove the viewport view. init must run before any selection, clear or dispose call,
 * because the scroll pane is created there.
 */
package com.evtator.client.uisupport.preview;

import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetElementSelection;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.Selection;
import com.evtator.client.support.application.SelectionListener;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.docking.ComponentState;
import com.evtator.client.uisupport.swing.AbstractDragAndDropComponent;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;

/**
 * Asset preview component which shows the asset icon.
 */
public class AssetIconPreviewComponent extends AbstractDockableComponent implements AssetPreviewComponent.AssetPreview {

    /** are the asset icons centered in preview or is the position on the top left */
    private final boolean doCenterIcon;
    /**
     * Created in init, so it is null until then, and clearCache would throw a NullPointerException
     * before init.
     */
    protected EScrollPane scrollPane;
    private Icon icon;
    /**
     * Replaced on every setAsset; clearCache only detaches the view from the scroll pane and
     * leaves icon and view set.
     */
    private IconPreview view;

    public AssetIconPreviewComponent(boolean doCenterIcon) {
        super(new JPanel(new BorderLayout()));
        this.doCenterIcon = doCenterIcon;
    }

    @Override
    public void init(ComponentContext context) throws Exception {
        super.init(context);
        JPanel panel = (JPanel) getComponent();

        scrollPane = new EScrollPane();
        // otherwise we get a border with left and top margin!
        AppletUtil.removeVisualMargin(scrollPane);
        panel.add(scrollPane, BorderLayout.CENTER);

        panel.setMinimumSize(new Dimension(0, 0));
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

        // Selections that arrive while hidden are dropped. Hiding also clears the view, so once
        // the component is shown again it stays empty until the next selection.
        context.registerService(SelectionListener.class, new SelectionListener() {
            @Override
            public void selectionChanged(Selection selection) {
                if (getContext().getState().isVisible()) {
                    AssetIconPreviewComponent.this.selectionChanged(selection);
                }
            }
        });
    }

    @Override
    public void componentStateChanged(ComponentState oldState, ComponentState newState) {
        // Only the visible-to-hidden transition acts; becoming visible again does not reload the
        // icon.
        if (oldState.isVisible() && !newState.isVisible()) {
            clearCache();
        }
    }

    public PreviewView getView() {
        return PreviewView.ICON;
    }

    @Override
    public boolean hasPreview() {
        // Returns true even when no icon is currently shown.
        return true;
    }

    @Override
    public void clear() {
        clearCache();
    }

    public void clearCache() {
        scrollPane.setViewportView(null);
    }

    /**
     * Any other selection type is ignored, and the current view stays unchanged.
     */
    void selectionChanged(Selection selection) {
        if (selection instanceof AssetSelection) {
            AssetSelection assetSelection = (AssetSelection) selection;
            AssetRef[] assetRefs = assetSelection.getAssets();
            setAssets(assetRefs);
        } else if (selection instanceof AssetElementSelection) {
            AssetElementSelection elementSelection = (AssetElementSelection) selection;
            AssetElement[] elements = elementSelection.getElements();
            setAssetElements(elements);
        }
    }

    /**
     * Sets the asset references whose icon shall be displayed. Unless exactly one asset is given the preview panel
     * is cleared. 
     * @param assetRefs asset references
     */
    public void setAssets(AssetRef[] assetRefs) {
        // A null array, an empty one or one with several refs clears the preview; for example, two
        // selected assets show nothing.
        if (assetRefs != null && assetRefs.length == 1) {
            clearCache();
            setAsset(assetRefs[0].getAsset());
        } else {
            clear();
        }
    }

    private void setAsset(Asset asset) {
        ApplicationSession appSession = ApplicationSession.getSession();
        icon = appSession.getAssetIcon(asset, 128);
        // A new IconPreview is built for each asset instead of calling setIcon on the old one, so
        // each asset gets a fresh view.
        view = new IconPreview(icon, doCenterIcon);
        scrollPane.setViewportView(view);
    }

    /**
     * Sets the asset elements whose asset icon shall be displayed. If the elements do not all belong to the same asset
     * the preview panel is cleared. 
     * @param elements asset elements
     */
    protected void setAssetElements(AssetElement[] elements) {
        // An empty or null array clears. For several elements, each must equal the first element's
        // asset: elements of assets A, A, A show A, while A, A, B clear at index 2. A single
        // element is shown directly.
        if (elements == null || elements.length == 0) {
            clear();
            return;
        } else if (elements.length > 1) {
            Asset asset = elements[0].getAssetDTO();
            for (int i = 1; i < elements.length; i++) {
                if (!elements[i].getAssetDTO().equals(asset)) {
                    clear();
                    return;
                }
            }
            setAsset(asset);
            return;
        }
        setAsset(elements[0].getAssetDTO());
    }

    @Override
    public void dispose() {
        // Detaches the view before the base class disposes the panel.
        clearCache();
        super.dispose();
    }

    /**
     * Preview component for displaying images.
     */
    public static class IconPreview extends AbstractDragAndDropComponent implements Scrollable {

        /** are the asset icons centered in preview or is the position on the top left */
        private final boolean doCenterIcon;
        /** image to be painted */
        private Icon icon;
        /** padding for image */
        private Insets padding = new Insets(10, 10, 10, 10);

        /**
         * Constructor.
         */
        public IconPreview(Icon icon, boolean doCenterIcon) {
            this.icon = icon;
            this.doCenterIcon = doCenterIcon;
        }

        /**
         * Sets the image to be painted.
         */
        public void setIcon(Icon icon) {
            this.icon = icon;
            revalidate();
            repaint();
        }

        /*
         * @see javax.swing.JComponent#paint(java.awt.Graphics)
         */
        public void paint(Graphics g) {
            // Paints nothing for a missing or zero-sized icon, which also keeps the scale factor
            // below from dividing by zero.
            if (this.icon == null) return;
            int iconWidth = this.icon.getIconWidth();
            int iconHeight = this.icon.getIconHeight();
            if (iconWidth == 0 || iconHeight == 0)
                return;

            Graphics2D g2 = (Graphics2D) g;

            // The viewport's size is used when one is found, so the icon fits the visible area and
            // not the component's own bounds.
            JViewport viewPort = this.findViewPort();
            int width = viewPort != null ? viewPort.getWidth() : this.getWidth();
            int height = viewPort != null ? viewPort.getHeight() : this.getHeight();
            // Takes the smaller of the height and width ratios of the padded area to the icon. For
            // example, a 300x200 viewport and a 560x380 icon give min(180/380, 280/560) =
            // min(0.474, 0.5) = 0.474; the clamp that follows keeps small icons at their natural
            // size.
            double scalefactor = Math.min(
                    (double) (height - this.padding.top - padding.bottom) / iconHeight,
                    (double) (width - this.padding.left - padding.right) / iconWidth);
            // do not scale up
            scalefactor = Math.min(1.0, scalefactor);

            // remember the current transformation state by creating a copy of the graphics
            Graphics2D g2Copy = (Graphics2D) g2.create();
            // set padding offset
            g2Copy.translate(padding.left, padding.top);
            // set scale factor
            g2Copy.scale(scalefactor, scalefactor);

            // The offset comes from the component size and the unscaled icon size. It is passed to
            // the scaled graphics, so it is scaled together with the icon.
            int x = doCenterIcon ? this.getWidth()  / 2 - this.icon.getIconWidth()  / 2 : 0;
            int y = doCenterIcon ? this.getHeight() / 2 - this.icon.getIconHeight() / 2 : 0;
            this.icon.paintIcon(this, g2Copy, x, y);
            // Disposing the copy keeps the translation and scale out of g2, which is used next for
            // the disabled overlay in plain component coordinates.
            g2Copy.dispose();

            // When the component is disabled, a tinted rectangle is laid over the whole component.
            if (!isEnabled()) {
                g2.setColor(ImageViewComponent.DISABLED_OVERPAINT_COLOR);
                g2.fillRect(0, 0, getWidth(), getHeight());
            }
        }

        public Dimension getPreferredSize() {
            if (this.icon == null) return super.getPreferredSize();
            // The natural icon size plus the 10-pixel padding on each side; for example, a 128x128
            // icon gives 148x148.
            return new Dimension(icon.getIconWidth()  + this.padding.left + this.padding.right,
                                 icon.getIconHeight() + this.padding.top  + this.padding.bottom);
        }

        /**
         * Find the viewport in which we are contained (if any), looking at most three parents up.
         */
        private JViewport findViewPort() {
            // Walks at most the parent, the grandparent and the great-grandparent.
            Container component = this.getParent();
            int i = 0;
            while (component != null && i<3) {
                if (component instanceof JViewport)
                    return (JViewport)component;
                component = component.getParent();
                i++;
            }
            return null;
        }

        /*
         * @see javax.swing.Scrollable#getPreferredScrollableViewportSize()
         */
        public Dimension getPreferredScrollableViewportSize() {
            return this.getPreferredSize();
        }

        /*
         * @see javax.swing.Scrollable#getScrollableUnitIncrement(java.awt.Rectangle, int, int)
         */
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            // Unit and block increments are both zero.
            return 0;
        }

        /*
         * @see javax.swing.Scrollable#getScrollableBlockIncrement(java.awt.Rectangle, int, int)
         */
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 0;
        }

        /*
         * @see javax.swing.Scrollable#getScrollableTracksViewportWidth()
         */
        public boolean getScrollableTracksViewportWidth() {
            // Tracking both viewport dimensions makes the viewport size this component to itself,
            // so paint scales the icon to fit instead of the view scrolling.
            return true;
        }

        /*
         * @see javax.swing.Scrollable#getScrollableTracksViewportHeight()
         */
        public boolean getScrollableTracksViewportHeight() {
            return true;
        }
    }
}
