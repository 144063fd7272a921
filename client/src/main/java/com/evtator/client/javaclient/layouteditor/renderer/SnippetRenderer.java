/*
 * Paints a snippet box. If the snippet refers to an asset, the box is overpainted and the asset's
 * name and id are written inside it in small black text. Unless in preview mode, a border in the
 * modified page area colour follows. The label for the id is localized once, in the constructor.
 */
package com.evtator.client.javaclient.layouteditor.renderer;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.layouteditor.model.DocumentComponent;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.client.support.layouteditor.model.Snippet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Window;

final class SnippetRenderer extends ContainerRenderer
{
    /**
     * Looked up once at construction, so the application session must already exist when the
     * renderer is created.
     */
    private final String LABEL_ID;

    SnippetRenderer(Window window, Component consumer, LayoutEditorModel planningModel)
    {
        super(window, consumer, planningModel);

        ApplicationSession appSession = AbstractApplication.getInstance().getSession();
        LABEL_ID = appSession.getLocalizedString("layout-editor-placement-label-id");
    }

    @Override
    public void paintComponentBackground(Graphics2D g2, RenderContext context, DocumentComponent component, Rectangle pageBoundsPx)
    {
        Snippet snippet = (Snippet) component;

        Rectangle boundsPx = rectangleBuf;
        snippet.getScaledBoundsPageInt(context.getScaleFactor(), boundsPx);
        boundsPx.x += pageBoundsPx.x;
        boundsPx.y += pageBoundsPx.y;

        // paintBackground writes the same bounds back into rectangleBuf, which is the same object
        // as boundsPx, so paintBorder still gets valid bounds.
        paintBackground(snippet, g2, context, boundsPx, pageBoundsPx);

        if (context.isPreviewMode)
            return;

        // Snippets always use the modified colour, unlike page areas, which choose a colour by
        // state.
        Color color = planningModel.getModifiedPageareaBorderColor();
        paintBorder(g2, context, boundsPx, color, false);
    }

    private void paintBackground(Snippet snippet, Graphics2D g2, RenderContext context, Rectangle boundsPx, Rectangle pageBoundsPx)
    {
        AssetRef assetRef = snippet.getAssetRef();
        // A snippet without an asset reference gets no background at all.
        if (assetRef != null)
        {
            Rectangle boxBounds = rectangleBuf;
            snippet.getScaledBoundsPageInt(context.getScaleFactor(), boxBounds);
            boxBounds.x += pageBoundsPx.x;
            boxBounds.y += pageBoundsPx.y;

            Shape currentClip = g2.getClip();
            // clipRect intersects with the current clip, so text wider than the box is cut off at
            // its edge. The old clip is restored at the end.
            g2.clipRect(boxBounds.x, boxBounds.y, boxBounds.width, boxBounds.height);

            // overpaint content
            g2.setColor(detachedOverpaintColor);
            g2.fillRect(boxBounds.x, boxBounds.y, boxBounds.width, boxBounds.height);

            // paint asset name and id
            g2.setColor(Color.BLACK);
            g2.setFont(smallTextFont);
            // Text starts 5 px in from the left. Baselines sit 12 and 30 px below the top, so a
            // box at y=100 puts the name at 112 and the id line at 130.
            g2.drawString(assetRef.getName(), boxBounds.x + 5, boxBounds.y + 12);
            // For an asset with id 42 this prints the localized label and 42 inside parentheses.
            g2.drawString("(" + LABEL_ID + " " + assetRef.getId() + ")", boxBounds.x + 5, boxBounds.y + 30);

            g2.setClip(currentClip);
        }
    }

}
