package com.evtator.client.support.planning.layout;

import java.awt.Graphics2D;

/**
 * Base of the boxes: keeps the bounds given by {@link #layout} and paints nothing.
 */
public abstract class AbstractBox implements Box {
    protected int x;
    protected int y;
    protected int width;
    protected int height;

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public void layout(Graphics2D g, int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public void paint(Graphics2D g) {
    }
}
