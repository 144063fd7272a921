package com.evtator.client.uisupport.xmleditor2;

/**
 * {@link XMLEditorListener} to catch events during rebuilding the underlying {@link XMLEditor}.
 *
 */
public interface XMLEditorListener {

    /**
     * Called with the widget whose content changed and its track attribute.
     */
    void contentChanged(XMLWidget xmlWidget, String trackAttr);

    /**
     * Begin and end are fired around each rebuild with the same dialog key.
     */
    void editorRebuildBegin(String dialogKey);

    void editorRebuildEnd(String dialogKey);

}
