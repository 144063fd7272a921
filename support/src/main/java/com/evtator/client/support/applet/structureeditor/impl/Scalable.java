package com.evtator.client.support.applet.structureeditor.impl;

/**
 * This interface is used to get/set the scale of selected views.
 */
public interface Scalable {

    /**
     * Sets the scale factor applied to this view.
     */
    void setScale(float v);
    float getScale();
}
