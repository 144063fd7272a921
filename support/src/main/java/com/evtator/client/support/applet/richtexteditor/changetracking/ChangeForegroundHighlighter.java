/*
 * Draws overlay marks over change ranges: a red strike-through across the middle of DELETE ranges
 * and an outline in the foreground color around MOVED ranges. Any other change type paints
 * nothing.
 */
package com.evtator.client.support.applet.richtexteditor.changetracking;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.textediting.HighlightPainter;
import com.evtator.client.support.applet.textediting.TextRange;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * Highlighter to render foreground overlay for <b>deleted marked text</b> shape (strike-through line)
 * and for <b>moved text</b> (frame).
 */
class ChangeForegroundHighlighter implements HighlightPainter {
    private Color foregroundHighlightColor = Color.RED;
    private Color movedFGHighlightColor = Colors.getForeground();

    @Override public void paintHighlight(Graphics g, int x, int y, int width, int height, TextRange r) {
        ChangeRange changeRange = (ChangeRange) r;
        if (changeRange.type == ChangeType.DELETE) {
            // The cast to Graphics2D is needed for setStroke.
            Graphics2D g2 = (Graphics2D) g;
            Color orgColor = g2.getColor();
            Stroke orgStroke = g2.getStroke();
            g2.setColor(foregroundHighlightColor);
            // Stroke width scales with the line height, e.g. a 20-pixel-high line gets a 2-pixel
            // stroke.
            g2.setStroke(new BasicStroke(height / 10f));
            int yy = y + height / 2;
            // Ending at x + width - 1 keeps the line on the last pixel column of the highlighted
            // area.
            g2.drawLine(x, yy, x + width - 1, yy);
            g2.setColor(orgColor);
            // Color and stroke are restored so the shared Graphics is unchanged for later
            // painting.
            g2.setStroke(orgStroke);
        }
        else if (changeRange.type == ChangeType.MOVED) {
            Color orgColor = g.getColor();
            g.setColor(movedFGHighlightColor);
            g.drawRect(x, y, width, height);
            g.setColor(orgColor);
        }
    }
}
