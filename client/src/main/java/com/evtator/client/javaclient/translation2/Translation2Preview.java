/*
 * Swing panel that shows a translation preview in one of two modes, both built from the shared
 * Translation2Model. In page mode, setup adds one PagePreview per page image and draws the
 * text-box frames over it. In text mode, setup adds one TextPreview that stacks the element
 * previews of the selected text asset. The handle methods rebuild the panel through setup or just
 * repaint it. Positions given in millimetres are turned into pixels by mmToPx, which uses the
 * model's preview scale at 72 dpi, so drawing, hit testing, tooltips and scrolling all use the
 * same coordinates.
 */
package com.evtator.client.javaclient.translation2;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.incopyeditor.TextAssetPreviewUtil;
import com.evtator.client.support.misc.PreviewPreferences;
import com.evtator.client.support.translation.TextBoxInfo;
import com.evtator.client.support.translation.TranslationPreviewInfo;
import com.evtator.client.support.translation2.Translation2Model;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.util.ShadowWrapper;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.support.util.Units;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;

/**
 * Translation2Preview.
 *
 */
public class Translation2Preview extends JPanel implements Scrollable {

    /**
     * Read from the model in each setup call and used by PagePreview.paint for the frame stroke,
     * colours, width and alignment. Preference changes only take effect after setup runs again.
     */
    private PreviewPreferences      previewPreferences;

    /**
     * Baseline resolution for mmToPx and for page images; an image with a different dpi is scaled
     * by previewDPI / dpi to match.
     */
    private static final int        previewDPI = 72;
    private Translation2Component   component;
    private Translation2Model       model;

    /**
     * Constructor.
     */
    public Translation2Preview(Translation2Component component) {
        this.component = component;
        this.model = component.getModel();

        // Children are placed left to right with no gaps, so page positions depend only on the
        // wrapped preview sizes.
        this.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        setup();
    }

    /**
     * Discards all child components and builds them again from the current model, so sizes that
     * depend on the preview scale or the selection are always worked out fresh. The constructor
     * and every handler that changes content come through here.
     */
    public void setup() {
        previewPreferences = model.getPreviewPreferences();

        this.removeAll();

        if (! model.isTextPreviewMode()) {
            // PAGE PREVIEW

            Image[] pagePreviews = model.getPagePreviews();
            int[]    dpis        = model.getPagePreviewDPIs();
            String[] missingPreviewMessages = model.getMissingPagePreviewMessages();

            // A null preview array leaves the panel empty. The page elements, dpis and any
            // missing-preview messages are read at the same index i, so they must be at least as
            // long as pagePreviews.
            if (pagePreviews != null) {
                for (int i = 0; i < pagePreviews.length; i++) {
                    JPanel pagePreviewPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

                    AssetElement pageElement = model.getPageElements().get(i);
                    // Text-box elements whose getParentIdx equals this idx are the ones drawn,
                    // hit-tested and given tooltips on this page.
                    int parentElementIdx = pageElement.getIdx();

                    String missingMessage = (missingPreviewMessages != null ? missingPreviewMessages[i] : null);
                    
                    PagePreview pagePreview = new PagePreview(pageElement, pagePreviews[i], dpis[i], parentElementIdx, missingMessage);
                    ShadowWrapper pagePreviewWrapper = new ShadowWrapper(pagePreview, (i == 0));
                    pagePreviewPanel.add(pagePreviewWrapper);
                    // Each page gets its own panel, so a page's child index in this panel is its
                    // position in pagePreviews. scrollToSelectedTextAsset relies on this when it
                    // calls getComponent(pageIndex).
                    this.add(pagePreviewPanel);
                }
            }
        }
        else {
            // TEXT PREVIEW
            add(new TextPreview());
        }

        this.revalidate();
        this.repaint();
    }

    /**
     * In page mode the selection only changes frame colours. TextPreview fixes its selected index
     * when it is built, so text mode needs a full rebuild.
     */
    public void handleTextAssetSelected() {
        if (!model.isTextPreviewMode()) {
            scrollToSelectedTextAsset();
            repaint();  // required due to frame highlighting
        } else {
            handlePreviewChanged();
            scrollToSelectedTextAsset();
        }
    }

    public void handlePreviewChanged() {
        setup();
    }

    public void handlePreviewScaleChanged() {
        setup();
    }

    /**
     * Builds the content for the first time and then brings the selected text box into view.
     */
    public void handleInitialized() {
        handlePreviewChanged();
        scrollToSelectedTextAsset();
    }
    
    /**
     * Handles checkout (repaint frames)
     */
    public void handleCheckout() {
        // Frame colours in PagePreview.paint depend on who has checked out each asset, so a
        // repaint is enough to show the change.
        repaint();
    }

    // ---------------------------------------------------------------------


    /**
     * Scroll the (selected) text box fully into view.
     */
    private void scrollToSelectedTextAsset() {
        // Text mode has no page layout and no frame positions, so there is nothing to scroll to.
        if (model.isTextPreviewMode()) {
            return;
        }

        TextBoxInfo[] textBoxInfos = model.getTextBoxInfos();
        AssetRef selectedTextAssetRef = model.getSelectedTextAssetRef();

        if (textBoxInfos == null || selectedTextAssetRef == null) {
            return;
        }

        int pageIndex = -1;
        Rectangle textBoxRect = null;

        // Stops at the first TextBoxInfo whose asset matches the selection. Its rectangle is in
        // page pixels, using the same mmToPx conversion as the frames.
        for (int i = 0; i < textBoxInfos.length; i++) {
            if (! textBoxInfos[i].getAssetRef().isEqualID(selectedTextAssetRef)) {
                continue;
            }

            // Gives -1 when the page is not found among its parent's children; the check below
            // then skips scrolling.
            pageIndex = getPageIndex(textBoxInfos[i].getPageElement());

            // This only scrolls to the first of multiple elements of the text asset.
            AssetElement[] elements = textBoxInfos[i].getElements();
            int x = mmToPx(elements[0].getXoffsmm());
            int y = mmToPx(elements[0].getYoffsmm());
            int width = mmToPx(elements[0].getWidthMm());
            int height = mmToPx(elements[0].getHeightMm());
            textBoxRect = new Rectangle(x, y, width, height);
            break;
        }

        // The page index comes from the document structure, while the children come from the
        // preview images. The bounds check keeps a mismatch, such as an empty panel, from causing
        // an index exception.
        if (pageIndex >= 0 && textBoxRect != null && pageIndex < getComponentCount()) {
            Component pageComponent = getComponent(pageIndex);
            ((JComponent) pageComponent).scrollRectToVisible(textBoxRect);
        }
    }

    // ---------------------------------------------------------------------


    private class PagePreview extends JComponent {

        AssetElement pageElement;
        Image image;
        int pageElementIdx;

        String missingPreviewMessage;

        /**
         * Worked out once in the constructor and returned as the preferred, minimum and maximum
         * size, so the layout keeps each page at exactly this size.
         */
        Dimension size;

        /**
         * A dpi of zero or less is treated as 72. With an image, the size is the image's pixel
         * size times the preview scale, adjusted for dpi. Without an image, the page's millimetre
         * size is converted so the placeholder still covers the page area.
         */
        public PagePreview(AssetElement pageElement, Image image, int dpi, int pageElementIdx, String missingPreviewMessage) {
            this.pageElement = pageElement;
            this.image = image;
            this.pageElementIdx = pageElementIdx;
            this.missingPreviewMessage = missingPreviewMessage;

            if (dpi <= 0) {
                dpi = previewDPI;
            }

            if (image != null) {
                int sWidth;
                int sHeight;

                // Example: a 600 px wide image at 150 dpi with scale 1.0 gives 600 * 1.0 * 72 /
                // 150 = 288 px. At 72 dpi the dpi factor is left out.
                if (dpi == previewDPI) {
                    sWidth = (int) (image.getWidth(this) * model.getPreviewScale());
                    sHeight = (int) (image.getHeight(this) * model.getPreviewScale());
                } else {
                    sWidth = (int) (image.getWidth(this) * model.getPreviewScale() * previewDPI / dpi);
                    sHeight = (int) (image.getHeight(this) * model.getPreviewScale() * previewDPI / dpi);
                }

                // AWT Image.getWidth and getHeight return -1 while the size is not yet known, and
                // that shows up here as a negative result.
                if (sWidth < 0 || sHeight < 0) {
                    throw new IllegalArgumentException("Incomplete image (use buffered image!), image class: " + image.getClass().getName());
                }

                this.size = new Dimension(sWidth, sHeight);
            } else {
                int widthPx = Units.mm2Pixel(pageElement.getWidthMm(), model.getPreviewScale(), dpi);
                int heightPx = Units.mm2Pixel(pageElement.getHeightMm(), model.getPreviewScale(), dpi);
                this.size = new Dimension(widthPx, heightPx);
            }

            addMouseListener(new PagePreviewMouseListener());

            // Register tooltips
            ToolTipManager.sharedInstance().registerComponent(this);
            // Fix tool tips for scrolled components
            UIUtilities.fixTooltipsForScrolledComponent(this);
        }

        /**
         * Draws the page image, or else the missing-preview message, and then draws the text-box
         * previews and frames for this page on top of it.
         */
        public void paint(Graphics g) {
            super.paint(g);

            if (this.image != null) {
                g.drawImage(image, 0, 0, this.size.width, this.size.height, this);
            }
            else if (this.missingPreviewMessage != null) {
                g.drawString(this.missingPreviewMessage, 5, g.getFontMetrics().getAscent() + 5);
            }

            //
            // draw textbox outlines
            //
            TextBoxInfo[] textBoxInfos = model.getTextBoxInfos();

            AssetRef selectedTextAssetRef = model.getSelectedTextAssetRef();

            if (textBoxInfos != null) {
                Graphics2D g2 = (Graphics2D) g;
                g2.setStroke(previewPreferences.frameStroke);
                for (int i = 0; i < textBoxInfos.length; i++) {

                    // Colour precedence is: checked out by the current user, then checked out by
                    // another user (any id of zero or more), then selected, then default. For
                    // example, a selected box that another user has checked out gets the
                    // other-user colour.
                    int checkedOutByID = textBoxInfos[i].getAssetRef().getAsset().getCheckedOutBy();
                    if (checkedOutByID == model.getAppSession().getUserID()) {
                        g.setColor(previewPreferences.frameColorCheckedOut);
                    } else if (checkedOutByID >= 0) {
                        g.setColor(previewPreferences.frameColorCheckedOutOther);
                    } else if (selectedTextAssetRef != null && textBoxInfos[i].getAssetRef().isEqualID(selectedTextAssetRef)) {
                        g.setColor(previewPreferences.frameColorSelected);
                    } else {
                        g.setColor(previewPreferences.frameColor);
                    }

                    //
                    // draw frames
                    //
                    AssetElement[] elements = textBoxInfos[i].getElements();
                    for (int j = 0; j < elements.length; j++) {
                        // A text asset can have elements on several pages, and each PagePreview
                        // draws only the elements whose parent is its own page.
                        if (elements[j].getParentIdx() == pageElementIdx) {

                            int x = mmToPx(elements[j].getXoffsmm());
                            int y = mmToPx(elements[j].getYoffsmm());
                            int width = mmToPx(elements[j].getWidthMm());
                            int height = mmToPx(elements[j].getHeightMm());

                            //
                            // draw box preview if available
                            //
                            TranslationPreviewInfo textBoxPreview = model.getTextBoxPreview(elements[j].getIdx());
                            // The element's rendered text preview is scaled into the frame
                            // rectangle. Overset information is painted only on the last box of
                            // the chain, and only when the preview carries any.
                            if (textBoxPreview != null) {
                                g.drawImage(textBoxPreview.getPreview(), x, y, width, height, null);
                                if (textBoxPreview.isLastBox() && textBoxPreview.getOverSetInfoOpt() != null) {
                                    TextAssetPreviewUtil.paintOversetInfo2(ApplicationSession.getSession(), (Graphics2D) g, textBoxPreview.getOverSetInfoOpt(), x, y, width, height);
                                }
                            }
                            
                            String frameAlignment = previewPreferences.frameAlignment;
                            int frameWidth = previewPreferences.frameWidthPx;

                            // Java2D centres a stroke on its path. Example: frameWidth 4 and a box
                            // at x 10, width 100 gives a rectangle at 12 with width 96, so the
                            // stroke stays within 10..110. The outside case moves the stroke
                            // outward in the same way, and any other value draws on the box edge.
                            if ("inside".equals(frameAlignment)) {
                                g2.drawRect(x + frameWidth / 2, y + frameWidth / 2, width - frameWidth, height - frameWidth);
                            } else if ("outside".equals(frameAlignment)) {
                                g2.drawRect(x - frameWidth / 2, y - frameWidth / 2, width + frameWidth, height + frameWidth);
                            } else {
                                g.drawRect(x, y, width, height);
                            }

                        }
                    }
                }
            }

        }

        /**
         * Gives the overset description only when the pointer is inside the overset indicator of
         * an element on this page that is the last box and has overset info. Otherwise it gives
         * null, so no tooltip is shown.
         */
        public String getToolTipText(MouseEvent event) {
            ApplicationSession appSession = ApplicationSession.getSession();
            
            int xx = event.getX();
            int yy = event.getY();

            TextBoxInfo[] textBoxInfos = model.getTextBoxInfos();

            if (textBoxInfos != null) {
                for (int i = 0; i < textBoxInfos.length; i++) {
                    AssetElement[] elements = textBoxInfos[i].getElements();
                    for (int j = 0; j < elements.length; j++) {
                        if (elements[j].getParentIdx() == pageElementIdx) {
                            int x = mmToPx(elements[j].getXoffsmm());
                            int y = mmToPx(elements[j].getYoffsmm());
                            int width = mmToPx(elements[j].getWidthMm());
                            int height = mmToPx(elements[j].getHeightMm());
                            
                            TranslationPreviewInfo textBoxPreview = model.getTextBoxPreview(elements[j].getIdx());
                            
                            if (textBoxPreview == null) {
                                continue;
                            }
                            if (!textBoxPreview.isLastBox()
                                    || textBoxPreview.getOverSetInfoOpt() == null) {
                                continue;
                            }
                            
                            if (TextAssetPreviewUtil.oversetIndicatorBounds(appSession, x, y, width, height).contains(xx, yy)) {
                                return TextAssetPreviewUtil.getOversetInfoText(appSession, textBoxPreview.getOverSetInfoOpt());
                            }
                        }
                        
                    }
                }
            }

            return null;
        }
        
        public Dimension getPreferredSize() {
            return this.size;
        }

        public Dimension getMinimumSize() {
            return this.size;
        }

        public Dimension getMaximumSize() {
            return this.size;
        }

        /**
         * Turns mouse presses on the page into text-asset selection or checkout. It is ignored
         * while any text asset is checked out.
         */
        private class PagePreviewMouseListener extends MouseAdapter {

            public void mousePressed(MouseEvent e) {
            	// disable handling when in text asset add/edit mode
            	if (model.getCheckedOutTextAssetRef() != null) {
					return;
				}

                TextBoxInfo[] textBoxInfos = model.getTextBoxInfos();
                if (textBoxInfos == null) {
                    return;
                }

                // Gives -1 when the press misses every box on this page, and then nothing happens.
                int i = getTextBoxIndex(e.getX(), e.getY());
                if (i >= 0) {
                    if (e.getClickCount() == 1) {
                        AssetRef assetRef = textBoxInfos[i].getAssetRef();
                        
                        // Selection is scheduled only for a different asset that is among the
                        // model's text asset refs; the contains call compares using equals.
                        if (!assetRef.isEqualID(component.getModel().getSelectedTextAssetRef()) && Arrays.asList(component.getModel().getTextAssetRefs()).contains(assetRef)) {
                            component.scheduleSelectTextAssetTask(assetRef);
                        }
                    } else if (e.getClickCount() == 2) {
                        // The checkout action is looked up by key in the component's action
                        // controller. If it is missing or disabled, a double click does nothing.
                        UIAction checkoutAction = component.getContext().getUIActionController().getUIAction("translation2-checkout");
                        if (checkoutAction != null && checkoutAction.isEnabled()) {
                            checkoutAction.actionPerformed(null);
                        }
                    }
                }
            }

            /**
             * Hit test with half-open bounds: a point on a box's right or bottom edge is outside
             * it. When boxes overlap, the lowest TextBoxInfo index wins.
             */
            private int getTextBoxIndex(int x, int y) {
                TextBoxInfo[] textBoxInfos = model.getTextBoxInfos();
                if (textBoxInfos == null) {
                    return -1;
                }

                for (int i = 0; i < textBoxInfos.length; i++) {
                    AssetElement[] elements = textBoxInfos[i].getElements();
                    for (int j = 0; j < elements.length; j++) {
                        if (elements[j].getParentIdx() == pageElementIdx) {
                            int elementX = mmToPx(elements[j].getXoffsmm());
                            int elementY = mmToPx(elements[j].getYoffsmm());
                            int elementWidth = mmToPx(elements[j].getWidthMm());
                            int elementHeight = mmToPx(elements[j].getHeightMm());
                            if (elementX <= x && x < elementX + elementWidth && elementY <= y && y < elementY + elementHeight) {
                                return i;
                            }
                        }
                    }
                }

                return -1;
            }

        }


    }

    // ---------------------------------------------------------------------


    private class TextPreview extends JComponent {

        int       index;
        Dimension size;

        {
            // The selected index is captured when the component is built, so a later selection
            // change only shows after setup creates a new TextPreview.
            this.index = model.getSelectedTextAssetRefIndex();

            int pageHeight = 0;
            int dHeight;
            int pageWidth  = 0;
            int dWidth;

            TextBoxInfo[] boxInfos = model.getTextBoxInfos();
            if (boxInfos != null && this.index >= 0 && this.index < boxInfos.length) {
                TextBoxInfo boxInfo = boxInfos[this.index];
                // Height is the sum of the element heights and width is the widest element.
                // Elements without a preview are skipped, just as paint skips them, so the size
                // matches what is drawn.
                for (AssetElement element: boxInfo.getElements()) {
                    TranslationPreviewInfo textBoxPreview = model.getTextBoxPreview(element.getIdx());
                    if (textBoxPreview != null) {
                        dWidth  = mmToPx(element.getWidthMm());
                        dHeight = mmToPx(element.getHeightMm());
                        pageHeight += dHeight;
                        if(pageWidth < dWidth) {
                            pageWidth = dWidth;
                        }
                    }
                }
            }

            // The extra pixel keeps the right and bottom edges of drawRect visible. A 100 px box
            // outlined from 0 to 100 needs 101 px.
            this.size = new Dimension(pageWidth+1, pageHeight+1);
        }

        /**
         * Stacks the selected asset's element previews from top to bottom at x 0, each with an
         * outline, moving down by each element's height.
         */
        public void paint(Graphics g) {
            super.paint(g);

            Graphics2D g2 = (Graphics2D) g;

            TextBoxInfo[] boxInfos = model.getTextBoxInfos();
            if (boxInfos != null && this.index >= 0 && this.index < boxInfos.length) {
                TextBoxInfo boxInfo = model.getTextBoxInfos()[this.index];
                int dWidth;
                int dHeight;
                int yposition = 0;
                for (AssetElement element: boxInfo.getElements()) {

                    TranslationPreviewInfo textBoxPreview = model.getTextBoxPreview(element.getIdx());
                    if (textBoxPreview != null) {
                        dWidth  = mmToPx(element.getWidthMm());
                        dHeight = mmToPx(element.getHeightMm());
                        g2.drawImage(textBoxPreview.getPreview(), 0, yposition, dWidth, dHeight, null);
                        g2.drawRect(0, yposition, dWidth, dHeight);
                        yposition += dHeight;
                    }
                }
            }

        }

        public Dimension getPreferredSize() {
            return this.size;
        }

        public Dimension getMinimumSize() {
            return this.size;
        }

        public Dimension getMaximumSize() {
            return this.size;
        }

    }


    // ---------------------------------------------------------------------


    private int getPageIndex(AssetElement pageElement) {
        // Gives the page's position among its parent's children, compared by identity, or -1 if
        // the page is not found. This index is used as a child index of the panel.
        AssetElement rootElement = pageElement.struct().getParent();
        List<AssetElement> children = rootElement.struct().getChildSequenceIter().toList();

        for (int i = 0; i < children.size(); i++) {
            if (children.get(i) == pageElement) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Convert mm into px with preferred UI dpi taking into account
     * the current zoom level.
     */
    private int mmToPx(double mm) {
        // Example: 25.4 mm at scale 1.0 and 72 dpi gives about 72 px.
        return Units.mm2Pixel(mm, model.getPreviewScale(), previewDPI);
    }

    // ---------------------------------------------------------------------

    /**
     *  @see javax.swing.Scrollable#getPreferredScrollableViewportSize()
     */
    public Dimension getPreferredScrollableViewportSize() {
        return this.getPreferredSize();
    }

    /**
     *  @see javax.swing.Scrollable#getScrollableBlockIncrement(java.awt.Rectangle, int, int)
     */
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        if (orientation == SwingConstants.VERTICAL) {
            // Scrolls one visible extent minus 16 px, so some context stays in view. A 500 px high
            // viewport moves 484 px.
            return visibleRect.height - 16;
        } else {
            return visibleRect.width - 16;
        }
    }

    /**
     *  @see javax.swing.Scrollable#getScrollableTracksViewportHeight()
     */
    public boolean getScrollableTracksViewportHeight() {
        // False, so the viewport does not stretch the panel to its height and scroll bars appear
        // when the pages are larger.
        return false;
    }

    /**
     *  @see javax.swing.Scrollable#getScrollableTracksViewportWidth()
     */
    public boolean getScrollableTracksViewportWidth() {
        return false;
    }

    /**
     *  @see javax.swing.Scrollable#getScrollableUnitIncrement(java.awt.Rectangle, int, int)
     */
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 16;
    }

    /**
     * Dispose resources of this component (e. g. images contained)
     */
    public void dispose() {
        // Clears the image references held by the PagePreviews before the children are removed.
        disposeImages(this);
        removeAll();
    }

    private void disposeImages(Component c) {

        // Recursion goes down through the wrappers and page panels to reach each nested
        // PagePreview.
        if (c instanceof PagePreview) {
            ((PagePreview) c).image = null;
        }

        if (c instanceof Container) {
            for (int i = 0; i < ((Container) c).getComponentCount(); i++) {
                disposeImages(((Container) c).getComponent(i));
            }
        }

    }

}
