package com.evtator.client.uisupport.application;

/**
 * Application event scope
 * <p>
 */
public enum EventScope {
        /** Global (ignore window and components) */
        GLOBAL,
        /**
         * Global but if component is selected try action on this component
         */
        WINDOW,
        /**
         * Only if component is selected
         */
        COMPONENT;
}
