/*
 * Paints a tag as its name followed by ": " on a filled rectangle; a close tag is only a 2-by-2
 * marker that forces a line break. The constructor measures the text once with the screen font
 * render context and precomputes the width, text position, vertical offset and polygon. paintIcon
 * then only translates the Graphics, fills the polygon and draws the text.
 */
package com.evtator.client.support.applet.structureeditor.impl;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.util.AppletUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;

/**
 * TagIcon for simple text label. Consists of the tag name displayed on a
 * colored background with fitting text colour.
 */
public class LabelTagIcon extends AbstractTagIcon {

    /** Left and right border around the text for the text display area. */
    private static final int TEXT_PAD_X = 2;

    private final Color color;
    private final int width;
    private final int textX;
    private final Polygon polygon;

    /** Vertical offset derived from the difference between font metric height and overall height. */
    private final int tagY;

    public LabelTagIcon(boolean isCloseTag, String name, Color color, Font contentFont) {
        // The content font is passed up as both the tag font and the content font.
        super(isCloseTag, name + ": ", contentFont, contentFont);
        this.color = color;
        FontRenderContext frc = Util.getScreenFontRenderContext();
        TextLayout textLayout = new TextLayout(tagName, contentFont, frc);
        // Example: an advance of 30.4 rounds to 30, plus 2 * 2 padding gives 34, and two pixels on
        // each side make width 38.
        int textWidth = Math.round(textLayout.getAdvance()) + TEXT_PAD_X * 2;
        width = 1 + 1 + textWidth + 1 + 1;
        // Example: overallHeight 22, height 16 and descent 3.4 give 22 - (3 + 16) = 3; when
        // overallHeight is not larger, the label starts at the top.
        tagY = overallHeight > height ? overallHeight - (Math.round(descent) + height) : 0;

        int[] xpoints = new int[4];
        int[] ypoints = new int[4];
        if (isCloseTag) {
            xpoints[0] = 1; ypoints[0] = overallHeight/2 - 1;
            xpoints[1] = 3; ypoints[1] = overallHeight/2 - 1;
            xpoints[2] = 3; ypoints[2] = overallHeight/2 + 1;
            xpoints[3] = 1; ypoints[3] = overallHeight/2 + 1;
            // Close tags draw no text, so textX only needs some value.
            textX = 0;  // not used
        }
        else {
            // Leaves two pixels of margin on the left; with width = textWidth + 4 there are two on
            // the right too.
            int x1 = 1 + 1;
            int x2 = x1 + textWidth;
            xpoints[0] = x1; ypoints[0] = 0;
            xpoints[1] = x2; ypoints[1] = 0;
            xpoints[2] = x2; ypoints[2] = overallHeight;
            xpoints[3] = x1; ypoints[3] = overallHeight;
            textX = x1 + TEXT_PAD_X;
        }
        polygon = new Polygon(xpoints, ypoints, 4);
    }

    @Override
    public int getIconWidth() {
        if (isCloseTag()) {
            return 4;
        }
        return width;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Shifting the origin lets the precomputed polygon and text coordinates be used as they
        // are; the last line undoes it so the caller's Graphics is left as found.
        g.translate(x, y + tagY);
        AppletUtil.setDesktopRenderingHints(g);

        g.setColor(color);
        g.fillPolygon(polygon);

        if (!isCloseTag()) {
            g.setFont(font);
            g.setColor(Colors.getForegroundColor(color));
            // The baseline sits round(descent) above the bottom of the overall height.
            g.drawString(tagName, textX, overallHeight - Math.round(descent));
        }
        g.translate(-x, -y - tagY);
    }

    @Override
    public boolean forceLineBreak() {
        // Open labels stay inline; only the close marker ends the line.
        return isCloseTag();
    }

}
