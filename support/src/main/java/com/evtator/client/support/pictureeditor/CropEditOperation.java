/*
 * Crops a picture in two scales at once. It copies the preview-coordinate crop rectangle out of
 * the preview image and gives the new Picture the full-size crop width and height with the source
 * dpi. The XML records the full-size crop values.
 */
package com.evtator.client.support.pictureeditor;

import com.evtator.support.xml.AXml;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class CropEditOperation implements EditOperation {
    private Rectangle previewCropBounds;
    private int cropX;
    private int cropY;
    private int cropWidth;
    private int cropHeight;

    public CropEditOperation(Rectangle previewCropBounds, int cropX, int cropY, int cropWidth, int cropHeight) {
        this.previewCropBounds = previewCropBounds;
        this.cropX = cropX;
        this.cropY = cropY;
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
    }

    @Override
    public Picture createTargetPicture(Picture sourcePicture) {
        int sx = previewCropBounds.x;
        int sy = previewCropBounds.y;
        int width = previewCropBounds.width;
        int height = previewCropBounds.height;
        // Copies the source region (sx, sy) to (sx + width, sy + height) onto (0, 0) to (width,
        // height) with no scaling; bounds (10, 20, 100, 50) take source x 10 to 110 and y 20 to
        // 70.
        BufferedImage newPreviewImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = newPreviewImage.createGraphics();
        g2.drawImage(sourcePicture.getPreviewImage(), 0, 0, width, height, sx, sy, sx + width, sy + height, null);
        g2.dispose();
        return new Picture(newPreviewImage, cropWidth, cropHeight, sourcePicture.getDpi());
    }

    @Override
    public AXml createOpXml(Picture sourcePicture) {
        // Only the full-size crop values go into the XML; the preview bounds are not written.
        AXml opXml = AXml.createElement("op");
        opXml.put("@op", "crop");
        opXml.put("@cropX", cropX);
        opXml.put("@cropY", cropY);
        opXml.put("@cropWidth", cropWidth);
        opXml.put("@cropHeight", cropHeight);
        return opXml;
    }
}
