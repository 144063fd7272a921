/*
 * Paints a single Box of the layout editor in separate passes that the caller runs through the
 * ComponentRenderer methods: a background pass (preview image, overpaint or info text), a
 * foreground pass (placement-alternative count, lock icon, overset marker) and a border pass
 * (plain, modified, or selected with handles). Each pass recomputes the box's pixel rectangle into
 * the shared rectangleBuf by scaling its page-relative bounds and adding the page origin, so the
 * buffer holds only the current pass's bounds. State flags on the component and the flags in
 * RenderContext decide what each pass draws. The rubbed-off and detached-overpaint passes draw
 * nothing for boxes.
 */
package com.evtator.client.javaclient.layouteditor.renderer;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.incopyeditor.TextAssetPreviewUtil;
import com.evtator.client.support.layouteditor.LayoutEditorSupport;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.ComponentPreview;
import com.evtator.client.support.layouteditor.model.DocumentComponent;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.client.support.layouteditor.model.Placement;
import com.evtator.client.uisupport.application.FocusableComponent;
import com.evtator.support.util.Units;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Window;

import javax.swing.Icon;

/**
 * Code to paint single planning boxes and frames inside planning document or preview pane.
 */
final class BoxRenderer extends ComponentRenderer
{
    /**
     * Looked up once per renderer and may be null, which paintComponentForeground checks before
     * painting it.
     */
    private final Icon placementAlternativesIcon = AbstractApplication.getInstance().getIcon("file");

    private final String LABEL_ID;

    private final String LABEL_INDEX;

    private final Icon ICON_LOCKED;

    /**
     * The two placement labels and the lock icon are read once from the current session, so
     * painting does not look them up for every box.
     */
    BoxRenderer(Window window, Component parentComponent, LayoutEditorModel planningModel)
    {
        super(window, parentComponent, planningModel);
        ApplicationSession appSesson = AbstractApplication.getInstance().getSession();
        LABEL_ID = appSesson.getLocalizedString("layout-editor-placement-label-id");
        LABEL_INDEX = appSesson.getLocalizedString("layout-editor-placement-label-index");
        ICON_LOCKED = appSesson.getIcon("locked");
    }

    @Override
    public void paintRubbedOffAreas(Graphics2D g2, RenderContext context, DocumentComponent component, Rectangle boundsPx, Rectangle pageBoundsPx)
    {
    }

    @Override
    public void paintComponentBackground(Graphics2D g2, RenderContext context, DocumentComponent component, Rectangle pageBoundsPx)
    {
        // A box is drawn only in the pass whose detached-phase flag equals its state 3, so a box
        // with state 3 is painted only in the detached phase and any other box only in the normal
        // phase.
        if (component.hasState(3) != context.isDetachedPhase)
            return;

        Box box = (Box) component;
        Rectangle boxBounds = rectangleBuf;
        // Overwrites the shared buffer with page-relative pixel bounds, which are then shifted by
        // the page origin; with page origin (20,30) and scaled bounds (5,5,100,50) the box is
        // drawn at (25,35,100,50).
        box.getScaledBoundsPageInt(context.getScaleFactor(), boxBounds);

        boxBounds.x += pageBoundsPx.x;
        boxBounds.y += pageBoundsPx.y;

        ComponentPreview preview = box.getPreview();
        Image image = preview != null ? preview.getImage() : null;

        Placement placement = box.getPlacement();

        // A preview counts only if its image reports a positive width and height; AWT reports -1
        // while the size is not yet known. Text boxes in state 10 or 13 never use the preview and
        // fall through to the info text below.
        boolean usePreview = image != null && image.getWidth(null) > 0 && image.getHeight(null) > 0;
        if (box.isTextBox() && box.hasAnyState(new Integer[] { 10, 13 }))
            usePreview = false;

        if (usePreview)
        {
            assert preview != null;
            // An unclipped preview is placed through the placement: its offsets are converted from
            // millimetres to points, its rotation is negated and its scales are passed to
            // paintTransformedImage; with no placement this branch draws nothing.
            if (!preview.mustClip())
            {
                if (placement != null)
                {
                    int pictureWidth = (int) Math.round(preview.getWidthPt());
                    int pictureHeight = (int) Math.round(preview.getHeightPt());
                    double xOffset = Units.mm2point(placement.getXOffsetMm());
                    double yOffset = Units.mm2point(placement.getYOffsetMm());
                    double rotation = -placement.getRotation();
                    double scaleX = placement.getScaleX();
                    double scaleY = placement.getScaleY();
                    LayoutEditorSupport.paintTransformedImage(g2, image, boxBounds, pictureWidth, pictureHeight,
                            xOffset, yOffset, rotation, scaleX, scaleY, context.getScaleFactor());
                }
            }
            else
            {
                // Clip the preview to the box bounds
                assert preview != null;
                // The original clip is saved and restored after drawing so the clip to this box
                // does not carry over to later boxes painted with the same Graphics2D.
                Shape orgClip = g2.getClip();
                g2.clip(boxBounds);

                double scaleFactor = context.getScaleFactor();

                // Size and offset are scaled by the current factor; a 200 pt wide preview at
                // factor 1.5 becomes 300 px wide, and a preview x offset of 10 pt moves it 15 px
                // left of the box edge.
                int pictureWidth = (int) Math.round((preview.getWidthPt() * scaleFactor));
                int pictureHeight = (int) Math.round((preview.getHeightPt() * scaleFactor));

                int x = boxBounds.x - (int) Math.round(preview.getXOffsetPt() * scaleFactor);
                int y = boxBounds.y - (int) Math.round(preview.getYOffsetPt() * scaleFactor);

                g2.drawImage(image, x, y, pictureWidth, pictureHeight, parentComponent);

                g2.setClip(orgClip);
            }

            // State 11 lays the translucent white from ComponentRenderer over the preview, and in
            // the next branch over a box that has no preview.
            if (box.hasState(11))
            {
                g2.setColor(detachedOverpaintColor);
                g2.fillRect(boxBounds.x, boxBounds.y, boxBounds.width, boxBounds.height);
            }
        }
        else if (box.hasState(11))
        {
            g2.setColor(detachedOverpaintColor);
            g2.fillRect(boxBounds.x, boxBounds.y, boxBounds.width, boxBounds.height);
        }
        else if ((box.hasState(10) || box.hasState(13)
                || box.hasState(4)) && placement != null)
        {
            // Paint an info text with asset name, id and element index instead of the preview
            Shape currentClip = g2.getClip();
            // The info text is clipped to the box so long asset names stay inside it, and the box
            // is first washed with the same translucent white.
            g2.clipRect(boxBounds.x, boxBounds.y, boxBounds.width, boxBounds.height);
            g2.setColor(detachedOverpaintColor);
            g2.fillRect(boxBounds.x, boxBounds.y, boxBounds.width, boxBounds.height);
            g2.setColor(Color.BLACK);
            g2.setFont(smallTextFont);
            // The name has its baseline 12 px below the top and the id/index line its baseline 30
            // px below, both 5 px from the left edge.
            g2.drawString(placement.getAssetRef().getName(), boxBounds.x + 5, boxBounds.y + 12);
            g2.drawString("(" + LABEL_ID + " " + placement.getAssetRef().getId() + ", " + LABEL_INDEX + " "
                    + placement.getElementIndex() + ")", boxBounds.x + 5, boxBounds.y + 30);
            g2.setClip(currentClip);
        }
    }

    @Override
    public void overpaintDetachedComponent(Graphics2D g2, RenderContext context, DocumentComponent component, Rectangle pageBoundsPx)
    {
    }

    @Override
    public void paintComponentForeground(Graphics2D g2, RenderContext context, DocumentComponent component, Rectangle pageBoundsPx)
    {
        // Boxes in state 3 get no foreground at all.
        if (component.hasState(3))
            return;

        Box box = (Box) component;
        Rectangle boxBounds = rectangleBuf;
        box.getScaledBoundsPageInt(context.getScaleFactor(), boxBounds);

        boxBounds.x += pageBoundsPx.x;
        boxBounds.y += pageBoundsPx.y;

        // paint icon with the number of placement alternatives
        if (!context.isPreviewMode && !box.hasState(3)
                && !box.isContentLocked())
        {
            // The count badge shows only outside preview mode, on boxes that are not in state 3
            // and whose content is not locked, and only for a count above zero; the icon sits 17
            // px above the bottom edge and the number's baseline 4 px above it.
            int placementAlternativeCount = box.getPlacementAlternativesCount();
            if (placementAlternativeCount > 0)
            {
                if (placementAlternativesIcon != null)
                    placementAlternativesIcon.paintIcon(parentComponent, g2, boxBounds.x + 2,
                            boxBounds.y + boxBounds.height - 17);
                g2.setColor(Color.BLACK);
                g2.setFont(smallTextFontBold);
                g2.drawString(String.valueOf(placementAlternativeCount), boxBounds.x + 6, boxBounds.y + boxBounds.height - 4);
            }
        }

        // Lock icon in the top-left corner, only for state 5 and only when the session supplied an
        // icon.
        if (!context.isPreviewMode && box.hasState(5) && ICON_LOCKED != null)
        {
            ICON_LOCKED.paintIcon(parentComponent, g2, boxBounds.x + 2, boxBounds.y + 2);
        }

        // paint overset
        if (!context.isPreviewMode && box.isTextBox() && planningModel.getPreferences().isShowOverset() && !box.hasNextTextBox())
        {
            // Overset is marked only on a text box with no next box in its chain, and only when
            // the preference is on; a null info means there is nothing to mark.
            TextAssetPreviewUtil.OversetInfo oversetInfo = box.getOversetInfo();
            if (oversetInfo != null)
            {
                ApplicationSession appSession = ApplicationSession.getSession();
                Rectangle boundingBox = rectangleBuf2;
                // The marker area is the box grown by 2 px on each side, then trimmed by 4 px in
                // width and 3 px in height before painting.
                getBoundsIncludingBorder(boxBounds, boundingBox);
                final int width = boundingBox.width - 4;
                final int height = boundingBox.height - 3;
                TextAssetPreviewUtil.paintOversetInfo2(appSession, g2, oversetInfo, boundingBox.x, boundingBox.y, width, height);
            }
        }
    }

    @Override
    public void paintComponentBorder(Graphics2D g2, RenderContext context, DocumentComponent component, Rectangle pageBoundsPx)
    {
        // State 6 suppresses the border entirely; state 3 shows a border only while the box is
        // selected.
        if (component.hasState(6))
            return;

        if (component.hasState(3) && !context.isSelected)
            return;

        Box box = (Box) component;
        Rectangle boxBounds = rectangleBuf;
        box.getScaledBoundsPageInt(context.getScaleFactor(), boxBounds);

        boxBounds.x += pageBoundsPx.x;
        boxBounds.y += pageBoundsPx.y;

        Color borderColor;
        // Image painting uses the default border colour unless in preview mode. A selection uses
        // the selected colour only while the window is active and, if the parent is focus-aware,
        // the parent is too; otherwise it uses the inactive list-selection colour. In every other
        // case preview mode draws no border, state 2 uses the modified colour and the rest use the
        // default.
        if (context.isImagePaintingMode)
        {
            borderColor = context.isPreviewMode ? null : planningModel.getBoxBorderColor();
        }
        else if (context.isSelected)
        {
            boolean isActive = window.isActive();
            if (isActive && parentComponent instanceof FocusableComponent)
                isActive = ((FocusableComponent) parentComponent).isActive();
            borderColor = isActive ? planningModel.getSelectedBoxBorderColor()
                    : Colors.getListSelectionBackgroundInactive();
        }
        else
        {
            if (context.isPreviewMode)
                borderColor = null;
            else if (box.hasState(2))
                borderColor = planningModel.getModifiedBoxBorderColor();
            else
                borderColor = planningModel.getBoxBorderColor();
        }

        // A null colour means no border; a selection outside image painting mode gets the handles,
        // and everything else gets a thin single line.
        if (borderColor != null)
        {
            if (context.isSelected && !context.isImagePaintingMode)
            {
                paintSelectedBorder(g2, context, boxBounds, borderColor);
            }
            else
                paintBorder(g2, context, boxBounds, borderColor, false);
        }
    }

    @Override
    public void paintResizeBorder(Graphics2D g2, RenderContext context, DocumentComponent component, Rectangle newBoundsPx)
    {
        // During a resize the new bounds are always outlined with handles in the selected colour,
        // whatever the component's state.
        Color borderColor = planningModel.getSelectedBoxBorderColor();
        paintSelectedBorder(g2, context, newBoundsPx, borderColor);
    }
}
