/*
 * Gives a button a flat look with no filled content area and no focus, and a thin frame that
 * appears only while the pointer is over it. If an active foreground color is set, hovering
 * changes the text color instead of showing the frame. A text-only button also recolors its text
 * while pressed, and its maximum width is held to its preferred width.
 */
package com.evtator.client.support.applet.misc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.border.Border;

/**
 * A borderless button.
 *
 */
public class MiniButton extends JButton {

    private Border inactiveBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
    private Border activeBorder = BorderFactory.createLineBorder(Color.GRAY);
    private Color activeForegroundColor = null;


    public MiniButton(Icon icon) {
        super(icon);
        init();
    }


    public MiniButton(String text) {
        super(text);
        init();
    }


    public MiniButton(Action action) {
        super(action);
        init();
    }


    public MiniButton(String text, Icon icon) {
        super(text, icon);
        init();
    }


    public void setActiveForeground(Color color) {
        activeForegroundColor = color;
    }


    /**
     * Both borders pair the same outer padding with an inner layer one pixel thick, so swapping
     * them on hover changes the look but not the button's size. These replace the values set by
     * the field initializers.
     */
    private void init() {
        Border emptyBorder = BorderFactory.createEmptyBorder(0, 2, 0, 2);

        inactiveBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
        inactiveBorder = BorderFactory.createCompoundBorder(emptyBorder, inactiveBorder);
        activeBorder = BorderFactory.createLineBorder(Color.DARK_GRAY);
        activeBorder = BorderFactory.createCompoundBorder(emptyBorder, activeBorder);

        setMargin(new Insets(1, 1, 1, 1));
        setContentAreaFilled(false);
        setBorderPainted(true);
        setFocusable(false);
        setBorder(inactiveBorder);

        addMouseListener(new MouseAdapter() {
            private Color savedForegroundColor;
            @Override
            public void mouseEntered(MouseEvent e) {
                if (isEnabled()) {
                    if (activeForegroundColor != null) {
                        // The current foreground is remembered so mouseExited can put it back.
                        savedForegroundColor = getForeground();
                        setForeground(activeForegroundColor);
                        repaint();
                    } else {
                        setBorder(activeBorder);
                    }
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // Unlike mouseEntered, this runs whether or not the button is enabled.
                if (activeForegroundColor != null) {
                    setForeground(savedForegroundColor);
                    repaint();
                } else {
                    setBorder(inactiveBorder);
                }
            }
        });
    }


    @Override
    public void paint(Graphics g) {
        if (getIcon() == null) {
            // It is just a text label button
            Color fgColor = getForeground();
            // While the model is armed, the text is drawn darker if Colors.isBrightColor finds the
            // foreground bright, or brighter otherwise. The finally block restores the foreground
            // even if painting fails, so the change lasts for this one paint only.
            if (getModel().isArmed()) {
                Color armedFgColor;
                if (Colors.isBrightColor(fgColor)) {
                    armedFgColor = Colors.darker(fgColor);
                } else {
                    armedFgColor = Colors.brighter(fgColor);
                }
                setForeground(armedFgColor);
                try {
                    super.paint(g);
                } finally {
                    setForeground(fgColor);
                }
            } else {
                super.paint(g);
            }
        } else {
            // It is a button in normal mode
            super.paint(g);
        }
    }


    @Override
    public Dimension getMaximumSize() {
        Dimension d = super.getMaximumSize();
        // Only the width is capped, so layouts that honor maximum size do not stretch the button
        // sideways. The height still comes from the superclass.
        d.width = getPreferredSize().width;
        return d;
    }
}
