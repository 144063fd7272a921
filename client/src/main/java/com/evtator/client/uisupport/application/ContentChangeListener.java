package com.evtator.client.uisupport.application;

/**
 * Listen to changes in contexts content.
 */
public interface ContentChangeListener {

    /**
     * Called when the content has changed.
     *
     * @param content the new content
     */
    public void contentChanged(Object content);

}
