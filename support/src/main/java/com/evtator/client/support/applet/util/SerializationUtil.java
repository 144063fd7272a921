/*
 * Turns a Serializable object into text and back by running standard Java serialization through a
 * stream that writes each byte as two lowercase hex digits. A matching stream reads the digit
 * pairs back into bytes. Checked IO and class-lookup failures become RuntimeExceptions, and the
 * decoded object is checked with Class.cast, which throws ClassCastException if it is not of the
 * requested class.
 */
package com.evtator.client.support.applet.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;

public class SerializationUtil {

    public static String toASCIIString(Serializable o) {
        try {
            StringBuilder sb = new StringBuilder();
            ObjectOutputStream oos = new ObjectOutputStream(new HexOutputStream(sb));
            oos.writeObject(o);
            // Closing flushes the ObjectOutputStream's internal buffer into sb; reading sb before
            // this could give an incomplete string.
            oos.close();
            return sb.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static <T extends Serializable> T fromASCIIString(String s, Class<T> clazz) {
        try {
            InputStream his = new HexInputStream(new StringReader(s));
            ObjectInputStream ois = new ObjectInputStream(his);
            Object o = ois.readObject();
            return clazz.cast(o);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }


    private static class HexOutputStream extends OutputStream {

        private Appendable target;

        public HexOutputStream(Appendable target) {
            this.target = target;
        }

        @Override
        public void write(int b) throws IOException {
            // bytes may arrive sign-extended, only the low 8 bits count
            int h = (b >> 4) & 0xf;
            // Example: byte 0xA7 arrives as -89, giving h = 10 and l = 7, appended as "a" and "7".
            int l = b & 0xf;
            this.target.append(Character.forDigit(h, 16));
            this.target.append(Character.forDigit(l, 16));
        }
    }


    private static class HexInputStream extends InputStream {

        private Reader reader;

        public HexInputStream(Reader reader) {
            this.reader = reader;
        }

        @Override
        public int read() throws IOException {
            int b1 = this.reader.read();
            if (b1 < 0) {
                return -1;
            }
            int b2 = this.reader.read();
            if (b2 < 0) {
                // An odd number of characters leaves a half byte, which is reported as an error
                // rather than dropped.
                throw new IOException("Invalid Hex input stream");
            }
            int d1 = Character.digit((char) b1, 16);
            int d2 = Character.digit((char) b2, 16);
            // The pair "a", "7" gives 10 * 16 + 7 = 167, inside the 0 to 255 range that
            // InputStream.read must return.
            return  d1 * 16 + d2;
        }

    }

}
