/*
 * Paints a one-pixel horizontal line in a given colour, 300 pixels wide and vertically centred in
 * the inherited overall height; it always forces a line break.
 */
package com.evtator.client.support.applet.structureeditor.impl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

/**
 * TagIcon for simple horizontal line.
 */
public class HLineTagIcon extends AbstractTagIcon {

    private final Color color;

    public HLineTagIcon(boolean isCloseTag, String tagName, Color color, Font font, Font contentFont) {
        super(isCloseTag, tagName, font, contentFont);
        this.color = color;
    }

    @Override
    public boolean forceLineBreak() {
        return true;
    }

    @Override
    public int getIconWidth() {
        return 300;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Color orgColor = g.getColor();
        g.setColor(color);
        // Height 1 gives a single-pixel line at the middle of overallHeight.
        g.fillRect(x, y + overallHeight / 2, getIconWidth(), 1);
        // Restores the caller's colour so later painting with the same Graphics is unaffected.
        g.setColor(orgColor);
    }
}
