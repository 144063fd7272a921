/*
 * Immutable preview image together with the full picture's pixel width, height and dpi. Width and
 * height need not match the preview image's size; a crop, for example, sizes them separately.
 */
package com.evtator.client.support.pictureeditor;

import java.awt.Image;

public class Picture {
    private final Image previewImage;
    private final int width;
    private final int height;
    private final double dpi;
    
    public Picture(Image previewImage, int width, int height, double dpi) {
        this.previewImage = previewImage;
        this.width = width;
        this.height = height;
        this.dpi = dpi;
    }
    
    /**
     * Shares the same Image object rather than copying pixels.
     */
    public Picture(Picture picture) {
        this(picture.previewImage, picture.width, picture.height, picture.dpi);
    }

    public Image getPreviewImage() {
        return previewImage;
    }
    
    public int getWidth() {
        return width;
    }
    
    public int getHeight() {
        return height;
    }
    
    public double getDpi() {
        return dpi;
    }
}
