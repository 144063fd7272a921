/*
 * Mirrors a picture's preview image horizontally or vertically. The flipped picture keeps the
 * source's width, height and dpi, since flipping changes no size, and the XML records the flip
 * with its orientation.
 */
package com.evtator.client.support.pictureeditor;

import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

public class FlipOperation implements EditOperation {
    private Orientation orientation;

    public enum Orientation {
        HORIZONTAL, VERTICAL
    }

    public FlipOperation(Orientation orientation) {
        Check.notNull(orientation, "Orientation must not be null");
        this.orientation = orientation;
    }

    @Override
    public AXml createOpXml(Picture sourcePicture) {
        AXml opXml = AXml.createElement("op");
        opXml.put("@op", "flip");
        // Any value other than HORIZONTAL is written as vertical.
        if (orientation == Orientation.HORIZONTAL) {
            opXml.put("@orientation", "horizontal");
        } else { // VERTICAL
            opXml.put("@orientation", "vertical");
        }
        return opXml;
    }

    @Override
    public Picture createTargetPicture(Picture sourcePicture) {
        Image sourcePreviewImage = sourcePicture.getPreviewImage();
        int previewWidth = sourcePreviewImage.getWidth(null);
        int previewHeight = sourcePreviewImage.getHeight(null);
        // The target image has the preview's own size in ARGB, so transparency survives the copy.
        BufferedImage previewImage = new BufferedImage(previewWidth, previewHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = previewImage.createGraphics();
        int x = 0;
        int y = 0;
        AffineTransform tx = null;
        switch (orientation) {
            case HORIZONTAL:
                // Scaling x by -1 maps x to -x, so drawing at -previewWidth lands the image back
                // on 0 to previewWidth; with width 100, source column 10 is drawn at -90 and ends
                // up at 90.
                tx = AffineTransform.getScaleInstance(-1, 1);
                x = -previewWidth;
                y = 0;
                break;
            case VERTICAL:
                // Same idea on the y axis: drawing at -previewHeight brings the mirrored rows back
                // into view.
                tx = AffineTransform.getScaleInstance(1, -1);
                x = 0;
                y = -previewHeight;
                break;
            default:
                break;
        }
        g2.transform(tx);
        g2.drawImage(sourcePreviewImage, x, y, null);
        g2.dispose();
        // The full-size dimensions and dpi are copied unchanged.
        return new Picture(previewImage, sourcePicture.getWidth(), sourcePicture.getHeight(), sourcePicture.getDpi());
    }
}
