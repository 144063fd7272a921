package com.evtator.client.support.applet.structureeditor.impl;

/**
 * Handles gaining of focus by custom components.
 */
public interface CustomComponentFocusHandler
{
    /**
     * Called with the node whose custom component has just gained focus.
     */
    void handleCustomComponentGainedFocus(StructureNode node);
}
