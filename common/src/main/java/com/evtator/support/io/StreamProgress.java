package com.evtator.support.io;

/**
 * A stream that knows the total number of bytes it transfers.
 */
public interface StreamProgress {

    /** The total number of bytes, -1 if unknown. */
    long getTotal();
}
