/*
 * Highlight painter that draws a one-pixel, slightly transparent red underline along the bottom
 * pixel row of the given box; the TextRange argument is not used.
 */
package com.evtator.client.support.applet.textediting;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

public class ErrorHighlightPainter implements HighlightPainter
{
    private final Color validateErrorHighlightColor = new Color(255, 0, 0, 212);   // slightly transparent, alpha 212 of 255

    public ErrorHighlightPainter() {
    }

    @Override
    public void paintHighlight(Graphics g, int x, int y, int width, int height, TextRange r) {
        Graphics2D g2 = (Graphics2D) g;

        // paint a red line underneath the error range
        g2.setColor(validateErrorHighlightColor);
        // y + height - 1 is the last row inside the box. Example: y 10, height 15 draws at row 24.
        g2.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
    }
}
