package com.evtator.client.uisupport.application.osgi;

import com.evtator.client.uisupport.docking.DockableComponent;

/**
 * Interface to create an {@link DockableComponent} object for a component key and class name pair.
 */
public interface DockableComponentFactory {

    /**
     * True means createComponent may be called for this pair.
     */
    boolean isKnownComponent(String componentKey, String className);

    /**
     * Throws ClassCastException when the loaded class is not a DockableComponent.
     */
    DockableComponent createComponent(String componentKey, String className)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException;
}
