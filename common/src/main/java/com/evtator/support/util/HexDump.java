package com.evtator.support.util;

/**
 * Hexadecimal strings of bytes and numbers (lower case digits).
 */
public class HexDump {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private HexDump() {
    }

    public static String toHex(byte[] bytes) {
        return toHex(bytes, 0, bytes.length);
    }

    /** The <code>len</code> bytes from <code>offset</code>, two digits a byte. */
    public static String toHex(byte[] bytes, int offset, int len) {
        StringBuilder buf = new StringBuilder(len * 2);
        for (int i = offset; i < offset + len; i++) {
            // A byte is sign-extended before shifting, so the mask keeps only one digit: byte -1
            // gives "ff".
            buf.append(DIGITS[(bytes[i] >> 4) & 0xF]).append(DIGITS[bytes[i] & 0xF]);
        }
        return buf.toString();
    }

    /** Eight digits, with leading zeros. */
    public static String toHex(int value) {
        char[] c = new char[8];
        for (int i = 7; i >= 0; i--) {
            c[i] = DIGITS[value & 0xF];
            // The unsigned shift and fixed count give eight digits for any value: 0 gives
            // "00000000", -1 gives "ffffffff".
            value >>>= 4;
        }
        return new String(c);
    }
}
