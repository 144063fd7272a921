package com.evtator.support.rmi;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;

import org.junit.Test;

/**
 * A resource stream is copied with transfer, which closes it, and then closed again by the
 * try-with-resources of its reader (file cache, content editor): the server withdraws a closed
 * pipe, so a second close must not reach it.
 */
public class RMIInputStreamEditorsTest {

    @Test
    public void transferThenCloseClosesThePipeOnce() throws IOException {
        int[] closes = new int[1];
        byte[][] blocks = { "picture".getBytes(), null };
        int[] next = new int[1];
        RMIPipe pipe = new RMIPipe() {
            public byte[] read(int max) {
                return blocks[next[0]++];
            }

            public long skip(long n) {
                return 0;
            }

            public void write(byte[] data) {
            }

            public void close() throws IOException {
                if (++closes[0] > 1) {
                    throw new IOException("no such object in table");
                }
            }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (RMIInputStream in = new RMIInputStream(pipe, Collections.emptyMap())) {
            in.transfer(out, 0, null);
        }
        assertEquals("picture", out.toString());
        assertEquals(1, closes[0]);
    }
}
