package com.evtator.client.uisupport.xmleditor2;

import java.awt.Color;

/**
 * Border widths of a style with their color (null for the default color).
 */
public class Border extends Insets {
    /**
     * Null means the default color.
     */
    public Color color;

    /**
     * Widths go in top, left, bottom, right order; a null color means the default color.
     */
    public Border(int top, int left, int bottom, int right, Color color) {
        super(top, left, bottom, right);
        this.color = color;
    }
}
