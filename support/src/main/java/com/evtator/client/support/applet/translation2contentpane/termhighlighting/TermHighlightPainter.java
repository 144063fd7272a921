/*
 * Paints a term highlight by filling the given rectangle with one shared background colour and
 * then putting back the Graphics colour, so later painting is not tinted. The range argument is
 * not used.
 */
package com.evtator.client.support.applet.translation2contentpane.termhighlighting;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.textediting.HighlightPainter;
import com.evtator.client.support.applet.textediting.TextRange;

import java.awt.Color;
import java.awt.Graphics;

/**
 * The highlight painter for terms in the segment texts.
 *
 */
public class TermHighlightPainter implements HighlightPainter {

    /**
     * Static and not final, so a change here affects every term highlight painted afterwards.
     */
    public static Color TERM_HIGHLIGHT_BG = Colors.getBackgroundHighlightColor(Color.GREEN);

    public void paintHighlight(final Graphics g, final int x, final int y, final int width, final int height, final TextRange range) {
        final Color orgColor = g.getColor();

        g.setColor(TERM_HIGHLIGHT_BG);
        g.fillRect(x, y, width, height);

        g.setColor(orgColor);
    }
}
