package com.evtator.support.io;

/**
 * Stream meta data with further header fields (e.g. "Content-SHA").
 */
public interface StreamInfo2 extends StreamInfo {

    /** The value of the header field, null if not set. */
    Object getHeaderField(String name);
}
