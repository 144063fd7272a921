/*
 * Stacks painters: each CompoundPainter paints its bottom painter and then its top painter onto
 * the same graphics and component, and skips a side that is null.
 */
package com.evtator.client.support.applet.misc;

import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * Painter that paints a bottom painter first and a top painter over it.
 */
public class CompoundPainter implements Painter {

    private final Painter bottomPainter;
    private final Painter topPainter;

    public CompoundPainter(Painter bottomPainter, Painter topPainter) {
        this.bottomPainter = bottomPainter;
        this.topPainter = topPainter;
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        if (bottomPainter != null) {
            bottomPainter.paint(g, c);
        }
        if (topPainter != null) {
            topPainter.paint(g, c);
        }
    }

    /**
     * Folds left to right, so later painters paint over earlier ones; no arguments give null, and
     * a single painter gets a null bottom.
     */
    public static Painter create(Painter... painters) {
        Painter p = null;
        for (Painter p2: painters) {
            p = new CompoundPainter(p, p2);
        }
        return p;
    }
}
