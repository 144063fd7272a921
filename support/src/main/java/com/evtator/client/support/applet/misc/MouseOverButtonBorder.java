/*
 * Draws a rounded outline around a button only while the pointer is over it. The constructor adds
 * a mouse listener to that button, which toggles a shared flag and repaints.
 */
package com.evtator.client.support.applet.misc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.border.Border;

/**
 * A border which is visible only when the mouse is over the button.
 *
 */
public class MouseOverButtonBorder implements Border {

    private final Insets insets;
    /**
     * Set by the listener on the button passed to the constructor, so each instance follows that
     * one button's hover state.
     */
    private boolean active;


    public MouseOverButtonBorder(final AbstractButton button, int top, int left, int bottom, int right) {
        this.insets = new Insets(top, left, bottom, right);

        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                active = true;
                button.repaint();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                active = false;
                button.repaint();
            }
        });
    }


    @Override
    public Insets getBorderInsets(Component c) {
        return insets;
    }


    @Override
    public boolean isBorderOpaque() {
        // Nothing is painted while the pointer is away, so whatever is behind the border must show
        // through.
        return false;
    }


    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        if (active) {
            Color sc = g.getColor();
            g.setColor(Colors.getForeground(2));
            g.drawRoundRect(x, y, width - 1, height - 1, 3, 3);
            g.setColor(sc);
        }
    }

}
