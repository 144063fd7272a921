/*
 * Round-trips data through two compressing classes. DeflatedObject compresses an object and
 * restores it. DeflaterInputStream yields deflated bytes as it is read, and InflaterInputStream
 * turns those bytes back into the input.
 */
package com.evtator.support.util.zip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.InflaterInputStream;

import org.junit.Test;

public class ZipTest {

    @Test
    public void deflatedObjectRoundTrip() throws Exception {
        char[] c = new char[5000];
        Arrays.fill(c, 'x');
        String big = new String(c);
        DeflatedObject d = new DeflatedObject(big, 9);
        // 5000 identical characters compress to less than 200 bytes at level 9.
        assertTrue(d.size() < 200);
        assertEquals(big, d.getObject());
    }

    @Test
    public void deflaterInputStreamGivesInflatableDataAndKnowsTheTotal() throws Exception {
        byte[] data = new byte[100000];
        for (int i = 0; i < data.length; i++) {
            // A repeating pattern of period 7 compresses well and is easy to compare after
            // inflation.
            data[i] = (byte) (i % 7);
        }
        Deflater deflater = new Deflater(6);
        DeflaterInputStream in = new DeflaterInputStream(new ByteArrayInputStream(data), deflater, 4096,
                data.length, -1, null, null);
        // getTotal reports the length passed to the constructor before any byte is read.
        assertEquals(data.length, in.getTotal());
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        copy(in, compressed);
        // The Deflater was created here, so end releases its native memory once the stream has
        // been drained.
        deflater.end();
        ByteArrayOutputStream restored = new ByteArrayOutputStream();
        copy(new InflaterInputStream(new ByteArrayInputStream(compressed.toByteArray())), restored);
        assertArrayEquals(data, restored.toByteArray());
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) throws Exception {
        byte[] buf = new byte[1000];
        int n;
        // read returns -1 at the end, and a 0-byte read only repeats the loop.
        while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
        }
    }
}
