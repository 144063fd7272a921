/*
 * Callback notified whenever the editor's selected widget changes.
 */
package com.evtator.client.uisupport.xmleditor2;

public interface WidgetSelectionListener {

	/** Selected widget changed */
    public void selectionChanged(XMLWidget selection);
}
