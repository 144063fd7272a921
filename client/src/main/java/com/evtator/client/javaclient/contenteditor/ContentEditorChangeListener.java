package com.evtator.client.javaclient.contenteditor;

/**
 * Listener about changes in the content editor
 */
public interface ContentEditorChangeListener {

    /**
     * Content changed
     */
    void contentChanged();
}
