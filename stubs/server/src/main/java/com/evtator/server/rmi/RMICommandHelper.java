package com.evtator.server.rmi;

import com.evtator.support.xml.AXml;

/**
 * Stand-in for the server's command helper (com.evtator.server.rmi.RMICommandHelper).
 */
public final class RMICommandHelper {

    private RMICommandHelper() {
    }

    /**
     * The element of a command xml that describes the current call from the server to the
     * client (its "target" child, with @method and @key).
     *
     * @throws IllegalArgumentException if there is none
     */
    public static AXml getTargetEx(AXml cmdXml) {
        AXml target = cmdXml != null ? cmdXml.find("target") : null;
        if (target == null) {
            throw new IllegalArgumentException("command xml has no target");
        }
        return target;
    }
}
