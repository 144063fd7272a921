package com.evtator.client.support.applet.util;

/**
 * A progress handler.
 */
public interface Progress {

    /**
     * The progress callback
     *
     * @param progress determines the progress in percent expressed
     * as a fraction: 0.0 = 0% <-> 1.0 = 100%.
     */
    public void progress(float progress);
    
}
