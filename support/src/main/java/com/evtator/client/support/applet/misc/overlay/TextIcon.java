package com.evtator.client.support.applet.misc.overlay;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.util.AppletUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;

/**
 * Text as icon.
 *
 */
public class TextIcon implements Icon {

    /**
     * An inset of 5 px on every side of the text, added to both the width and the height.
     */
    private final int PAD = 5;
    
    private final String text;
    private final Font font;
    
    private final int width;
    private final int height;
    private final int ascent;
    
    /**
     * Creates a new icon with the given text.
     * Uses default font with size of 12 points.
     *
     * @param text the text to display.
     */
    public TextIcon(String text) {
        this(text, new Font(Font.DIALOG, Font.PLAIN, 12));
    }
    
    /**
     * Creates a new icon with the given text and font.
     *
     * @param text the text to display.
     * @param font the font for painting the text.
     */
    public TextIcon(String text, Font font) {
        this.text = text;
        this.font = font;
        // Uses a render context without a transform, so the size is measured without a Graphics
        // and fixed when the icon is created. Painting with other hints may differ slightly.
        FontRenderContext frc = new FontRenderContext(null, true, true);
        LineMetrics lm = font.getLineMetrics(text, frc);
        Rectangle2D r = font.getStringBounds(text, frc);
        width = r.getBounds().width + 2 * PAD;
        // The height is the font's line height, not the string bounds. For example, a 15 px line
        // height gives a 25 px icon.
        height = Math.round(lm.getHeight()) + 2 * PAD;
        ascent = Math.round(lm.getAscent());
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
    public void paintIcon(Component c, Graphics g, int x, int y) {
        AppletUtil.setDesktopRenderingHints(g);
        Font f = g.getFont();
        Color color = g.getColor();
        g.setColor(Colors.getForeground());
        g.setFont(font);
        // drawString places text by its baseline, so the ascent moves the text down to the top of
        // the padded area.
        g.drawString(text, x + PAD, y + PAD + ascent);
        // Restores the caller's font and colour, because they are set on the shared Graphics
        // rather than on a copy.
        g.setFont(f);
        g.setColor(color);
    }

}
