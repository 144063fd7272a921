package com.evtator.support.util;

/**
 * Holds the platform support installed by the running platform (null until installed).
 */
public class PlatformSupportInstance {

    /**
     * Null until the running platform installs its support, so readers must allow for null.
     */
    public static PlatformSupport instance;

    private PlatformSupportInstance() {
    }
}
