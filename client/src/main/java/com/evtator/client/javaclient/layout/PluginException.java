/*
 * LayoutException whose text can be replaced after construction: getErrorMessage returns the
 * message set with setErrorMessage if there is one.
 */
package com.evtator.client.javaclient.layout;

public class PluginException extends LayoutException {

    private String errorMessage;
    
    public PluginException(String key, String message, Object... args) {
        super(key, message, args);
    }

    public PluginException(Throwable cause, String key, String message, Object... args) {
        super(cause, key, message, args);
    }
    
    public void setErrorMessage(String msg) {
        errorMessage = msg;
    }


    public String getErrorMessage() {
        if (errorMessage == null) {
            // Until setErrorMessage is called with a non-null value, the inherited message is
            // returned.
            return getMessage();
        }
        return errorMessage;
    }
    
}
