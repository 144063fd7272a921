package com.evtator.support.service;

/**
 * Names of the server's service facilities.
 */
public class ProcessServiceUtil {

    private ProcessServiceUtil() {
    }

    /**
     * The names of the service facilities that serve an application, e.g. "layoutapp 7" gives
     * "LayoutService('layoutapp 7'), ProofService('layoutapp 7')".
     */
    public static String getNamesForServiceFacilities(String application) {
        // Null becomes empty and spaces are trimmed, so " layoutapp 7 " gives the same result as
        // "layoutapp 7".
        String appl = application == null ? "" : application.trim();
        return "LayoutService('" + appl + "'), ProofService('" + appl + "')";
    }
}
