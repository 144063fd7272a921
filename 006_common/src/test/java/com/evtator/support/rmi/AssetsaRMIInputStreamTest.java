package com.evtator.support.rmi;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import org.junit.Test;

public class AssetsaRMIInputStreamTest {

    /** A stream closed twice (as readers of resources do) closes its pipe once: a closed pipe is withdrawn. */
    @Test
    public void secondCloseLeavesThePipeAlone() throws IOException {
        int[] closes = new int[1];
        RMIPipe pipe = new RMIPipe() {
            public byte[] read(int max) {
                return closes[0] == 0 ? new byte[] { 7 } : null;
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
        try (InputStream in = new RMIInputStream(pipe, Collections.<String, String>emptyMap())) {
            assertEquals(7, in.read());
            in.close();
        }
        assertEquals(1, closes[0]);
    }
}
