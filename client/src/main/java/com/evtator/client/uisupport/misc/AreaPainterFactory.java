/*
 * Builds AreaPainter instances for three kinds of fill. A Paint or a Color fills the whole
 * rectangle. An Icon is either stretched by Image9AreaPainter or drawn centred at its natural
 * size.
 */
package com.evtator.client.uisupport.misc;

import com.evtator.client.support.misc.InsetsImageIcon;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.Icon;

/**
 * Factory to create AreaPainter instances.
 */
public class AreaPainterFactory {

    public static AreaPainter createAreaPainter(final Paint p) {
        return new AreaPainter() {

            @Override
            public void paint(Graphics2D g, int x, int y, int width, int height) {
                // The current paint is saved and put back, so a caller that shares this Graphics2D
                // sees no lasting change.
                Paint origPaint = g.getPaint();
                g.setPaint(p);
                g.fillRect(x, y, width, height);
                g.setPaint(origPaint);
            }
        };
    }

    public static AreaPainter createAreaPainter(final Color c) {
        return new AreaPainter() {

            @Override
            public void paint(Graphics2D g, int x, int y, int width, int height) {
                // Same save-and-restore as the Paint variant, applied to the colour.
                Color origColor = g.getColor();
                g.setColor(c);
                g.fillRect(x, y, width, height);
                g.setColor(origColor);
            }
        };
    }

    public static AreaPainter createAreaPainter(final Icon icon) {
        // An InsetsImageIcon carries insets, so it gets the nine-area stretching painter instead
        // of centring. A null icon fails this test, gets the centred painter and then draws
        // nothing.
        if (icon instanceof InsetsImageIcon) {
            return new Image9AreaPainter((InsetsImageIcon)icon);
        }
        return new AreaPainter() {

            @Override
            public void paint(Graphics2D g, int x, int y, int width, int height) {
                if (icon == null) {
                    return;
                }
                // Centres with integer division. For width 100 and an icon 20 wide, xx is x + 40.
                // An icon wider than the area gets a negative offset and overhangs both sides
                // equally.
                int xx = x + (width - icon.getIconWidth()) / 2;
                int yy = y + (height - icon.getIconHeight()) / 2;
                icon.paintIcon(null, g, xx, yy);
            }
        };
    }
}
