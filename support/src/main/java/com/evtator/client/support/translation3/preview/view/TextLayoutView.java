/*
 * Shows one java.awt.font.TextLayout as a view, with its metrics rounded to whole pixels and extra
 * leading below.
 */
package com.evtator.client.support.translation3.preview.view;

import com.evtator.client.support.misc.Nd;

import java.awt.Graphics2D;
import java.awt.font.TextLayout;

public class TextLayoutView<T> extends AbstractView<T> {

    private final TextLayout textLayout;
    private final int leading;

    public TextLayoutView(Nd<T> source, TextLayout textLayout, int leading) {
        super(source);
        this.textLayout = textLayout;
        this.leading = leading;
    }

    @Override
    public int width() {
        // TextLayout metrics are floats; each one is rounded on its own so the result fits the
        // integer View measures.
        return Math.round(textLayout.getAdvance());
    }

    @Override
    public int ascent() {
        return Math.round(textLayout.getAscent());
    }

    @Override
    public int descent() {
        // Leading counts as descent, which adds space below the line in any stack that adds
        // heights together.
        return Math.round(textLayout.getDescent()) + leading;
    }

    @Override
    public void layout(int x, int y) {
        setLocation(x, y);
    }

    @Override
    public void paint(Graphics2D g) {
        // TextLayout.draw takes the baseline as its y, which matches the view's own y.
        textLayout.draw(g, x, y);
    }
}
