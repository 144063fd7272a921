/*
 * Renders generic container components. Every pass is empty except the rubbed-off pass, which
 * marks where moved child components used to be by filling their original bounds with a nearly
 * opaque white. The factory in ComponentRenderer returns this renderer for any component class it
 * does not match by exact class.
 */
package com.evtator.client.javaclient.layouteditor.renderer;

import com.evtator.client.support.layouteditor.model.Container;
import com.evtator.client.support.layouteditor.model.DocumentComponent;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Code to paint single planning boxes and frames inside planning document or preview pane.
 */
class ContainerRenderer extends ComponentRenderer
{
    ContainerRenderer(Window window, Component parentComponent, LayoutEditorModel planningModel)
    {
        super(window, parentComponent, planningModel);
    }

    /**
     * Alpha 230 of 255, more opaque than the 200 used by the shared detached overpaint colour.
     */
    protected static final Color detachedContainerOverpaintColor = new Color(255, 255, 255, 230);

    @Override
    public void overpaintDetachedComponent(Graphics2D g2, RenderContext context, DocumentComponent component, Rectangle pageBoundsPx)
    {
    }

    @Override
    public void paintComponentBackground(Graphics2D g2, RenderContext context, DocumentComponent component, Rectangle pageBoundsPx)
    {
    }

    @Override
    public void paintComponentForeground(Graphics2D g2, RenderContext context, DocumentComponent component, Rectangle pageBoundsPx)
    {
    }

    @Override
    public void paintComponentBorder(Graphics2D g2, RenderContext context, DocumentComponent component, Rectangle pageBoundsPx)
    {
    }

    @Override
    public void paintRubbedOffAreas(Graphics2D g2, RenderContext context, DocumentComponent component, Rectangle boundsPx, Rectangle pageBoundsPx)
    {
        // A null list means no child has moved, and nothing is painted.
        List<Container.MovedComponent> movedComponents = ((Container) component).getMovedChildComponents();
        if (movedComponents != null)
        {
            double scaleFactor = context.getScaleFactor();
            for (Container.MovedComponent movedComponent : movedComponents)
            {
                Rectangle2D.Double bounds = movedComponent.originalBounds;

                // Original bounds are relative to the container; each is scaled and rounded on its
                // own, then offset by the container's pixel origin in boundsPx, so x = 10 at
                // factor 1.5 fills from boundsPx.x + 15. Because width and height are rounded
                // separately, adjacent areas can be off by a pixel.
                int x = (int) Math.round(bounds.x * scaleFactor);
                int y = (int) Math.round(bounds.y * scaleFactor);
                int width = (int) Math.round(bounds.width * scaleFactor);
                int height = (int) Math.round(bounds.height * scaleFactor);

                g2.setColor(detachedContainerOverpaintColor);
                g2.fillRect(boundsPx.x + x, boundsPx.y + y, width, height);
            }
        }
    }

    @Override
    public void paintResizeBorder(Graphics2D g2, RenderContext context, DocumentComponent component, Rectangle newBoundsPx)
    {
    }
}
