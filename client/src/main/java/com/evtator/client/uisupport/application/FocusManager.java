package com.evtator.client.uisupport.application;

/**
 * Simple interface for entity that is in charge to manage logical focus
 */
public interface FocusManager {
    /**
     * @return true if given {@link FocusableComponent} has logical focus
     */
    public boolean isActiveComponent(FocusableComponent comp);
}
