package com.evtator.client.uisupport.util;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Panel showing an image at a scale; its preferred size is the scaled image size, so it can be
 * put into a scroll pane.
 */
public class ImagePanel extends JPanel {
    private BufferedImage image;
    private double scale = 1.0;

    /** Shows the image (null for none) at the scale (1.0 for the original size). */
    public void setImage(BufferedImage image, double scale) {
        this.image = image;
        this.scale = scale;
        // The preferred size depends on the image and scale, so the layout must be redone for an
        // enclosing scroll pane to resize its view.
        revalidate();
        repaint();
    }

    @Override
    public Dimension getPreferredSize() {
        if (image == null) {
            return super.getPreferredSize();
        }
        // Rounded up so the last partly covered pixel is not cut off. Example: 101 pixels at scale
        // 0.5 give 50.5, so 51.
        return new Dimension((int) Math.ceil(image.getWidth() * scale), (int) Math.ceil(image.getHeight() * scale));
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (image != null) {
            // Works on a copy so the scale and hint do not carry over to painting the border and
            // children.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2.scale(scale, scale);
            g2.drawImage(image, 0, 0, null);
            g2.dispose();
        }
    }
}
