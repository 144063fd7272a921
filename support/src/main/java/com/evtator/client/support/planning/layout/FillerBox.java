package com.evtator.client.support.planning.layout;

import java.awt.Graphics2D;

/**
 * This class can be used as empty fill-up box.
 *
 */
public class FillerBox extends AbstractBox {

    /**
     * Zero minimum and preferred sizes with an unbounded maximum let this box absorb only surplus
     * width in an HBox.
     */
    public FillerBox() {
    }

    @Override
    public int getMinWidth(Graphics2D g) {
        return 0;
    }

    @Override
    public int getMaxWidth(Graphics2D g) {
        return Integer.MAX_VALUE;
    }

    @Override
    public int getPreferredHeight(Graphics2D g) {
        // do NOT use the font height (g.getFontMetrics().getHeight())
        // this way, empty boxes don't disturb the layout sizing
        return 0;
    }

    @Override
    public int getPreferredWidth(Graphics2D g) {
        // do NOT use the width of any character, like 'x' or something
        // this way, empty boxes don't disturb the layout sizing
        return 0;
    }

    @Override
    public boolean hasFixedWidth() {
        return false;
    }

}
