/*
 * Sizes a box to its icon with a fixed width, and paints the icon at the box's left edge, centered
 * vertically.
 */
package com.evtator.client.support.planning.layout;

import java.awt.Graphics2D;

import javax.swing.Icon;

public class IconBox extends AbstractBox {
    private Icon icon = null;

    public IconBox(Icon icon) {
        this.icon = icon;
    }

    @Override
    public int getMinWidth(Graphics2D g) {
        return icon.getIconWidth();
    }

    @Override
    public int getMaxWidth(Graphics2D g) {
        return icon.getIconWidth();
    }

    @Override
    public int getPreferredHeight(Graphics2D g) {
        return icon.getIconHeight();
    }

    @Override
    public int getPreferredWidth(Graphics2D g) {
        return icon.getIconWidth();
    }

    public Icon getIcon() {
        return icon;
    }

    @Override
    public boolean hasFixedWidth() {
        return true;
    }

    @Override
    public void paint(Graphics2D g) {
        // Uses integer division: a height of 20 with a 15-pixel icon draws at y + 10 - 7 = y + 3.
        // No component is passed to the icon.
        icon.paintIcon(null, g, x, y + height/2 - icon.getIconHeight()/2);
    }
}
