package com.evtator.support.rmi;

import java.io.Serializable;

/**
 * Hands the data of a remote stream over to the receiver of a request: it names the pipe the data
 * is read from, the request it belongs to and the compression level to use.
 */
public class RMIResultFactory implements Serializable {

    private static final long serialVersionUID = 1L;

    private final RMIPipe pipe;
    private final int requestKey;
    private final int compressionLevel;

    /**
     * The pipe is carried with the object, so the receiver reads the data from the side that holds
     * it.
     */
    public RMIResultFactory(RMIPipe pipe, int requestKey, int compressionLevel) {
        this.pipe = pipe;
        this.requestKey = requestKey;
        this.compressionLevel = compressionLevel;
    }
}
