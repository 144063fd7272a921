/*
 * Draws an image into a rectangle of any size by cutting the image into a three-by-three grid
 * along its insets. The four corners are copied at their own size, the top and bottom edges
 * stretch horizontally, the side edges stretch vertically, and the centre stretches both ways. A
 * main method opens a test window that shows the effect while resizing.
 */
package com.evtator.client.uisupport.misc;

import com.evtator.client.support.misc.InsetsImageIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Image painter that splits an image into 9 areas to be fully stretchable while keeping the corners fixed.
 */
public class Image9AreaPainter implements AreaPainter {

    private final Image image;
    private final Insets insets;

    /**
     * Takes the icon's image and its public insets field; the icon itself is not kept.
     */
    public Image9AreaPainter(InsetsImageIcon icon) {
        this(icon.getImage(), icon.insets);
    }

    public Image9AreaPainter(Image image, Insets insets) {
        this.image = image;
        this.insets = insets;
    }

    /** Paint the background for the specified size */
    @Override
    public void paint(Graphics2D g, int x, int y, int width, int height) {
        // areas:
        //
        //         0    1      2        3
        //      +----+------+-----+
        //    0 |  0 |   1  |  2  |
        //      +----+------+-----+
        //      |    |      |     |
        //    1 |  3 |  4   |  5  |
        //      |    |      |     |
        //      +----+------+-----+
        //    2 |  6 |   7  |  8  |
        //      +----+------+-----+
        //
        int dx0 = x;
        // Destination columns sit one inset in from each side. For x=0, width 200 and left and
        // right insets of 10, they are 0, 10, 190 and 200.
        int dx1 = x + insets.left;
        int dx2 = x + width - insets.right;
        int dx3 = x + width;
        int sx0 = 0;
        int sx1 = insets.left;
        // Source columns are cut at the same insets inside the image. A 30-pixel-wide image gives
        // 0, 10, 20 and 30, so in the example above its 10-pixel middle strip is stretched to 180
        // pixels. getWidth(null) passes no observer, and AWT reports -1 for an image whose size is
        // not yet known.
        int sx2 = image.getWidth(null) - insets.right;
        int sx3 = image.getWidth(null);

        // Rows follow the same scheme, using the top and bottom insets.
        int dy0 = y;
        int dy1 = y + insets.top;
        int dy2 = y + height - insets.bottom;
        int dy3 = y + height;
        int sy0 = 0;
        int sy1 = insets.top;
        int sy2 = image.getHeight(null) - insets.bottom;
        int sy3 = image.getHeight(null);

        // paint all nine areas
        g.drawImage(image, dx0, dy0, dx1, dy1, sx0, sy0, sx1, sy1, null);  //   0
        // Each drawImage maps one source cell onto the matching destination cell and scales it
        // when the sizes differ. Corner cells have equal source and destination sizes, so they are
        // copied unscaled.
        g.drawImage(image, dx1, dy0, dx2, dy1, sx1, sy0, sx2, sy1, null);  //   1
        g.drawImage(image, dx2, dy0, dx3, dy1, sx2, sy0, sx3, sy1, null);  //   2

        g.drawImage(image, dx0, dy1, dx1, dy2, sx0, sy1, sx1, sy2, null);  //   3
        g.drawImage(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null);  //   4
        g.drawImage(image, dx2, dy1, dx3, dy2, sx2, sy1, sx3, sy2, null);  //   5

        g.drawImage(image, dx0, dy2, dx1, dy3, sx0, sy2, sx1, sy3, null);  //   6
        g.drawImage(image, dx1, dy2, dx2, dy3, sx1, sy2, sx2, sy3, null);  //   7
        g.drawImage(image, dx2, dy2, dx3, dy3, sx2, sy2, sx3, sy3, null);  //   8
    }

    public static void main(String[] args) throws Exception {
        // Loads test.png from this class's package. The Insets order is top, left, bottom, right,
        // so 8-pixel rows and 10-pixel columns stay fixed.
        BufferedImage srcImg = ImageIO.read(Image9AreaPainter.class.getResource("test.png"));
        final Image9AreaPainter painter = new Image9AreaPainter(srcImg, new Insets(8, 10, 8, 10));

        // The frame is built on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                JFrame f = new JFrame("Image9Painter test");
                f.getContentPane().setLayout(new BorderLayout());
                f.getContentPane().add(new JComponent() {
                    @Override
                    public void paint(Graphics g) {
                        // Clears the component to white, then paints with a 10-pixel margin on
                        // each side so the fixed corners stay visible as the window is resized.
                        g.setColor(Color.WHITE);
                        g.fillRect(0, 0, getWidth(), getHeight());
                        painter.paint((Graphics2D)g, 10, 10, getWidth() - 20, getHeight() - 20);
                    }
                });
                f.setSize(600, 400);
                f.setVisible(true);
            }
        });
    }
}
