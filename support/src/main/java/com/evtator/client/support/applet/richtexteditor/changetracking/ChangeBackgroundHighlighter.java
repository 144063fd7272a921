/*
 * Fills each change's highlight rectangle with the color carried by its ChangeRange, as a
 * background behind the text.
 */
package com.evtator.client.support.applet.richtexteditor.changetracking;

import com.evtator.client.support.applet.textediting.HighlightPainter;
import com.evtator.client.support.applet.textediting.TextRange;

import java.awt.Color;
import java.awt.Graphics;

/** Highlighter to render background color for text changes (based on user color). */
public class ChangeBackgroundHighlighter implements HighlightPainter {
    @Override public void paintHighlight(Graphics g, int x, int y, int width, int height, TextRange range) {
        // The range must be a ChangeRange; any other TextRange fails this cast with a
        // ClassCastException.
        ChangeRange changeRange = (ChangeRange) range;
        Color orgColor = g.getColor();
        g.setColor(changeRange.color);
        g.fillRect(x, y, width, height);
        // Restores the color so later painting on the shared Graphics is not tinted.
        g.setColor(orgColor);
    }
}
