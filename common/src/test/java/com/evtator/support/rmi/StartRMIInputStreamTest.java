package com.evtator.support.rmi;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * A resource stream is closed by its reader and again by its owner (the file cache's
 * try-with-resources): the server's pipe is withdrawn at the first close, so a second close must
 * not reach it (it failed there with "no such object in table" and the preview was lost).
 */
public class StartRMIInputStreamTest {

    @Test
    public void closingTwiceClosesThePipeOnce() throws IOException {
        AtomicInteger closes = new AtomicInteger();
        RMIPipe pipe = new RMIPipe() {
            @Override
            public byte[] read(int max) {
                // A null read ends the stream, so read() returns -1.
                return null;
            }

            @Override
            public long skip(long n) {
                return 0;
            }

            @Override
            public void write(byte[] data) {
            }

            @Override
            public void close() throws IOException {
                // A second close fails the way the server does once the pipe is withdrawn.
                if (closes.incrementAndGet() > 1) {
                    throw new IOException("no such object in table");
                }
            }
        };
        try (RMIInputStream in = new RMIInputStream(pipe, null)) {
            assertEquals(-1, in.read());
            // Closing explicitly inside try-with-resources makes the stream see the double close.
            in.close();
        }
        assertEquals(1, closes.get());
    }
}
