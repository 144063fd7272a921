/*
 * Rotates a picture by a multiple of 90 degrees, recording the angle in an "op" XML element and
 * building a rotated preview picture. The constructor brings the angle into 0..359 and rejects
 * anything not divisible by 90, so createTargetPicture only meets 0, 90, 180 or 270. For quarter
 * turns both preview and full-size dimensions swap; the source dpi is carried over.
 */
package com.evtator.client.support.pictureeditor;

import com.evtator.support.xml.AXml;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

public class RotateOperation implements EditOperation {
    /** The absolute rotation degrees */
    private int degrees;
    
    /********************************************************************************************
     * Constructor.
     ********************************************************************************************/
    public RotateOperation(int degrees) {
        // Java's % keeps the sign, so -90 stays -90 and becomes 270, while 450 becomes 90; a value
        // such as 45 throws after normalizing.
        degrees %= 360;
        if (degrees < 0) degrees += 360;
        this.degrees = degrees;
        if (degrees % 90 != 0) throw new IllegalArgumentException("Degrees must be divisible by 90");
    }
    
    /********************************************************************************************
     * {@inheritDoc }
     ********************************************************************************************/
    public AXml createOpXml(Picture sourcePicture) {
        AXml opXml = AXml.createElement("op");
        opXml.put("@op", "rotate");
        opXml.put("@degrees", degrees);
        return opXml;
    }

    /********************************************************************************************
     * {@inheritDoc }
     ********************************************************************************************/
    public Picture createTargetPicture(Picture sourcePicture) {
        Image sourcePreviewImage = sourcePicture.getPreviewImage();
        
        int previewWidth, previewHeight;
        int width, height;
        
        // 90 and 270 swap width and height, both for the preview and for the full-size picture.
        if (degrees % 180 == 0) {
            previewWidth = sourcePreviewImage.getWidth(null);
            previewHeight = sourcePreviewImage.getHeight(null);
            width = sourcePicture.getWidth();
            height = sourcePicture.getHeight();
        } else {
            previewWidth = sourcePreviewImage.getHeight(null);
            previewHeight = sourcePreviewImage.getWidth(null);
            width = sourcePicture.getHeight();
            height = sourcePicture.getWidth();
        }
        
        int translateX = 0;
        int translateY = 0;
        
        // Graphics2D applies the later translate to the image first and then the rotation, so
        // these offsets bring the rotated image back into the positive quadrant. For 90 with a
        // 200x100 source, translateY is -100: source (0,0) goes to (0,-100) and rotates to
        // (100,0), and (200,100) ends at (0,200), filling the 100x200 target. For 0 both offsets
        // stay 0.
        switch (degrees) {
        case 90: 
            translateX = 0;
            translateY = -previewWidth;
            break;
        case 180: 
            translateX = -previewWidth;
            translateY = -previewHeight;
            break;
        case 270: 
            translateX = -previewHeight;
            translateY = 0;
            break;
        }
        
        BufferedImage previewImage = new BufferedImage(previewWidth, previewHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = previewImage.createGraphics();
        g2.rotate(degrees / 180.0 * Math.PI);
        g2.translate(translateX, translateY);
        g2.drawImage(sourcePreviewImage, 0, 0, null);
        g2.dispose();
        
        // Only the preview pixels are rotated; the full-size dimensions are just swapped and the
        // source dpi is kept.
        return new Picture(previewImage, width, height, sourcePicture.getDpi());
    }
}
