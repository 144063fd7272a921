package com.evtator.client.support.applet.util;

/**
 * Listener for <code>PropertySet</code> change notifications.
 *  
 */
public interface PropertySetListener {

    /**
     * Called when the value of a property has been changed.
     * 
     * @param ps  the modified <code>PropertySet</code>
     * @param key  the key referencing the modified property
     */
    public void onPropertyChange(PropertySet ps, Key<?> key);
    
}
