/*
 * Gives TableContentHandler access to a table component's model and lets it push new cell content,
 * whichever editor implements it.
 */
package com.evtator.client.support.applet.richtexteditor.tableeditor;

import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;

/**
 * Interface used by {@link TableContentHandler}.
 */
public interface TableEditorInterface {
    TableEditorModel getModel();
    void setCellContent(Integer cellID, ElementContentNode cellContent);
}
