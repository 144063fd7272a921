/*
 * Opens local file locators as streams for transfers. Reading deflates the file's data unless the
 * level is 0, and writing inflates compressed incoming data into the file. Both paths first reject
 * any stream type but 0. They then resolve the file through the locator, which throws for a remote
 * one. A lazy input stream puts off opening the file until its first read, skip or available call.
 */
package com.evtator.support.io;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.InflaterOutputStream;

import com.evtator.support.util.zip.DeflaterInputStream;

/**
 * Streams of local file locators. Only stream type 0 (the data) is supported.
 */
public class FileLocatorUtilities {

    private static final int BLOCK_SIZE = 64 * 1024;

    private FileLocatorUtilities() {
    }

    /**
     * The data of the local file, deflated unless the level is 0; a lazy stream opens the file at
     * the first read.
     */
    public static InputStream getLocalInputStream(final FileLocator fileLocator, int streamType,
            final int compressionLevel, boolean lazy) throws IOException {
        checkStreamType(streamType);
        if (lazy) {
            // The filter starts with no stream; the inherited in field is filled on first use.
            return new FilterInputStream(null) {
                private boolean closed;

                private InputStream in() throws IOException {
                    // After close, calls fail instead of opening the file, which would otherwise
                    // happen whenever in was still null.
                    if (closed) {
                        throw new IOException("stream closed");
                    }
                    if (in == null) {
                        in = open(fileLocator, compressionLevel);
                    }
                    return in;
                }

                @Override
                public int read() throws IOException {
                    return in().read();
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    return in().read(b, off, len);
                }

                @Override
                public long skip(long n) throws IOException {
                    return in().skip(n);
                }

                @Override
                public int available() throws IOException {
                    return in().available();
                }

                @Override
                public void close() throws IOException {
                    // Closing before any read only sets the flag, since no file was opened.
                    closed = true;
                    if (in != null) {
                        in.close();
                    }
                }
            };
        }
        return open(fileLocator, compressionLevel);
    }

    private static InputStream open(FileLocator fileLocator, int compressionLevel) throws IOException {
        FileBase file = fileLocator.getFile();
        InputStream in = new FileInputStream(file);
        // Deflater.NO_COMPRESSION is level 0, so the caller gets the raw file stream with the data
        // unchanged.
        if (compressionLevel == Deflater.NO_COMPRESSION) {
            return in;
        }
        // Each stream gets its own Deflater, whose native memory is freed in close after the
        // wrapped streams are closed.
        final Deflater deflater = new Deflater(compressionLevel);
        return new DeflaterInputStream(in, deflater, BLOCK_SIZE, file.length(), -1, null, null) {
            @Override
            public void close() throws IOException {
                super.close();
                deflater.end();
            }
        };
    }

    /**
     * An output stream writing the local file (creating missing folders); compressed data is
     * inflated while written.
     */
    public static OutputStream getLocalOutputStream(FileLocator fileLocator, int streamType, boolean isCompressed,
            long size) throws IOException {
        checkStreamType(streamType);
        FileBase file = fileLocator.getFile();
        FileBase parent = file.getParentFile();
        // A file with no parent path needs no folders.
        if (parent != null) {
            parent.makeDirs();
        }
        OutputStream out = new FileOutputStream(file);
        // With inflation on write, the sender can transmit deflated data while the file stores
        // plain bytes.
        return isCompressed ? new InflaterOutputStream(out) : out;
    }

    private static void checkStreamType(int streamType) throws IOException {
        if (streamType != 0) {
            throw new IOException("unsupported stream type: " + streamType);
        }
    }
}
