package com.evtator.client.support.applet.contenteditor;

/**
 * Empty interface to identify objects that notify on behalf of a
 * composite <code>Committable</code> object.
 */
public interface EditorNotification {
}
