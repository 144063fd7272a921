package com.evtator.client.support.applet.util;

import com.evtator.client.support.applet.misc.ParseException;

/**
 * Abstract class to support parsing values of certain types.
 */
public abstract class ParsableValue<T> {

    /**
     * Implementations throw ParseException for text that cannot be parsed.
     */
    public abstract T valueOf(String value) throws ParseException;
        

    public abstract String toString(T value);
    
    
    protected String dfltToString(T value) {
        // A null value yields null instead of the text "null".
        if (value == null) return null;
        return value.toString();
    }

}
