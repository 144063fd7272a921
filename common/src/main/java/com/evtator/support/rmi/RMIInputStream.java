package com.evtator.support.rmi;

import com.evtator.support.io.StreamInfo2;
import com.evtator.support.io.TransferableStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An input stream sent over RMI: it reads the data of a remote {@link RMIPipe} in blocks and
 * carries the header fields of the data (Content-Type, Content-Length, Last-Modified,
 * Cacheable-Duration).
 */
public class RMIInputStream extends InputStream implements Serializable, StreamInfo2, TransferableStream {

    private static final long serialVersionUID = 1L;

    /** Size of one block read from the pipe. */
    public static final int BLOCK_SIZE = 64 * 1024;

    /**
     * The pipe is the only non-transient state besides the header fields, so a deserialized stream
     * starts with no buffer, pos 0 and not at end.
     */
    private final RMIPipe pipe;
    private final HashMap<String, String> headerFields;
    private transient byte[] buffer;
    private transient int pos;
    private transient boolean eof;
    private transient boolean closed;

    public RMIInputStream(RMIPipe pipe, Map<String, String> headerFields) {
        this.pipe = pipe;
        // Copied, so later changes to the caller's map do not show here; a null map gives no
        // header fields.
        this.headerFields = headerFields != null ? new HashMap<>(headerFields) : new HashMap<>();
    }

    /** The header fields of the data; not to be modified. */
    public Map<String, String> getHeaderFields() {
        return Collections.unmodifiableMap(headerFields);
    }

    /** Returns false at the end of the data. */
    private boolean fill() throws IOException {
        // Loops past empty blocks; only a null block from the pipe marks the end of the data.
        while (!eof && (buffer == null || pos >= buffer.length)) {
            buffer = pipe.read(BLOCK_SIZE);
            pos = 0;
            eof = buffer == null;
        }
        return !eof;
    }

    @Override
    public int read() throws IOException {
        // Masked to 0 to 255 so that a byte of 0xFF is not returned as -1, the end marker.
        return fill() ? buffer[pos++] & 0xFF : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // A zero-length read returns 0 even at the end, as InputStream requires.
        if (len == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        // Returns at most the rest of the current block, so callers wanting len bytes must loop.
        int n = Math.min(len, buffer.length - pos);
        System.arraycopy(buffer, pos, b, off, n);
        pos += n;
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        if (n <= 0) {
            return 0;
        }
        long skipped = 0;
        // Buffered bytes are used up first; the pipe is asked for the rest only while not at end.
        if (buffer != null && pos < buffer.length) {
            skipped = Math.min(n, buffer.length - pos);
            pos += (int) skipped;
        }
        return skipped < n && !eof ? skipped + pipe.skip(n - skipped) : skipped;
    }

    /** A stream closed a second time (a reader and its owner both close it) leaves the pipe alone. */
    @Override
    public void close() throws IOException {
        // Set first, so reads after close return -1 without calling the pipe.
        eof = true;
        if (!closed) {
            closed = true;
            pipe.close();
        }
    }

    /**
     * Copies the whole data to out and closes this stream.
     *
     * @param transferRate bytes per millisecond at most, 0 for no limit
     */
    public void transfer(OutputStream out, long transferRate, RMIPipe.ProgressMonitor progressMonitor) throws IOException {
        transfer(out, 0, Long.MAX_VALUE, transferRate, progressMonitor);
    }

    /**
     * Copies up to maxLength bytes from offset to out and closes this stream.
     *
     * @return the number of bytes copied, less than maxLength at the end of the data
     */
    public long transfer(OutputStream out, long offset, long maxLength, long transferRate,
            RMIPipe.ProgressMonitor progressMonitor) throws IOException {
        // The finally closes the pipe even when skipping or copying fails.
        try {
            if (offset > 0) {
                skip(offset);
            }
            return copy(this, out, maxLength, transferRate, progressMonitor);
        } finally {
            close();
        }
    }

    /** Hands the unread data of the pipe over to the receiver of the request. */
    @Override
    public RMIResultFactory transfer2(int requestKey, int compressionLevel) {
        return new RMIResultFactory(pipe, requestKey, compressionLevel);
    }

    /**
     * Copies up to maxLength bytes in blocks, holding the rate below transferRate bytes per
     * millisecond (0: no limit) and reporting each block to the monitor.
     */
    static long copy(InputStream in, OutputStream out, long maxLength, long transferRate,
            RMIPipe.ProgressMonitor progressMonitor) throws IOException {
        byte[] block = new byte[BLOCK_SIZE];
        long startTime = System.currentTimeMillis();
        long total = 0;
        while (total < maxLength) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("transfer interrupted");
            }
            // The min with the block length keeps the cast to int in range.
            int count = in.read(block, 0, (int) Math.min(block.length, maxLength - total));
            if (count < 0) {
                break;
            }
            out.write(block, 0, count);
            total += count;
            if (progressMonitor != null) {
                progressMonitor.updateProgress(in, out, total);
            }
            // total / transferRate is the time in ms the bytes should have taken. At 64 bytes/ms,
            // 65536 bytes should take 1024 ms; if 200 ms have passed, it sleeps 824.
            long ahead = transferRate > 0 ? total / transferRate - (System.currentTimeMillis() - startTime) : 0;
            if (ahead > 0) {
                try {
                    Thread.sleep(ahead);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException("transfer interrupted");
                }
            }
        }
        return total;
    }

    private long headerLong(String name, long dflt) {
        try {
            String value = headerFields.get(name);
            // A missing or unparsable value gives the default: -1 for an unknown length, 0 for
            // Last-Modified, Long.MAX_VALUE for the cache duration.
            return value != null ? Long.parseLong(value.trim()) : dflt;
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    @Override
    public String mimetype() {
        return headerFields.get("Content-Type");
    }

    @Override
    public long length() {
        return headerLong("Content-Length", -1);
    }

    @Override
    public long lastModified() {
        return headerLong("Last-Modified", 0);
    }

    @Override
    public long cachableDurationMs() {
        return headerLong("Cacheable-Duration", Long.MAX_VALUE);
    }

    @Override
    public Object getHeaderField(String name) {
        return headerFields.get(name);
    }
}
