/*
 * Gives a component a preview borrowed from its nearest ancestor that has one, skipping pageareas
 * without a preview. When that ancestor is a page, DefaultResolver finds the page by uid, uses the
 * page's current preview image and bounds, and places the component at its page offset. Otherwise
 * ChildPreviewResolver wraps the ancestor's preview and adds the component's offset relative to
 * that ancestor to the ancestor's own offset, so offsets add up through nested previews. Both
 * resolvers ask for clipping.
 */
package com.evtator.client.support.layouteditor.model;

import java.awt.Image;
import java.awt.geom.Point2D;

final class PreviewResolver
{
    private PreviewResolver()
    {
        throw new IllegalStateException();
    }

    public static ComponentPreview getComponentPreview(DocumentComponent component)
    {
        Container parentWithPreview = findParentComponentWithPreview(component);

        ComponentPreview previewResolver;
        if (parentWithPreview instanceof Page)
        {
            double xOffset = component.getPageOffsetX();
            double yOffset = component.getPageOffsetY();
            previewResolver = new DefaultResolver(component, parentWithPreview, xOffset, yOffset);
        }
        else
        {
            ComponentPreview preview = parentWithPreview.getPreview();
            Point2D.Double offset = new Point2D.Double();
            // Fills the offset with the component's position relative to the ancestor that owns
            // the preview.
            component.getOffsetToPredecessor(parentWithPreview, offset);
            previewResolver = new ChildPreviewResolver(preview, offset.x, offset.y);
        }

        return previewResolver;
    }

    /**
     * Search parent that has a preview attached, skipping pageareas without preview.
     */
    private static Container findParentComponentWithPreview(DocumentComponent component)
    {
        Container parent = component.getParent();
        // Climbs only while the parent is a pagearea without a preview, so the first non-pagearea
        // container ends the walk; for example, a component in pagearea A without a preview,
        // inside pagearea B with one, resolves to B.
        while (parent.isPageareaBox() && parent.getPreview() == null)
        {
            parent = parent.getParent();
        }
        return parent;
    }

    private static final class DefaultResolver implements ComponentPreview
    {
        private final DocumentComponent component;
        /**
         * The uid lets the parent be found again after the component moves into another document,
         * such as a clone.
         */
        private final String originalParentExternalId;
        private final double xOffsetPt;
        private final double yOffsetPt;

        private Container cachedParent;

        public DefaultResolver(DocumentComponent component, Container parent, double xOffsetPt,
                double yOffsetPt)
        {
            this.component = component;
            this.originalParentExternalId = parent.getUid();
            this.xOffsetPt = xOffsetPt;
            this.yOffsetPt = yOffsetPt;
            cachedParent = parent;
        }

        private Container getParent()
        {
            // The lookup is repeated whenever nothing is cached or the component's document has
            // changed; if the uid is missing or names a non-container, the result stays null and
            // the lookup runs again on the next call.
            if (cachedParent == null || cachedParent.getDocument() != component.getDocument())
            {
                DocumentComponent parent = component.getDocument().getComponentByExternalId(originalParentExternalId);
                if (parent == null || !parent.isContainer())
                {
                    cachedParent = null;
                }
                else
                {
                    cachedParent = (Container) parent;
                }
            }
            return cachedParent;
        }

        @Override
        public Image getImage()
        {
            Container parent = getParent();
            if (parent == null)
            {
                return null;
            }

            // The image is read from the parent at each call, so a preview set on the page later
            // still shows up.
            Preview preview = parent.getPreview();
            if (preview == null)
            {
                return null;
            }

            return preview.getImage();
        }

        @Override
        public double getWidthPt()
        {
            Container parent = getParent();
            // The size comes from the parent's current bounds, and 0 when the parent cannot be
            // resolved.
            return (parent != null) ? parent.getBounds().width : 0;
        }

        @Override
        public double getHeightPt()
        {
            Container parent = getParent();
            return (parent != null) ? parent.getBounds().height : 0;
        }

        @Override
        public double getXOffsetPt()
        {
            return xOffsetPt;
        }

        @Override
        public double getYOffsetPt()
        {
            return yOffsetPt;
        }

        @Override
        public boolean mustClip()
        {
            return true;
        }

        @Override
        public String getRelPath()
        {
            return null;
        }
    }

    private static final class ChildPreviewResolver implements ComponentPreview
    {
        private final ComponentPreview preview;

        private final double xOffsetPt;
        private final double yOffsetPt;

        public ChildPreviewResolver(ComponentPreview preview, double xOffsetRel, double yOffsetRel)
        {
            this.preview = preview;

            // Offsets are summed once, when the resolver is built; for example, a wrapped preview
            // offset of 10 pt plus a relative offset of 5 pt gives 15 pt, and later changes to the
            // wrapped offsets do not affect it.
            this.xOffsetPt = preview.getXOffsetPt() + xOffsetRel;
            this.yOffsetPt = preview.getYOffsetPt() + yOffsetRel;
        }

        @Override
        public Image getImage()
        {
            return preview.getImage();
        }

        @Override
        public double getWidthPt()
        {
            return preview.getWidthPt();
        }

        @Override
        public double getHeightPt()
        {
            return preview.getHeightPt();
        }

        @Override
        public double getXOffsetPt()
        {
            return xOffsetPt;
        }

        @Override
        public double getYOffsetPt()
        {
            return yOffsetPt;
        }

        @Override
        public boolean mustClip()
        {
            return true;
        }

        @Override
        public String getRelPath()
        {
            return preview.getRelPath();
        }
    }
}
