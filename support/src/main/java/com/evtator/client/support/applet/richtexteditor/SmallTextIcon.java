/*
 * Draws a short text string as an icon in one color, optionally inside a rectangle, and reports a
 * baseline so it can sit in line with text. All sizes are measured once in the constructor from
 * the font and a font render context, then reused by the getters and by paintIcon. paintIcon sets
 * the font and color on the Graphics, draws, and restores the caller's color and font.
 */
package com.evtator.client.support.applet.richtexteditor;

import com.evtator.client.support.applet.structureeditor.impl.BaselineIcon;
import com.evtator.client.support.applet.structureeditor.impl.Util;
import com.evtator.client.support.applet.util.CSSwingUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;

/**
 * Implementation to use a small font for an icon.
 */
public class SmallTextIcon implements BaselineIcon {

    private final int GAP = 1;
    private final String text;
    private final Color color;
    private final boolean paintFrame;
    private Font font;
    private int width;
    private int height;
    private int ytextOffset;
    private int descent;

    public SmallTextIcon(String text, Color color, boolean paintFrame, Font font) {
        this.text = text;
        this.color = color;
        this.paintFrame = paintFrame;
        // A null font falls back to the small system font, so measuring below always has a font.
        if (font == null) {
            font = CSSwingUtilities.getSmallSystemFont();
        }
        this.font = font;
        FontRenderContext frc;
        // Without a screen the screen render context cannot be had, so a default context with
        // antialiasing and fractional metrics is used for measuring instead.
        try {
            frc = Util.getScreenFontRenderContext();
        } catch (HeadlessException e) {
            // no screen available - use a default render context
            frc = new FontRenderContext(null, true, true);
        }
        Rectangle2D bounds = font.getStringBounds(text, frc);
        // Width is the rounded text width plus one pixel of gap on each side, and two pixels more
        // when a frame is drawn: text 10.4 wide gives 12, or 14 with a frame.
        this.width = (int)Math.round(bounds.getWidth()) + GAP + GAP;
        if (paintFrame) {
            this.width += GAP+GAP;
        }
        LineMetrics lineMetrics = font.getLineMetrics(text, frc);
        // With ascent 9.2 and descent 2.4, height is round(11.6) + 2 = 14, ytextOffset is 14 - 1 -
        // 2 = 11, and descent is 2.
        this.height = Math.round(lineMetrics.getAscent() + lineMetrics.getDescent()) + GAP + GAP;
        this.ytextOffset = this.height-GAP-Math.round(font.getLineMetrics(text, frc).getDescent());
        this.descent = Math.round(lineMetrics.getDescent());

    }

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return height;
    }

    @Override
    public float getBaseLineOffset() {
        // With the numbers above the baseline lies 12 pixels below the top.
        return this.height - this.descent;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Color origColor = g.getColor();
        Font origFont = g.getFont();

        if (this.paintFrame) {
            g.setColor(this.color);
            // The rectangle starts one pixel in from x and is narrower than the icon width,
            // leaving room for the gaps measured in the constructor.
            g.drawRect(x + 1, y, width-3, height-1);
        }

        g.setFont(font);
        g.setColor(this.color);
        int xx = x + GAP;
        int yy = GAP+y + ytextOffset;
        g.drawString(this.text, xx, yy);
        // The caller's color and font are put back so painting the icon does not change later
        // drawing on the same Graphics.
        g.setColor(origColor);
        g.setFont(origFont);
    }
}
