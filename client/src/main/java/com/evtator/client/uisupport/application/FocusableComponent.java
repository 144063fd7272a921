package com.evtator.client.uisupport.application;

/**
 * Simple interface for UI components that can be active or inactive
 * <p>
 */
public interface FocusableComponent {
    /**
     * @return true if component has focus
     */
    public boolean isActive();

    /**
     * Request focus for component
     * @return boolean if successful
     */
    public boolean requestFocusInWindow();

}
