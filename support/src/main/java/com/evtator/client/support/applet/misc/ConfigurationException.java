/*
 * Checked exception whose message has ", details: " plus the details appended when details are
 * given; getDetailsOpt returns the raw details or null.
 */
package com.evtator.client.support.applet.misc;

public class ConfigurationException extends Exception {

    private final String detailsOpt;

    public ConfigurationException(String message, String detailsOpt) { 
        super(message + (detailsOpt != null ? ", details: " + detailsOpt : "")); 
        this.detailsOpt = detailsOpt;
    }

    public ConfigurationException(String message) { 
        this(message, null);
    }

    public String getDetailsOpt() { 
        return detailsOpt; 
    }
}
