package com.evtator.support.rmi;

import java.util.Locale;

/**
 * The kind of client that logs in to the server.
 */
public enum RMIClientType {

    GENERIC, JAVACLIENT, JAVAADMIN;

    /** The lower-case name, e.g. "javaclient", used in file names and message keys. */
    public String getName() {
        // Locale.ROOT so that a locale such as Turkish cannot turn the "I" of "JAVACLIENT" into a
        // dotless i.
        return name().toLowerCase(Locale.ROOT);
    }
}
