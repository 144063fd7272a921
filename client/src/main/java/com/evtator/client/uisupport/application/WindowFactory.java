package com.evtator.client.uisupport.application;

import com.evtator.client.support.application.AppWindowBase;
import com.evtator.support.xml.AXml;

/**
 * Factory managing application main {@link AppWindow}s.
 *
 */
public interface WindowFactory {
    /**
     * Property key under which the startup mode string is stored.
     */
    String  PROP_STARTUP_MODE   = "startupMode";

    /**
     * Creates a new window with the specified name.
     *
     * @param windowName Window name
     * @return Created window
     */
    AppWindowBase createAndShow (String windowName);
    
    /**
     * Creates a new window with the specified name.
     *
     * @param windowName Window name
     * @param startupMode Startup mode
     * @param startupViewId Startup view identifier
     * @param queryManagerXml Query manager state definition
     * @param windowState Window state definition
     * @return Created window
     */
    AppWindowBase createAndShow (String windowName,
                                 StartupMode startupMode,
                                 int startupViewId,
                                 AXml queryManagerXml,
                                 AXml windowState);
    
    /**
     * Startup modes for {@link AppWindow}s.
     *
     */
    public enum StartupMode {
        /**
         * Chosen for an empty value.
         */
        NONE,
        PREDEFINED, 
        RESTORED,
        ;

        /**
         * Matching ignores case. An empty string maps to NONE, while null and any unknown value
         * fall back to RESTORED.
         */
        public static StartupMode fromString(String value) {
            if(value != null) {
                value = value.toLowerCase();
                if("".equals(value)) {
                    return NONE;
                } else if ("defined-query".equals(value)){
                    return PREDEFINED;
                } else if("restore-windows".equals(value)){
                    return RESTORED;
                }
            }   
            return RESTORED;
        }
    }
}
