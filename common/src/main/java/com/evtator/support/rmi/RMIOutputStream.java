package com.evtator.support.rmi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * An output stream sent over RMI: it writes its data in blocks to a remote {@link RMIPipe}; closing
 * it closes the pipe, which commits the data on the remote side.
 */
public class RMIOutputStream extends OutputStream implements Serializable {

    private static final long serialVersionUID = 1L;

    private final RMIPipe pipe;
    private transient byte[] buffer;
    private transient int count;
    private transient boolean closed;

    public RMIOutputStream(RMIPipe pipe) {
        this.pipe = pipe;
    }

    @Override
    public void write(int b) throws IOException {
        // A single byte goes through the block path, so it is buffered like any other write.
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("stream closed");
        }
        // Created lazily because the buffer is transient and null after deserialization.
        if (buffer == null) {
            buffer = new byte[RMIInputStream.BLOCK_SIZE];
        }
        while (len > 0) {
            int n = Math.min(len, buffer.length - count);
            System.arraycopy(b, off, buffer, count, n);
            count += n;
            off += n;
            len -= n;
            if (count == buffer.length) {
                // A full buffer is sent at once, so each remote write carries at most BLOCK_SIZE
                // bytes.
                flush();
            }
        }
    }

    @Override
    public void flush() throws IOException {
        if (count > 0) {
            // Sends a copy sized exactly to the buffered bytes.
            byte[] block = new byte[count];
            System.arraycopy(buffer, 0, block, 0, count);
            count = 0;
            pipe.write(block);
        }
    }

    @Override
    public void close() throws IOException {
        if (!closed) {
            try {
                flush();
            } finally {
                // In the finally, so the stream counts as closed and the pipe is closed even if
                // the last flush fails; a second close does nothing.
                closed = true;
                pipe.close();
            }
        }
    }

    /**
     * Copies all of in to this stream and closes in; this stream stays open for the caller to
     * close.
     *
     * @param transferRate bytes per millisecond at most, 0 for no limit
     */
    public void transfer(InputStream in, long transferRate, RMIPipe.ProgressMonitor progressMonitor) throws IOException {
        try {
            RMIInputStream.copy(in, this, Long.MAX_VALUE, transferRate, progressMonitor);
            // Flushes but does not close, so the caller can still write or close this stream
            // itself.
            flush();
        } finally {
            in.close();
        }
    }
}
