package com.evtator.support.util.zip;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.zip.Deflater;

import com.evtator.support.io.InputStreamCounter;
import com.evtator.support.io.StreamProgress;
import com.evtator.support.rmi.RMIPipe.ProgressMonitor;

/**
 * Reads the data of a stream deflated (zlib format). The uncompressed bytes are counted as by
 * {@link InputStreamCounter}; the total is that of the uncompressed data.
 */
public class DeflaterInputStream extends java.util.zip.DeflaterInputStream implements StreamProgress {

    private final InputStreamCounter counter;

    /**
     * @param in        the uncompressed data
     * @param deflater  the deflater used (not ended by this stream)
     * @param blockSize the size of the read buffer
     * @param total     the number of uncompressed bytes, -1 if unknown
     * @param maxCount  the number of uncompressed bytes after which the data ends, -1 for no limit
     * @param monitor   told of the uncompressed count, may be null
     * @param digest    updated with the uncompressed bytes, may be null
     */
    public DeflaterInputStream(InputStream in, Deflater deflater, int blockSize, long total, long maxCount,
            ProgressMonitor monitor, MessageDigest digest) {
        // The counter wraps the raw input, so counts, limit, progress and digest are of
        // uncompressed bytes, not of the deflated output.
        this(new InputStreamCounter(in, total, maxCount, monitor, digest), deflater, blockSize);
    }

    /**
     * Needed to keep the same counter as both the superclass input and the field, since it cannot
     * be referred to before super().
     */
    private DeflaterInputStream(InputStreamCounter counter, Deflater deflater, int blockSize) {
        // The Deflater passed in is not ended on close; the caller ends it.
        super(counter, deflater, blockSize);
        this.counter = counter;
    }

    @Override
    public long getTotal() {
        return counter.getTotal();
    }
}
