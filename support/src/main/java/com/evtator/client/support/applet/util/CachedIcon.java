/*
 * Icon that weakly holds the real icon: width, height and painting each fetch it via getObject,
 * which rebuilds it from the Value after collection and passes it to the store.
 */
package com.evtator.client.support.applet.util;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Caching wrapper around an Icon.
 */
public class CachedIcon extends CachedObjectRef<Icon> implements Icon {
    private final SimpleCacheStore2<Icon> store;

    public CachedIcon(final SimpleCacheStore2<Icon> store, final Value<Icon> value) {
        super(value);
        this.store = store;
    }

    public int getIconWidth() {
        return getObject(store).getIconWidth();
    }

    public int getIconHeight() {
        return getObject(store).getIconHeight();
    }

    public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
        getObject(store).paintIcon(c, g, x, y);
    }
}
