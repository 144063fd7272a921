package com.evtator.support.io;

import java.io.IOException;

import com.evtator.support.rmi.RMIResultFactory;

/**
 * A stream whose remaining data can be handed over as a whole to the receiver of a request
 * instead of being read.
 */
public interface TransferableStream {

    /**
     * The returned result hands the stream's remaining data to the receiver of the request with
     * this key.
     */
    RMIResultFactory transfer2(int requestKey, int compressionLevel) throws IOException;
}
