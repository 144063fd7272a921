package com.evtator.server.rmi;

/**
 * Stand-in for the server's exception (com.evtator.server.rmi.RMIServerException): an error the
 * server reports, with a key the client can test (e.g. "invalidLogin") and optional data.
 */
public class RMIServerException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final String data;

    public RMIServerException(String key, String message) {
        this(key, message, null);
    }

    public RMIServerException(String key, String message, String data) {
        super(message);
        this.key = key;
        this.data = data;
    }

    public RMIServerException(Throwable cause) {
        super(cause.getMessage(), cause);
        this.key = null;
        this.data = null;
    }

    public String getKey() {
        return key;
    }

    public String getData() {
        return data;
    }

    /** The server log of the failed call; the stand-in keeps none. */
    public String getLogRecord() {
        return null;
    }
}
