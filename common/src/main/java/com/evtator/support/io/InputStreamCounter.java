package com.evtator.support.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import com.evtator.support.rmi.RMIPipe.ProgressMonitor;

/**
 * Counts the bytes read from a stream, optionally stopping after a maximum count, reporting the
 * progress and updating a digest with the bytes read.
 */
public class InputStreamCounter extends FilterInputStream implements StreamProgress {

    private final long total;
    private final long maxCount;
    private final ProgressMonitor monitor;
    private final MessageDigest digest;
    private long count;

    /**
     * @param in       the stream read
     * @param total    the total number of bytes expected, -1 if unknown
     * @param maxCount the number of bytes after which the stream ends, -1 for no limit
     * @param monitor  told of the count after each read, may be null
     * @param digest   updated with the bytes read, may be null
     */
    public InputStreamCounter(InputStream in, long total, long maxCount, ProgressMonitor monitor,
            MessageDigest digest) {
        super(in);
        this.total = total;
        this.maxCount = maxCount;
        this.monitor = monitor;
        this.digest = digest;
    }

    @Override
    public long getTotal() {
        return total;
    }

    @Override
    public int read() throws IOException {
        // Goes through the array read, so the limit, the digest and the monitor apply to single
        // bytes too.
        byte[] b = new byte[1];
        int n = read(b, 0, 1);
        // A read of 0 bytes is taken as the end, as -1 is.
        return n <= 0 ? -1 : b[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (maxCount >= 0) {
            if (count >= maxCount) {
                return -1;
            }
            // Never reads past the limit, e.g. maxCount 100, count 90 and len 4096 read at most 10
            // bytes; the result fits an int because len does.
            len = (int) Math.min(len, maxCount - count);
        }
        int n = super.read(b, off, len);
        if (n > 0) {
            count += n;
            if (digest != null) {
                digest.update(b, off, n);
            }
            if (monitor != null) {
                // The monitor gets the running count; getTotal gives it the expected total.
                monitor.updateProgress(this, null, count);
            }
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        // Skips by reading, so skipped bytes are counted and digested too; the buffer is at most
        // 8192 bytes, and n = 0 returns 0.
        byte[] buf = new byte[(int) Math.min(n, 8192)];
        long skipped = 0;
        while (skipped < n) {
            int r = read(buf, 0, (int) Math.min(buf.length, n - skipped));
            if (r < 0) {
                break;
            }
            skipped += r;
        }
        return skipped;
    }

    @Override
    public boolean markSupported() {
        // A reset would replay bytes into the count and the digest, so marks are not supported.
        return false;
    }
}
