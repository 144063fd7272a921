/*
 * Base class for the per-type renderers of layout-editor components. It holds the window, parent
 * component and model that each paint pass needs, fonts derived from the parent's font, and
 * scratch rectangles that subclasses overwrite on each call instead of allocating new ones. The
 * static factory picks a renderer by the component's exact class, and callers then run the
 * abstract paint passes with a RenderContext that carries the mode flags and the scale factor.
 * Shared helpers draw plain, double and selected borders and reuse line strokes from a small
 * cache.
 */
package com.evtator.client.javaclient.layouteditor.renderer;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.DocumentComponent;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.client.support.layouteditor.model.Pagearea;
import com.evtator.client.support.layouteditor.model.Snippet;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.Window;
import java.awt.image.BufferedImage;

/**
 * Code to paint single planning boxes and frames inside planning document or preview pane.
 */
public abstract class ComponentRenderer
{
    /**
     * Translucent white (alpha 200 of 255) that washes out the content beneath it while leaving it
     * faintly visible.
     */
    protected static final Color detachedOverpaintColor = new Color(255, 255, 255, 200);

    protected static final Stroke thinLineStroke = new BasicStroke(1);

    /**
     * Fetched once, when the class is first initialised.
     */
    protected static final BufferedImage fallBackImage = AbstractApplication.getInstance().getFileCache2().getFallbackImage();

    protected final Window window;

    protected final Component parentComponent;

    protected final LayoutEditorModel planningModel;

    protected final Font smallTextFont;

    protected final Font smallTextFontBold;

    /**
     * Scratch rectangles overwritten by each paint call, so their contents are valid only until
     * the next call on the same renderer.
     */
    protected final Rectangle rectangleBuf = new Rectangle();

    protected final Rectangle rectangleBuf2 = new Rectangle();

    protected final Rectangle rectangleBuf3 = new Rectangle();

    ComponentRenderer(Window window, Component parentComponent, LayoutEditorModel planningModel)
    {
        this.window = window;
        this.parentComponent = parentComponent;
        this.planningModel = planningModel;

        // Plain and bold 10 pt variants of the parent component's font, fixed at construction.
        smallTextFont = parentComponent.getFont().deriveFont(Font.PLAIN, 10);
        smallTextFontBold = parentComponent.getFont().deriveFont(Font.BOLD, 10);
    }

    /**
     * Per-paint settings supplied by the caller; each concrete context provides the factor that
     * converts model units to pixels.
     */
    public abstract static class RenderContext
    {
        public boolean isHeadlessMode;

        public boolean isImagePaintingMode;

        public boolean isPreviewMode;

        public boolean isSelected;

        public boolean isDetachedPhase;

        public abstract double getScaleFactor();
    }

    /**
     * Matches by class identity rather than instanceof, so a subclass of Box, Pagearea or Snippet
     * gets the ContainerRenderer, as does any other class.
     */
    public static ComponentRenderer createRendererForComponentClass(Class<? extends DocumentComponent> componentClass,
            Window window, Component parentComponent, LayoutEditorModel planningModel)
    {
        if (componentClass == Box.class)
            return new BoxRenderer(window, parentComponent, planningModel);
        if (componentClass == Pagearea.class)
            return new PageareaRenderer(window, parentComponent, planningModel);
        if (componentClass == Snippet.class)
            return new SnippetRenderer(window, parentComponent, planningModel);

        return new ContainerRenderer(window, parentComponent, planningModel);
    }

    public abstract void paintRubbedOffAreas(Graphics2D g2, RenderContext context, DocumentComponent component, Rectangle boundsPx,
            Rectangle pageBoundsPx);

    public abstract void paintComponentBackground(Graphics2D g2, RenderContext context, DocumentComponent component, Rectangle pageBoundsPx);

    public abstract void overpaintDetachedComponent(Graphics2D g2, RenderContext context, DocumentComponent component, Rectangle pageBoundsPx);

    public abstract void paintComponentForeground(Graphics2D g2, RenderContext context, DocumentComponent component, Rectangle pageBoundsPx);

    public abstract void paintComponentBorder(Graphics2D g2, RenderContext context, DocumentComponent component, Rectangle pageBoundsPx);

    public abstract void paintResizeBorder(Graphics2D g2, RenderContext context, DocumentComponent component, Rectangle newBoundsPx);

    protected void paintBorder(Graphics2D g2, RenderContext context, Rectangle boxBounds, Color borderColor, boolean thickBorder)
    {
        // paint border or double border
        g2.setColor(borderColor);
        g2.setStroke(thinLineStroke);
        // Width and height are reduced by one because drawRect covers width + 1 pixels; the thick
        // variant adds a second outline inset by one pixel on each side.
        g2.drawRect(boxBounds.x, boxBounds.y, boxBounds.width - 1, boxBounds.height - 1);
        if (thickBorder)
        {
            g2.drawRect(boxBounds.x + 1, boxBounds.y + 1, boxBounds.width - 2 - 1, boxBounds.height - 2 - 1);
        }
    }

    protected void paintSelectedBorder(Graphics2D g2, RenderContext context, Rectangle boxBounds, Color borderColor)
    {
        // draw with white border and focus indicator
        int x = boxBounds.x;
        int y = boxBounds.y;
        int width = boxBounds.width;
        int height = boxBounds.height;

        int s1 = 5; // focus indicator size
        int s2 = 2; // focus indicator inset to middle of indicator size

        g2.setStroke(thinLineStroke);

        // draw border
        g2.setColor(borderColor);
        g2.drawRect(x, y, width - 1, height - 1);

        // fill focus indicators
        g2.setColor(Color.WHITE);
        // Eight 5 px handles sit at the corners and edge midpoints, starting 2 px before the left
        // or top edge and 4 px before the right or bottom edge so they cover the outline drawn at
        // width - 1; for x = 0 and width = 100 they start at -2, 48 and 96.
        g2.fillRect(x - s2, y - s2, s1, s1);
        g2.fillRect(x + width / 2 - s2, y - s2, s1, s1);
        g2.fillRect(x + width - s2 - s2, y - s2, s1, s1);
        g2.fillRect(x + width - s2 - s2, y + height / 2 - s2, s1, s1);
        g2.fillRect(x + width - s2 - s2, y + height - s2 - s2, s1, s1);
        g2.fillRect(x + width / 2 - s2, y + height - s2 - s2, s1, s1);
        g2.fillRect(x - s2, y + height - s2 - s2, s1, s1);
        g2.fillRect(x - s2, y + height / 2 - s2, s1, s1);

        // draw focus indicator outlines
        g2.setColor(borderColor);
        g2.drawRect(x - s2, y - s2, s1, s1);
        g2.drawRect(x + width / 2 - s2, y - s2, s1, s1);
        g2.drawRect(x + width - s2 - s2, y - s2, s1, s1);
        g2.drawRect(x + width - s2 - s2, y + height / 2 - s2, s1, s1);
        g2.drawRect(x + width - s2 - s2, y + height - s2 - s2, s1, s1);
        g2.drawRect(x + width / 2 - s2, y + height - s2 - s2, s1, s1);
        g2.drawRect(x - s2, y + height - s2 - s2, s1, s1);
        g2.drawRect(x - s2, y + height / 2 - s2, s1, s1);
    }

    protected void getBoundsIncludingBorder(Rectangle boxBounds, Rectangle resultBounds)
    {
        // Grows the box by 2 px on each side, so (10,10,100,50) becomes (8,8,104,54).
        resultBounds.x = boxBounds.x - 2;
        resultBounds.y = boxBounds.y - 2;
        resultBounds.width = boxBounds.width + 4;
        resultBounds.height = boxBounds.height + 4;
    }

    /**
     * Holds up to five strokes, filled in order; no slot is ever replaced.
     */
    private final BasicStroke[] strokeCache = new BasicStroke[5];

    /**
     * First-fit lookup that returns the first cached stroke of this width or fills the first empty
     * slot with a new one; once five distinct widths are cached, every further width gets a fresh
     * uncached stroke on each call. The widths 1, 2, 1 fill two slots, and both calls for width 1
     * return the same stroke.
     */
    protected Stroke createLineStroke(int lineWidth)
    {
        for (int i = 0; i < strokeCache.length; i++)
        {
            BasicStroke stroke = strokeCache[i];
            if (stroke == null)
            {
                return strokeCache[i] = new BasicStroke(lineWidth);
            }
            else if (stroke.getLineWidth() == lineWidth)
            {
                return stroke;
            }
        }
        // Cache is full: create an uncached stroke
        return new BasicStroke(lineWidth);
    }
}
