package com.evtator.support.io;

/**
 * Meta data of a stream's content.
 */
public interface StreamInfo {

    /** The mimetype, null if unknown. */
    String mimetype();

    /** The length in bytes, -1 if unknown. */
    long length();

    /** The modification time in ms since 1970, 0 if unknown. */
    long lastModified();

    /** How long the content may be cached in ms, -1 if not given. */
    long cachableDurationMs();
}
