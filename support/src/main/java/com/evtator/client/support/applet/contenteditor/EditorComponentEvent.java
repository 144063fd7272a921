package com.evtator.client.support.applet.contenteditor;

/**
 * Marker interface for events fired by an EditorComponent.
 */
public interface EditorComponentEvent {

}
