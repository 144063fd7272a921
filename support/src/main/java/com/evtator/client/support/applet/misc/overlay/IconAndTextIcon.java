package com.evtator.client.support.applet.misc.overlay;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Icon with a text below it, both horizontally centered.
 *
 */
public class IconAndTextIcon implements Icon {

    private final Icon graphicIcon;
    private final Icon textIcon;
    
    /**
     * Creates a new icon with the given graphics icon and text.
     * Uses default font with size of 12 points.
     *
     * @param graphicIcon the graphics icon to draw.
     * @param text the text to display.
     */
    public IconAndTextIcon(Icon graphicIcon, String text) {
        this(graphicIcon, text, new Font(Font.DIALOG, Font.PLAIN, 12));
    }
    
    /**
     * Creates a new icon with the given graphics icon, text and font.
     *
     * @param graphicIcon the graphics icon to draw.
     * @param text the text to display.
     * @param font the font for painting the text.
     */
    public IconAndTextIcon(Icon graphicIcon, String text, Font font) {
        this.graphicIcon = graphicIcon;
        this.textIcon = new TextIcon(text, font);
    }
    
    
    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Both parts are centred on the wider one. For example, a 32 px graphic over a 100 px text
        // is drawn 34 px in from x.
        graphicIcon.paintIcon(c, g, x + getIconWidth() / 2 - graphicIcon.getIconWidth() / 2, y);
        // The text starts directly below the graphic, so the total height is the sum of both
        // heights.
        textIcon.paintIcon(c, g, x + getIconWidth() / 2 - textIcon.getIconWidth() / 2,
                y + graphicIcon.getIconHeight());
    }

    
    @Override
    public int getIconWidth() {
        return Math.max(graphicIcon.getIconWidth(), textIcon.getIconWidth());
    }

    @Override
    public int getIconHeight() {
        return graphicIcon.getIconHeight() + textIcon.getIconHeight();
    }

}
