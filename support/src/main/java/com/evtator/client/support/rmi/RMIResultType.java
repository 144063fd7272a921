/*
 * Names three result kinds and maps a Class to one of them by exact match.
 */
package com.evtator.client.support.rmi;

import com.evtator.support.xml.AXml;

public enum RMIResultType {
    
    STRING, XML, BYTES
    ;
    
    /**
     * Subclasses and any other class give null.
     */
    public static RMIResultType fromClass(Class<?> cl) {
        if (cl == AXml.class) {
            return XML;
        }
        if (cl == String.class) {
            return STRING;
        }
        if (cl == new byte[0].getClass()) {
            return BYTES;
        }
        return null;
    }

}
