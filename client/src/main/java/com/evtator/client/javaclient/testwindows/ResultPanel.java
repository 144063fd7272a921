package com.evtator.client.javaclient.testwindows;

import javax.swing.JComponent;

/**
 * Interface for ResultPanels that can setup themselves to show
 * results of a request.
 */
public interface ResultPanel {

    String key();

    @SuppressWarnings("SameReturnValue")
    JComponent component();

    /**
     * Returns true only if this panel accepted and displayed the data; contentType may be null.
     */
    boolean setup(byte[] data, String contentType);
}
