/*
 * Shows an array of images as pages in a page preview panel, with a scale factor read from and
 * written to the "scale" attribute of an XML preference element. A private page model turns each
 * image's pixel size into points at a dpi value and serves the images as previews. setup swaps the
 * images, then signals the panel. An optional overlay painter draws over the pages, and inside a
 * viewport the panel grows to the viewport's size.
 */
package com.evtator.client.uisupport.util;

import com.evtator.client.support.applet.misc.Disposable;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.Painter;
import com.evtator.client.support.applet.misc.overlay.OverlayComponent;
import com.evtator.client.support.applet.misc.var.IVar;
import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.applet.misc.var.VarChangeListener;
import com.evtator.client.support.asset.data.AssetOwner;
import com.evtator.client.support.layouteditor.model.PageModel;
import com.evtator.client.support.layouteditor.model.Preview;
import com.evtator.client.uisupport.preview.PagePreviewsPanel;
import com.evtator.support.util.Units;
import com.evtator.support.xml.AXml;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JViewport;

public class ImagePreviewPanel extends PagePreviewsPanel implements OverlayComponent, Disposable
{
    /**
     * Same instance that was given to the superclass, kept here so setup can replace its images.
     */
    private final PageModelImpl pageModel;
    private final Var<Float> scaleOption = Var.create(1f);
    private final AXml prefElement;
    
    private Painter overlayPainter;
    
    public ImagePreviewPanel(EScrollPane scrollPane, AXml prefElement)
    {
        // No pages, 72 dpi and single-sided until setup supplies images.
        this(scrollPane, new BufferedImage[0], 72, false, prefElement);
    }
    
    public ImagePreviewPanel(EScrollPane scrollPane, BufferedImage[] images, int dpi, boolean isDoubleSided, AXml prefElement)
    {
        this(scrollPane, new PageModelImpl(images, dpi, isDoubleSided), images, prefElement);
        // The listener is added before the stored scale is written, so the value from the
        // preferences can reach setScaleFactor; a missing attribute yields 1.
        scaleOption.addChangeListener(new VarChangeListener()
        {
            public void varChanged(IVar var)
            {
                setScaleFactor(scaleOption.getValue(1f));
            }
        });
        
        scaleOption.setValue(prefElement.getAttrFloat("scale", 1F));
    }
    
    /**
     * Lets one PageModelImpl be passed to super, which must come first, and also be stored in the
     * field.
     */
    private ImagePreviewPanel(EScrollPane scrollPane, PageModelImpl pageModel, BufferedImage[] images, AXml prefElement)
    {
        super(scrollPane, pageModel);
        this.pageModel = pageModel;
        this.prefElement = prefElement;
    }
    
    public void setup(BufferedImage[] images, int dpi)
    {
        // The model is updated first so that modelHasChangedInEDT sees the new images and dpi; the
        // double-sided flag stays as constructed.
        pageModel.setup(images, dpi);
        modelHasChangedInEDT();
    }
    
    public Var<Float> getScaleOption()
    {
        return scaleOption;
    }
    
    @Override
    public PageModel getPageModel()
    {
        return pageModel;
    }
    
    /**
     * Pages come straight from the in-memory array, so there is nothing to load here or to free in
     * releasePage.
     */
    @Override
    protected void preparePage(int pageIndex)
    {
    }

    @Override
    protected void releasePage(int pageIndex)
    {
    }
    
    @Override
    public void paint(Graphics g)
    {
        // The overlay is drawn after the pages so it appears on top; with no painter, only the
        // pages are drawn.
        super.paint(g);
        if (overlayPainter != null)
        {
            overlayPainter.paint(g, this);
        }
    }
    
    public JComponent getComponent()
    {
        return this;
    }

    public void setOverlayPainter(Painter overlayPainter)
    {
        this.overlayPainter = overlayPainter;
        repaint();
    }
    
    public void repaintOverlay()
    {
        repaint();
    }
    
    @Override
    public Dimension getMinimumSize()
    {
        Dimension d = super.getMinimumSize();
        // Inside a viewport, each dimension is raised to the viewport's, so the panel fills the
        // visible area: a superclass size of 400x300 in a 600x200 viewport gives 600x300.
        if (getParent() instanceof JViewport)
        {
            Dimension pd = getParent().getSize();
            d.width = Math.max(d.width, pd.width);
            d.height = Math.max(d.height, pd.height);
        }
        return d;
    }
    
    @Override
    public Dimension getPreferredSize()
    {
        Dimension d = super.getPreferredSize();
        if (getParent() instanceof JViewport)
        {
            Dimension pd = getParent().getSize();
            d.width = Math.max(d.width, pd.width);
            d.height = Math.max(d.height, pd.height);
        }
        return d;
    }

    @Override
    public void dispose()
    {
        super.dispose();
        savePreferences();
    }

    /**
     * Save preferences relevant to layout
     */
    @Override
    protected void savePreferences()
    {
        super.savePreferences();
        // Superclass preferences are saved first; without a preference element the scale is not
        // stored.
        if (this.prefElement != null)
        {
            this.prefElement.setAttr("scale", scaleOption.getValue(1f));
        }
    }

    /**
     * The page count is the array length, sizes come from pixels and dpi, and there is one unnamed
     * section starting at page 0.
     */
    private static class PageModelImpl implements PageModel, AssetOwner
    {
        private final boolean isDoubleSided;
        private BufferedImage[] images;
        private int dpi;
        
        public PageModelImpl(BufferedImage[] images, int dpi, boolean isDoubleSided)
        {
            this.isDoubleSided = isDoubleSided;
            setup(images, dpi);
        }
        
        public void setup(BufferedImage[] images, int dpi)
        {
            this.images = images;
            this.dpi = dpi;
        }
        
        @Override
        public int getPageCount()
        {
            return images.length;
        }

        @Override
        public double getPageWidthPt(int pageIndex)
        {
            // Pixel width is converted to millimetres at the model's dpi and then to points; an
            // index outside the array gives 0.
            if (pageIndex >= 0 && pageIndex < images.length)
            {
                int px = images[pageIndex].getWidth();
                double mm = Units.pixel2mm(px, 1d, dpi);
                return Units.mm2point(mm);
            }
            return 0d;
        }

        @Override
        public double getPageHeightPt(int pageIndex)
        {
            if (pageIndex >= 0 && pageIndex < images.length)
            {
                int px = images[pageIndex].getHeight();
                double mm = Units.pixel2mm(px, 1d, dpi);
                return Units.mm2point(mm);
            }
            return 0d;
        }

        @Override
        public Preview getPagePreview(final int pageIndex)
        {
            // The returned Preview reads the images field whenever getImage is called, so after
            // setup it returns from the new array; out-of-range indexes give null.
            if (pageIndex >= 0 && pageIndex < images.length)
            {
                return new Preview()
                {
                    @Override
                    public Image getImage()
                    {
                        return images[pageIndex];
                    }
                };
            }
            return null;
        }

        @Override
        public boolean isDoubleSided()
        {
            return isDoubleSided;
        }
        
        @Override
        public boolean isRightSidePage(int pageIndex)
        {
            // All single-sided pages count as right-hand pages; when double-sided, index 0 is a
            // left page and 1 a right page, and out-of-range indexes give false.
            if (!isDoubleSided)
            {
                return true;
            }
            if (pageIndex >= 0 && pageIndex < images.length)
            {
                return (pageIndex % 2) == 1;
            }
            return false;
        }

        @Override
        public boolean isSectionStart(int pageIndex)
        {
            return pageIndex == 0;
        }

        @Override
        public String getSectionName(int pageIndex)
        {
            return null;
        }
    }
}
