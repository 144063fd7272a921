package com.evtator.client.support.pictureeditor;

public interface ScalableComponent {
    /********************************************************************************************
     * Sets a scaling factor for this component
     ********************************************************************************************/
    void setScale(float scale);
}
