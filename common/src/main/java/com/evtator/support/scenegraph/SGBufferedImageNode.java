/*
 * Shows a ready platform image at its own pixel size, drawn at the node origin.
 */
package com.evtator.support.scenegraph;

/** An image at its size. */
public class SGBufferedImageNode extends SGNode {

    private final SGBufferedImage image;

    public SGBufferedImageNode(SGBufferedImage image) {
        this.image = image;
    }

    @Override
    public double getWidth() {
        return image.getWidth();
    }

    @Override
    public double getHeight() {
        return image.getHeight();
    }

    @Override
    protected void drawContent(SGGraphics g) {
        g.drawImage(image, 0, 0);
    }

    @Override
    protected void drawWithEffect(SGGraphics g, SGEffect effect) {
        // Filters the image itself instead of first drawing the content into the scratch image the
        // base class would create.
        drawFiltered(g, effect, image, 0, 0);
    }
}
