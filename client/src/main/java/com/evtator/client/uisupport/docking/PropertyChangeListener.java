package com.evtator.client.uisupport.docking;

import com.evtator.client.support.application.AppService;

/**
 * Interface to be implemented by {@link AppService} implementations that store properties in the component context
 * and want to monitor them for changes.
 */
public interface PropertyChangeListener extends AppService {

    /**
     * Called with the name of the changed property and its new value.
     */
    void propertyChanged(String name, Object change);

}
