/*
 * Pairs a DTD public identifier with its system identifier in final fields.
 */
package com.evtator.client.support.applet.misc;

public class DTDRef { // immutable
    public final String publicID, systemID;

    public DTDRef(String publicID, String systemID) {
        this.publicID = publicID;
        this.systemID = systemID;
    }
}
