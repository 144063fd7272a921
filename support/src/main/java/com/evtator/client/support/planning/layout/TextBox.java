/*
 * Draws one line of text in a single font and color, with horizontal and vertical padding.
 * Preferred height comes from line metrics computed once in the constructor, and preferred width
 * from the graphics' font metrics. The box can shrink down to its padding but never grows past its
 * text. paint draws into a clipped sub-graphics and centers the visible glyphs vertically.
 */
package com.evtator.client.support.planning.layout;

import com.evtator.support.util.GraphicsUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;

/**
 * A Box showing text with a single color and font
 * If necessary, the text will be cut.
 * Vertical filling modes are not supported.
 *
 */
public class TextBox extends AbstractBox {

    private final String text;
    private final Font font;
    private final Color fgColor;
    private final int hpad;
    private final int vpad;

    /**
     * Has a null transform, anti-aliasing and fractional metrics, so the height does not depend on
     * any Graphics2D passed later.
     */
    private final FontRenderContext fontRenderContext = new FontRenderContext(null, true, true);
    private final LineMetrics lineMetrics;

    public TextBox(String text, Font font, Color fgColor) {
        this(text, font, fgColor, 0, 0);
    }

    public TextBox(String text, Font font, Color fgColor, int hpad, int vpad) {
        this.text = text;
        this.font = font;
        this.fgColor = fgColor;
        this.hpad = hpad;
        this.vpad = vpad;

        lineMetrics = font.getLineMetrics("Ag", fontRenderContext);
    }

    @Override
    public int getMinWidth(Graphics2D g) {
        return 2 * hpad;
    }

    @Override
    public int getMaxWidth(Graphics2D g) {
        return getPreferredWidth(g);
    }

    @Override
    public int getPreferredHeight(Graphics2D g) {
        return ((int) lineMetrics.getHeight()) + 2 * vpad;
    }

    @Override
    public int getPreferredWidth(Graphics2D g) {
        return g.getFontMetrics(font).stringWidth(text) + 2 * hpad;
    }

    @Override
    public boolean hasFixedWidth() {
        return false;
    }

    @Override
    public void paint(Graphics2D g) {
        // create a sub-region of g
        g = (Graphics2D) g.create(x, y, width, height);

        // Drawing now uses coordinates relative to the box and is clipped to it. The copy is
        // disposed at the end, so the caller's graphics stay unchanged.
        g.setColor(fgColor);
        g.setFont(font);
        FontRenderContext renderContext = g.getFontRenderContext();

        // visual centered text (no line-lead)
        GlyphVector glyphVector = font.createGlyphVector(renderContext, text);
        final Rectangle2D visualBounds = glyphVector.getVisualBounds();
        // Centers the ink, not the line: getY is the offset of the glyph tops from the baseline.
        // For example, a height of 20, vpad 0, and bounds with y -9 and height 9 give a baseline
        // at 14.5, with ink from 5.5 to 14.5.
        double textY = vpad + (height - visualBounds.getHeight()) / 2 - visualBounds.getY();
        GraphicsUtil.drawStringFit2D(g, text, hpad, (float) textY, width - 2 * hpad);

        g.dispose();
    }
}
