package com.evtator.support.rmi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.Remote;

/**
 * The remote end of a byte transfer: the side that holds the data exports a pipe, the other side
 * reads or writes it in blocks through an {@link RMIInputStream} or {@link RMIOutputStream}.
 */
public interface RMIPipe extends Remote {

    /** Watches a running transfer. */
    public interface ProgressMonitor {

        /** Called after each block with the number of bytes copied so far. */
        void updateProgress(InputStream in, OutputStream out, long totalCount);
    }

    /** Reads up to max bytes; null at the end of the data. */
    byte[] read(int max) throws IOException;

    /** Skips up to n bytes and returns the number skipped. */
    long skip(long n) throws IOException;

    /**
     * Receives one block from RMIOutputStream of at most BLOCK_SIZE bytes.
     */
    void write(byte[] data) throws IOException;

    /**
     * Each RMIInputStream or RMIOutputStream calls this at most once, from its own close.
     */
    void close() throws IOException;
}
