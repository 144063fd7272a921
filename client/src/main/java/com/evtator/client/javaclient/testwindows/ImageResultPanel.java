/*
 * Shows response bytes as a picture in a scrollable image panel. It is one of the result panels
 * that the URL test window offers data to in turn. setup returns true only after the bytes have
 * been decoded and handed to the panel. A false return lets the caller try the next panel.
 */
package com.evtator.client.javaclient.testwindows;

import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.uisupport.util.ImagePanel;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * ResultPanel to display images.
 */
public class ImageResultPanel extends JPanel implements ResultPanel {

    private static final Logger logger = MiscUtil.getLogger();

    private ImagePanel imagePanel;

    public ImageResultPanel() {
        super(new BorderLayout());
        imagePanel = new ImagePanel();
        add(new EScrollPane(imagePanel), BorderLayout.CENTER);
    }

    @Override
    public String key() {
        return "image";
    }

    @Override
    public JComponent component() {
        return this;
    }

    @Override
    public boolean setup(byte[] data, String contentType) {

        // A null content type means the type is unknown, so decoding is still attempted. Any other
        // type outside image/ is refused without reading the bytes.
        if (contentType == null || contentType.startsWith("image/")) {

            try {
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
                // ImageIO.read returns null instead of throwing when no installed reader
                // recognizes the bytes, so such data is reported as not an image.
                if (img == null) {
                    return false;
                }
                imagePanel.setImage(img, 1.0);
                return true;

            } catch (Exception e) {

                // Decoding errors are logged and turned into false, so the caller's dispatch goes
                // on to the next panel instead of failing.
                logger.log(Level.SEVERE, "Could not load image", e);
                return false;
            }
        } else {

            return false;
        }
    }
}
