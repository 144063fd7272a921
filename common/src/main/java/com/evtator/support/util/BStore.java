package com.evtator.support.util;

import java.util.Arrays;

/**
 * A byte buffer for reading and writing 64 bit numbers (big endian). Writing goes on at the write
 * position and grows the buffer when needed; reading takes the position in a one-element array
 * and moves it on.
 */
public class BStore {

    private byte[] bytes;
    private int wpos;

    public BStore(byte[] bytes) {
        this.bytes = bytes;
        // Writing starts after the given bytes; setWpos() moves it, for example to overwrite.
        this.wpos = bytes.length;
    }

    /** The buffer: the one given unless writing had to grow it. */
    public byte[] getBytes() {
        // After growth the array may be longer than the written data; the bytes past the write
        // position are zeros.
        return bytes;
    }

    public void setWpos(int wpos) {
        this.wpos = wpos;
    }

    public void writeLong64(long value) {
        ensure(8);
        // Big endian: 0x0102030405060708 gives the bytes 01, 02, ..., 08.
        for (int i = 7; i >= 0; i--) {
            bytes[wpos + i] = (byte) value;
            value >>>= 8;
        }
        wpos += 8;
    }

    /** Writes the first <code>count</code> values of the array. */
    public void writeLong64(long[] values, int count) {
        // Grows once for all values; the single writes then find room.
        ensure(8 * count);
        for (int i = 0; i < count; i++) {
            writeLong64(values[i]);
        }
    }

    public long readLong64(int[] pos) {
        int p = pos[0];
        // Checked against the buffer length, not the write position, so the unwritten tail of a
        // grown buffer reads as zeros.
        if (p + 8 > bytes.length) {
            throw new IndexOutOfBoundsException("read beyond end: " + p);
        }
        long value = 0;
        for (int i = 0; i < 8; i++) {
            // & 0xFF keeps a negative byte from sign-extending into the upper bits.
            value = (value << 8) | (bytes[p + i] & 0xFF);
        }
        pos[0] = p + 8;
        return value;
    }

    /** Reads <code>count</code> values into the array. */
    public void readLong64(long[] values, int count, int[] pos) {
        for (int i = 0; i < count; i++) {
            values[i] = readLong64(pos);
        }
    }

    private void ensure(int n) {
        if (wpos + n > bytes.length) {
            // At least doubles. For example, a length of 10 with the write position at 10 and 8
            // bytes to write grows to 20.
            bytes = Arrays.copyOf(bytes, Math.max(wpos + n, bytes.length * 2));
        }
    }
}
