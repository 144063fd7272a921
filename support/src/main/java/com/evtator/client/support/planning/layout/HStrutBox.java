/*
 * Reserves a fixed horizontal gap. Its min, max and preferred widths all equal the constructor
 * value and its preferred height is 0, so inside an HBox it always gets exactly that width and
 * never raises the row's height.
 */
package com.evtator.client.support.planning.layout;

import java.awt.Graphics2D;

/**
 * A box with a fixed width and no height.
 *
 */
public class HStrutBox extends AbstractBox{

    private int preferredWidth;

    public HStrutBox(int width) {
        this.preferredWidth = width;
    }

    @Override
    public int getMinWidth(Graphics2D g) {
        return getPreferredWidth(g);
    }

    @Override
    public int getMaxWidth(Graphics2D g) {
        return getPreferredWidth(g);
    }

    @Override
    public int getPreferredHeight(Graphics2D g) {
        return 0;
    }

    @Override
    public int getPreferredWidth(Graphics2D g) {
        return preferredWidth;
    }

    @Override
    public boolean hasFixedWidth() {
        return true;
    }
}
