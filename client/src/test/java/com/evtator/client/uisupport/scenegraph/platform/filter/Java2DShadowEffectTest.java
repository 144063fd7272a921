/*
 * Runs the shadow effect over a fully opaque red 10 by 10 image and checks the enlarged canvas and
 * the alpha of chosen pixels.
 */
package com.evtator.client.uisupport.scenegraph.platform.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evtator.client.uisupport.scenegraph.platform.Java2DBufferedImage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class Java2DShadowEffectTest {

    @Test
    public void imageStaysOpaqueAboveAShadowBelowIt() {
        BufferedImage src = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = src.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 10, 10);
        g.dispose();
        Java2DShadowEffect effect = new Java2DShadowEffect(3, 4);
        BufferedImage result = ((Java2DBufferedImage) effect.filter(new Java2DBufferedImage(src))).img;
        // From a 10 by 10 source and these constructor arguments the effect is expected to give 16
        // by 20 with an x offset of -3.
        assertEquals(16, result.getWidth());
        assertEquals(20, result.getHeight());
        assertEquals(-3.0, effect.xOffset(), 0);
        // The source stays opaque red above the shadow. Lower down, alpha lies strictly between 0
        // and 255, while the top-left corner stays fully transparent.
        assertEquals(0xffff0000, result.getRGB(5, 5));
        int shadowAlpha = result.getRGB(8, 15) >>> 24;
        assertTrue(shadowAlpha > 0 && shadowAlpha < 255);
        assertTrue(result.getRGB(1, 12) >>> 24 > 0);
        assertEquals(0, result.getRGB(0, 0) >>> 24);
    }
}
