/*
 * A single shared Icon of zero width and height whose paint does nothing, for places that need an
 * icon but should show none.
 */
package com.evtator.client.support.applet.misc;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon of size 0x0 that paints nothing.
 */
public class NullIcon implements Icon {
    /**
     * The icon holds no state, so this one instance is shared by every caller.
     */
    private static final NullIcon INSTANCE = new NullIcon();

    private NullIcon() {
    }

    public static NullIcon getInstance() {
        return INSTANCE;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
    }

    @Override
    public int getIconWidth() {
        return 0;
    }

    @Override
    public int getIconHeight() {
        return 0;
    }
}
