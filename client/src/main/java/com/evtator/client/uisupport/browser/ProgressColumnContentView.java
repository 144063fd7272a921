package com.evtator.client.uisupport.browser;

import com.evtator.client.support.applet.Resources;

import javax.swing.JLabel;

/**
 * A label which displays a progress indicator, to be used when
 * a {@link ColumnView} implementation performs slow server requests
 * to load the items to display.
 */
public class ProgressColumnContentView extends JLabel {

    /**
     * Uses the same throbber icon as the demo's loading column.
     */
    public ProgressColumnContentView() {
        super(Resources.getIcon("throbber-big.gif"));
    }

}
