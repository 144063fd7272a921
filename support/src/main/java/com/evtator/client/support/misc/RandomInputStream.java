/*
 * Supplies an InputStream of bytes from a SecureRandom, optionally limited to a given count, after
 * which reads report end of stream. Bytes are generated in 64 KiB blocks into an internal buffer
 * and handed out from there; rCount marks how much of the current block is used, and the block is
 * refilled only once all of it has been consumed. After close, read and skip throw IOException,
 * while available still answers.
 */
package com.evtator.client.support.misc;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

public class RandomInputStream extends InputStream {
    /**
     * Bytes still to be delivered; a negative limit given to the constructor becomes
     * Long.MAX_VALUE, which is effectively unlimited.
     */
    private long available;
    private boolean closed = false;
    private SecureRandom generator;
    private byte[] rBuffer;
    private int rCount;

    public RandomInputStream() {
        this(null, -1);
    }

    public RandomInputStream(long available) {
        this(null, available);
    }

    public RandomInputStream(SecureRandom generator, long available) {
        rBuffer = new byte[65536];
        // Starting rCount at the buffer length marks the block as used up, so the first read fills
        // it from the generator.
        rCount = rBuffer.length;
        if (generator==null) {
            generator = new SecureRandom();
        }
        if (available < 0) {
            available = Long.MAX_VALUE;
        }
        this.available = available;
        this.generator = generator;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read() throws IOException {
        checkOpen();
        byte[] result = new byte[1];
        int count = read(result);
        if (count == 1) {
            return result[0] & 0xFF;        // return as an unsigned int
        } else {
            // Only -1 reaches here, since a one-byte request with any bytes left always returns 1.
            return count;                   // pass EOF up
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read(byte[] data, int offset, int length) throws IOException {
        checkOpen();
        if (available == 0) {
            return -1;
        } else {
            // Caps the request at the remaining limit: for example, 100 bytes requested with 40
            // left yields 40 and sets available to 0, so the next read returns -1.
            if (length > available) {
                length = (int) available;
            }
            available -= length;
        }

        int count = length;
        while (count > 0) {
            // Copies whatever is left in the current block and refills it when exhausted; for
            // example, 70000 bytes from a fresh stream copy 65536, refill, then copy 4464.
            int copy = rBuffer.length - rCount;
            if (copy == 0) {
                rCount = 0;
                generator.nextBytes(rBuffer);
                copy = rBuffer.length;
            }
            if (count < copy) {
                copy = count;
            }
            System.arraycopy(rBuffer, rCount, data, offset, copy);
            offset += copy;
            count -= copy;
            rCount += copy;
        }

        return length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read(byte[] data) throws IOException {
        return read(data, 0, data.length);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int available() {
        if (available > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        } else {
            return (int) available;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long skip(long n) throws IOException {
        checkOpen();
        // Skipping generates no bytes; with 10 left and n = 25, available drops to -15, so n is
        // corrected to 10 and available to 0.
        available -= n;
        if (available < 0) {
            // only the bytes that were still available are skipped
            n = n + available;
            available = 0;
        }
        return n;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
        closed = true;
    }

    private void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("Stream closed");
        }
    }
}
