package com.evtator.support.scenegraph;

/**
 * An image loaded from an URL, fitted into a box of fixed size (keeping its proportions, centered);
 * the box is empty until the image has loaded.
 */
public class SGImageNode extends SGNode {

    private final double width;
    private final double height;
    private SGBufferedImage image;

    public SGImageNode(String url, double width, double height) {
        this.width = width;
        this.height = height;
        // Loading starts here, and the platform calls setBufferedImage later, so the box draws
        // nothing until then.
        SGFactory.platform().loadImageAsync(url, this);
    }

    /** Sets the loaded image (null if loading failed). */
    public void setBufferedImage(SGBufferedImage image) {
        this.image = image;
        // Marks the scene dirty so that the loaded image gets drawn.
        changed();
    }

    @Override
    public double getWidth() {
        return width;
    }

    @Override
    public double getHeight() {
        return height;
    }

    @Override
    protected void drawContent(SGGraphics g) {
        // Covers a failed load and keeps a zero image size out of the divisions below.
        if (image == null || image.getWidth() <= 0 || image.getHeight() <= 0) {
            return;
        }
        // Fits the box without distortion. For a 200x100 image in a 50x50 box, f is 0.25, and the
        // image is drawn 50x25 at y offset 13.
        double f = Math.min(width / image.getWidth(), height / image.getHeight());
        int w = (int) Math.round(image.getWidth() * f);
        int h = (int) Math.round(image.getHeight() * f);
        g.drawImage(image, (int) Math.round((width - w) / 2), (int) Math.round((height - h) / 2), w, h);
    }
}
