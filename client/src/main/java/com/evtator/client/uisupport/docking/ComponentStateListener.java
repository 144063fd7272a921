package com.evtator.client.uisupport.docking;

import com.evtator.client.support.application.AppService;

/**
 * Optional interface for components that want to be notified when their state has changed.
 * The state is immutable class encapsulating several flags like closing, floating, docked, etc.
 * The state changed method is called when a component status flag changes, e.g. the component
 * size changes (=> maximized), component tab is selected, etc.
 * NOTE: even if this service is registered on the main ComponentContext, it is dispatched to all
 * ComponentContext instances (only if the AppService is requested on a ComponentContext level)
 */
public interface ComponentStateListener extends AppService {

    /**
     * Both states are immutable. Use ComponentState.hasLifeCycleStateChanged to ignore pure
     * visibility or focus changes.
     */
    void componentStateChanged(DockableComponent tab, ComponentState oldState, ComponentState newState);

}
