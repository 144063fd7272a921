package com.evtator.support.scenegraph;

/** A line of text; with a maximum width longer text is cut and ends with "...". */
public class SGTextNode extends SGNode {

    private final String text;
    private final SGFont font;
    private final SGPaint paint;

    /** @param maxWidth the maximum width, or a negative value for none */
    public SGTextNode(String text, SGFont font, SGPaint paint, double maxWidth) {
        this.font = font;
        this.paint = paint;
        // A maxWidth of 0 is a limit like any other; only a negative value leaves the text uncut.
        this.text = maxWidth >= 0 ? fit(text, font, maxWidth) : text;
    }

    private static String fit(String text, SGFont font, double maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text;
        }
        int n = text.length();
        // Drops one character at a time until the text plus "..." fits. If even "..." alone is too
        // wide, n reaches 0 and the result is "...", which is then wider than maxWidth.
        while (n > 0 && font.width(text.substring(0, n) + "...") > maxWidth) {
            n--;
        }
        return text.substring(0, n) + "...";
    }

    @Override
    public double getWidth() {
        return font.width(text);
    }

    @Override
    public double getHeight() {
        return font.ascent() + font.descent();
    }

    @Override
    protected void drawContent(SGGraphics g) {
        g.setFont(font);
        g.setPaint(paint);
        g.drawString(text, 0, font.ascent());
    }
}
