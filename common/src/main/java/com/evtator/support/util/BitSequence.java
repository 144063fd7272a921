package com.evtator.support.util;

import java.util.Arrays;

/**
 * A growing sequence of bits stored in 64 bit words (bit i is bit i%64 of word i/64).
 */
public class BitSequence implements Cloneable {

    private long[] words;

    /** An empty sequence with room for <code>nbits</code> bits. */
    public BitSequence(int nbits) {
        // Rounds up to whole words: 65 bits give 2 words, 0 bits give none.
        words = new long[(nbits + 63) >> 6];
    }

    private BitSequence(long[] words) {
        this.words = words;
    }

    /** A sequence over the given words; the array is used as it is, not copied. */
    public static BitSequence createNoCopy(long[] words) {
        return new BitSequence(words);
    }

    /** Whether bit <code>index</code> is set; false beyond the stored words. */
    public boolean get(int index) {
        // A negative index throws ArrayIndexOutOfBoundsException.
        int w = index >> 6;
        // 1L, not 1, so the shift reaches all 64 bits of the word.
        return w < words.length && (words[w] & (1L << (index & 63))) != 0;
    }

    public void set(int index, boolean value) {
        int w = index >> 6;
        if (w >= words.length) {
            // Bits beyond the stored words already read as false, so clearing them needs no
            // growth.
            if (!value) {
                return;
            }
            // At least doubles. For example, 2 words and bit 300 (word 4) give max(5, 4) = 5
            // words.
            words = Arrays.copyOf(words, Math.max(w + 1, words.length * 2));
        }
        if (value) {
            words[w] |= 1L << (index & 63);
        } else {
            words[w] &= ~(1L << (index & 63));
        }
    }

    /** The index of the highest set bit, -1 if no bit is set. */
    public int getHighBitIndex() {
        for (int w = words.length - 1; w >= 0; w--) {
            if (words[w] != 0) {
                // For example, word 1 holding 1L << 5 has 58 leading zeros: 64 + 63 - 58 = 69.
                return (w << 6) + 63 - Long.numberOfLeadingZeros(words[w]);
            }
        }
        return -1;
    }

    /** The words holding the bits (not copied). */
    public long[] getBitStore() {
        // The array is replaced when set() grows it, so a held reference no longer follows later
        // changes.
        return words;
    }

    @Override
    public BitSequence clone() {
        // Copies the words, unlike createNoCopy() and getBitStore().
        return new BitSequence(words.clone());
    }

    /** Equal when the same bits are set, whatever the number of trailing empty words. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BitSequence)) {
            return false;
        }
        long[] other = ((BitSequence) o).words;
        for (int i = 0; i < Math.max(words.length, other.length); i++) {
            if ((i < words.length ? words[i] : 0) != (i < other.length ? other[i] : 0)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Trailing zero words are dropped so that hashCode() agrees with equals(), which ignores
        // them.
        int n = words.length;
        while (n > 0 && words[n - 1] == 0) {
            n--;
        }
        return Arrays.hashCode(Arrays.copyOf(words, n));
    }
}
