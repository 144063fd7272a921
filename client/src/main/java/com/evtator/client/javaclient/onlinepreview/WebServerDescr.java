package com.evtator.client.javaclient.onlinepreview;

/**
 * A web server for online previews as configured in the user preferences; servers are the same
 * when their keys are.
 */
class WebServerDescr {
    final String key;
    final String displayName;
    final String baseURL;
    /** Whether the HTTPS certificate of the server is validated. */
    final boolean validate;

    WebServerDescr(String key, String displayName, String baseURL, boolean validate) {
        this.key = key;
        this.displayName = displayName;
        this.baseURL = baseURL;
        this.validate = validate;
    }

    @Override
    public boolean equals(Object o) {
        // Only the key counts: entries with the same key but another name, URL or validation
        // setting are equal. The key must not be null, as equals and hashCode call it directly.
        return o instanceof WebServerDescr && key.equals(((WebServerDescr) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return displayName;
    }
}
