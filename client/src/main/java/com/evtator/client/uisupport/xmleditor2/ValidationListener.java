package com.evtator.client.uisupport.xmleditor2;

/**
 * Listens on modifications and returns whether a modification is accepted (i.e. returns true for each new valid
 * modification). 
 */
public interface ValidationListener {

    /**
     * Returns true if the given value is acceptable for the widget and modifier.
     */
    public boolean hasValidContent(XMLWidget w, String modifier, Value value);
    
}
