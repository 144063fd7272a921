/*
 * Paints a page area in the layout editor. The background pass draws a preview image or a white
 * fill, then the rubbed-off areas, then a plain border whose colour depends on modification state.
 * The detached pass fills the whole container subtree as one path, and the border pass draws a
 * selection frame. Each method loads the area's scaled bounds into the inherited rectangleBuf and
 * shifts them by the page's pixel origin, so the buffer's contents last only until the next method
 * fills it. The foreground pass paints nothing.
 */
package com.evtator.client.javaclient.layouteditor.renderer;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.layouteditor.model.ComponentPreview;
import com.evtator.client.support.layouteditor.model.Container;
import com.evtator.client.support.layouteditor.model.DocumentComponent;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.client.support.layouteditor.model.Pagearea;
import com.evtator.client.uisupport.application.FocusableComponent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Window;
import java.awt.geom.GeneralPath;

final class PageareaRenderer extends ContainerRenderer
{
    PageareaRenderer(Window window, Component consumer, LayoutEditorModel planningModel)
    {
        super(window, consumer, planningModel);
    }

    @Override
    public void paintComponentBackground(Graphics2D g2, RenderContext context, DocumentComponent component, Rectangle pageBoundsPx)
    {
        Pagearea pagearea = (Pagearea) component;

        // A page area is painted in only one phase: areas with a detached component in the
        // detached phase, the others in the normal phase. This way each area is drawn once per
        // full repaint.
        if (pagearea.isAnyComponentDetached() != context.isDetachedPhase)
        {
            return;
        }

        Rectangle boundsPx = rectangleBuf;
        pagearea.getScaledBoundsPageInt(context.getScaleFactor(), boundsPx);
        // Scaled bounds are page-relative, so they are shifted into panel pixels. For example, a
        // page at x=40 with the area at scaled x=10 gives x=50.
        boundsPx.x += pageBoundsPx.x;
        boundsPx.y += pageBoundsPx.y;

        // background
        paintContainerBackground(pagearea, g2, context.getScaleFactor(), boundsPx, pageBoundsPx);
        paintRubbedOffAreas(g2, context, pagearea, boundsPx, pageBoundsPx);

        // Preview mode shows the background only, with no border.
        if (context.isPreviewMode)
            return;

        Color color;
        // The !hasState(3) test means only the state 1 or state 2 branch of isModifiedPagearea can
        // pick the modified colour here.
        if (isModifiedPagearea(pagearea) && !context.isDetachedPhase && !context.isImagePaintingMode && !pagearea.hasState(3))
        {
            color = planningModel.getModifiedPageareaBorderColor();
        }
        else
        {
            color = planningModel.getPageareaBorderColor();
        }
        paintBorder(g2, context, boundsPx, color, false);
    }

    /**
     * Without state 3, an area counts as modified if it has state 2 or state 1. With state 3, it
     * counts as modified when its parent lacks state 3.
     */
    private boolean isModifiedPagearea(Pagearea pa)
    {
        if (!pa.hasState(3))
            return pa.hasState(2) || pa.hasState(1);
        return !pa.getParent().hasState(3);
    }

    private void paintContainerBackground(Container container, Graphics2D g2, double scaleFactor, Rectangle boundsPx, Rectangle pageBoundsPx)
    {
        // A container that needs no preview gets no background here, so whatever lies beneath it
        // stays visible.
        if (container.mustPaintPreview())
        {
            ComponentPreview preview = container.getPreview();
            Image image = (preview != null) ? preview.getImage() : null;
            // Image.getWidth and getHeight return -1 while the size is still unknown, so an image
            // that is not yet ready also falls through to the white fill.
            if (image != null && !image.equals(fallBackImage) && image.getWidth(null) > 0 && image.getHeight(null) > 0)
            {
                assert preview != null;
                // clip background
                Shape orgClip = g2.getClip();
                // Clipping to the box keeps a preview that is larger or offset from spilling
                // outside it. The original clip is restored afterwards.
                g2.clip(boundsPx);
                int imageWidth = (int) Math.round(preview.getWidthPt() * scaleFactor);
                int imageHeight = (int) Math.round(preview.getHeightPt() * scaleFactor);
                // Offsets move the image up and left. For example, an X offset of 10 pt at scale 2
                // draws the image 20 px left of the box edge.
                int x = boundsPx.x - (int) Math.round(preview.getXOffsetPt() * scaleFactor);
                int y = boundsPx.y - (int) Math.round(preview.getYOffsetPt() * scaleFactor);
                // parentComponent acts as the ImageObserver, so it is notified as more of the
                // image becomes available.
                g2.drawImage(image, x, y, imageWidth, imageHeight, parentComponent);
                g2.setClip(orgClip);
            }
            else
            {
                // no usable preview image => fill white
                g2.setColor(Color.WHITE);
                g2.fillRect(boundsPx.x, boundsPx.y, boundsPx.width, boundsPx.height);
            }
        }
    }

    /**
     * Reused on every detached overpaint to avoid allocating a new path each time.
     */
    private GeneralPath pathBuf = new GeneralPath();

    @Override
    public void overpaintDetachedComponent(Graphics2D g2, RenderContext context, DocumentComponent component, Rectangle pageBoundsPx)
    {
        Pagearea pagearea = (Pagearea) component;

        // Appended rectangles accumulate, so the path must be emptied before each build.
        pathBuf.reset();
        calculatePageareaTreeShape(pagearea, pageBoundsPx, pathBuf, context.getScaleFactor());

        g2.setColor(detachedOverpaintColor);
        g2.fill(pathBuf);

        // Image painting mode gets only the overpaint, with no border.
        if (!context.isImagePaintingMode)
        {
            // The bounds must be reloaded because calculatePageareaTreeShape left rectangleBuf
            // holding the last visited container's bounds.
            Rectangle boundsPx = rectangleBuf;
            pagearea.getScaledBoundsPageInt(context.getScaleFactor(), boundsPx);
            boundsPx.x += pageBoundsPx.x;
            boundsPx.y += pageBoundsPx.y;
            paintBorder(g2, context, boundsPx, planningModel.getPageareaBorderColor(), false);
        }
    }

    /**
     * Walks the tree depth-first and appends the bounds of this container and of every descendant
     * container as separate subpaths. Non-container children add nothing. Each rectangle is
     * appended before recursing, so reusing rectangleBuf in the recursion is harmless.
     */
    private void calculatePageareaTreeShape(Container container, Rectangle scaledPageBounds, GeneralPath path, double scaleFactor)
    {
        Rectangle bounds = rectangleBuf;
        container.getScaledBoundsPageInt(scaleFactor, bounds);
        bounds.x += scaledPageBounds.x;
        bounds.y += scaledPageBounds.y;

        path.append(bounds, false);

        for (DocumentComponent child : container.getChildComponents())
        {
            if (child.isContainer())
            {
                calculatePageareaTreeShape((Container) child, scaledPageBounds, path, scaleFactor);
            }
        }
    }

    @Override
    public void paintComponentForeground(Graphics2D g2, RenderContext context, DocumentComponent component, Rectangle pageBoundsPx)
    {
    }

    @Override
    public void paintComponentBorder(Graphics2D g2, RenderContext context, DocumentComponent component, Rectangle pageBoundsPx)
    {
        // Components with state 6 get no selection frame.
        if (component.hasState(6))
        {
            return;
        }
        if (context.isSelected && !context.isImagePaintingMode)
        {
            Pagearea pagearea = (Pagearea) component;
            Rectangle boxBounds = rectangleBuf;
            pagearea.getScaledBoundsPageInt(context.getScaleFactor(), boxBounds);
            boxBounds.x += pageBoundsPx.x;
            boxBounds.y += pageBoundsPx.y;
            // The active colour is used only when the window is active and, if the parent is a
            // FocusableComponent, that component is active too. Otherwise the inactive
            // list-selection colour is used.
            boolean isActive = window.isActive();
            if (isActive && parentComponent instanceof FocusableComponent)
            {
                isActive = ((FocusableComponent) parentComponent).isActive();
            }
            Color borderColor;
            if (isActive)
            {
                borderColor = planningModel.getSelectedPageareaBorderColor();
            }
            else
            {
                borderColor = Colors.getListSelectionBackgroundInactive();
            }
            paintSelectedBorder(g2, context, boxBounds, borderColor);
        }
    }

    @Override
    public void paintResizeBorder(Graphics2D g2, RenderContext context, DocumentComponent component, Rectangle newBoundsPx)
    {
        // The resize frame always uses the active selection colour, whatever the focus, and is
        // drawn at the new bounds given by the caller.
        Color borderColor = planningModel.getSelectedPageareaBorderColor();
        paintSelectedBorder(g2, context, newBoundsPx, borderColor);
    }

}
