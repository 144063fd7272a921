package com.evtator.client.support.webeditor;

/**
 * <p>Data object representing a 'web-channel' preference element, i.e. with attributes key to define identifier,
 * name field with a readable name string, output channel, debug flag & baseURL that holds the preference text
 * from @url attribute.</p>
 *
 */
public class WebChannel {
    /**
     * Fields are final but may be null when the matching preference attribute is missing.
     */
    public final String key;
    public final String name;
    public final String outputChannel;
    public final BaseURL baseURL;
    public final boolean debug;

    /**
     * <p>
     * Create web channel.
     * </p>
     */
    public WebChannel(String key, String name, String outputChannel, BaseURL baseURL, boolean debug) {
    	this.key = key;
        this.name = name;
    	this.outputChannel = outputChannel;
        this.baseURL = baseURL;
        this.debug = debug;
    }

    /**
     * To string, return name.
     */
    @Override
    public String toString() {
        // Returns null when the name attribute was absent.
        return this.name;
    }
}
