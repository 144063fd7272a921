package com.evtator.support.util;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingConstants;

/**
 * Drawing of text fitted into a width (cut with "...") or broken into lines within a box.
 * Alignments are the {@link SwingConstants} values: CENTER, LEFT/RIGHT, TOP/BOTTOM.
 */
public class GraphicsUtil {

    private static final String ELLIPSIS = "...";

    private GraphicsUtil() {
    }

    /** Lines of a text broken to a width; lines that do not fit into the height are left out. */
    public static class MultiLineTextLayout {
        private final List<TextLayout> lines;

        MultiLineTextLayout(List<TextLayout> lines) {
            this.lines = lines;
        }

        public int getLineCount() {
            return lines.size();
        }

        public TextLayout getLine(int i) {
            return lines.get(i);
        }

        /** The height of all lines (ascent + descent + leading each). */
        public float getHeight() {
            float h = 0;
            for (TextLayout l : lines) {
                h += l.getAscent() + l.getDescent() + l.getLeading();
            }
            return h;
        }
    }

    /**
     * The text broken into lines of at most <code>width</code> (at spaces, else anywhere) and at
     * line breaks, as many lines as fit into <code>height</code>, at least one.
     */
    public static MultiLineTextLayout getMultiLineTextLayout(FontRenderContext frc, Font font, String text, float width,
            float height) {
        List<TextLayout> lines = new ArrayList<TextLayout>();
        float h = 0;
        // A width that is zero, negative or infinite means no wrapping.
        float wrap = Float.isInfinite(width) || width <= 0 ? Float.MAX_VALUE : width;
        // The -1 limit keeps trailing empty strings, so "a\n" gives the lines "a" and an empty
        // one.
        for (String paragraph : (text == null ? "" : text).split("\r\n|\r|\n", -1)) {
            if (paragraph.isEmpty()) {
                // AttributedString rejects attributes on empty text, and a space still yields a
                // line of normal height.
                paragraph = " ";
            }
            AttributedString as = new AttributedString(paragraph);
            as.addAttribute(TextAttribute.FONT, font);
            LineBreakMeasurer measurer = new LineBreakMeasurer(as.getIterator(), frc);
            while (measurer.getPosition() < paragraph.length()) {
                TextLayout line = measurer.nextLayout(wrap);
                float lh = line.getAscent() + line.getDescent() + line.getLeading();
                // The first line is always kept even if it is taller than the box. After that, the
                // first line that overflows ends the layout and the rest is dropped.
                if (!lines.isEmpty() && h + lh > height) {
                    return new MultiLineTextLayout(lines);
                }
                lines.add(line);
                h += lh;
            }
        }
        return new MultiLineTextLayout(lines);
    }

    public static void drawTextLines(Graphics2D g2, String text, float x, float y, float width, float height,
            int hAlign, int vAlign) {
        MultiLineTextLayout layout = getMultiLineTextLayout(g2.getFontRenderContext(), g2.getFont(), text, width,
                height);
        drawTextLines(g2, layout, x, y, width, height, hAlign, vAlign);
    }

    /** Draws the lines into the box with the given alignments. */
    public static void drawTextLines(Graphics2D g2, MultiLineTextLayout layout, float x, float y, float width,
            float height, int hAlign, int vAlign) {
        float total = layout.getHeight();
        float yy = y;
        // An infinite height keeps top alignment. Any vAlign other than CENTER or BOTTOM is also
        // top.
        if (!Float.isInfinite(height)) {
            if (vAlign == SwingConstants.CENTER) {
                // Text taller than the box makes this start above y.
                yy = y + (height - total) / 2;
            } else if (vAlign == SwingConstants.BOTTOM) {
                yy = y + height - total;
            }
        }
        for (int i = 0; i < layout.getLineCount(); i++) {
            TextLayout line = layout.getLine(i);
            float advance = line.getAdvance();
            float xx = x;
            if (!Float.isInfinite(width)) {
                if (hAlign == SwingConstants.CENTER) {
                    xx = x + (width - advance) / 2;
                } else if (hAlign == SwingConstants.RIGHT) {
                    xx = x + width - advance;
                }
            }
            // yy is the top of the line, and draw() takes the baseline, so the ascent is added
            // first.
            yy += line.getAscent();
            line.draw(g2, xx, yy);
            yy += line.getDescent() + line.getLeading();
        }
    }

    /** The text, cut and ended with "..." if it is wider than <code>width</code>. */
    public static String getStringFit(Graphics2D g2, String text, int width) {
        return fit(g2.getFontMetrics(), text, width);
    }

    /** Draws the text at the baseline point, cut to the width. */
    public static void drawStringFit(Graphics g, String text, int x, int y, int width) {
        if (text != null && !text.isEmpty()) {
            g.drawString(fit(g.getFontMetrics(), text, width), x, y);
        }
    }

    public static void drawStringFit2D(Graphics g, String text, float x, float y, float width) {
        if (text != null && !text.isEmpty()) {
            // The width is truncated to whole pixels for fitting.
            String s = fit(g.getFontMetrics(), text, (int) width);
            if (g instanceof Graphics2D) {
                ((Graphics2D) g).drawString(s, x, y);
            } else {
                g.drawString(s, Math.round(x), Math.round(y));
            }
        }
    }

    /** Draws one line of text vertically centered in the box, cut to its width. */
    public static void drawString2D(Graphics2D g2, String text, float x, float y, int width, int height) {
        if (text == null || text.isEmpty()) {
            return;
        }
        FontMetrics fm = g2.getFontMetrics();
        String s = fit(fm, text, width);
        Rectangle2D bounds = fm.getStringBounds(s, g2);
        // Centers the string bounds in the box. Height 20, bounds 14 and ascent 11 give a baseline
        // of y + 3 + 11.
        float baseline = y + (float) (height - bounds.getHeight()) / 2 + fm.getAscent();
        g2.drawString(s, x, baseline);
    }

    private static String fit(FontMetrics fm, String text, int width) {
        // Null is returned as null, and text that fits is returned unchanged.
        if (text == null || fm.stringWidth(text) <= width) {
            return text;
        }
        // avail is negative when the width is smaller than "..." itself. Then no characters fit
        // and "..." alone is returned, wider than the width.
        int avail = width - fm.stringWidth(ELLIPSIS);
        int end = 0;
        int w = 0;
        // Sums single character widths, so kerning and ligatures are ignored.
        while (end < text.length() && w + fm.charWidth(text.charAt(end)) <= avail) {
            w += fm.charWidth(text.charAt(end));
            end++;
        }
        return text.substring(0, end) + ELLIPSIS;
    }
}
