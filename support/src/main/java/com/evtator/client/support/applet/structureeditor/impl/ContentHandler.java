/*
 * Callback interface for text and element events; element end carries no name, so receivers track
 * nesting themselves.
 */
package com.evtator.client.support.applet.structureeditor.impl;

/**
 * Processes lexical events.
 */
public interface ContentHandler
{
    public void handleText(String text);
    public void handleElementStart(String name);
    public void handleElementEnd();
}
