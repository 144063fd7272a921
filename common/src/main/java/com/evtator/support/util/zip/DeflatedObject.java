package com.evtator.support.util.zip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * A serializable object kept serialized and deflated, e.g. to send it compressed over RMI.
 */
public class DeflatedObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final byte[] data;

    /**
     * @param object           a serializable object (or null)
     * @param compressionLevel the Deflater level (0-9)
     */
    public DeflatedObject(Object object, int compressionLevel) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Its own Deflater so the level applies; a level outside -1..9 throws
        // IllegalArgumentException.
        Deflater deflater = new Deflater(compressionLevel);
        try {
            ObjectOutputStream out = new ObjectOutputStream(new DeflaterOutputStream(bytes, deflater));
            out.writeObject(object);
            // Closing flushes the object stream and finishes the deflate stream; without it the
            // bytes below lack the final block.
            out.close();
        } finally {
            // DeflaterOutputStream does not end a Deflater passed in, so its native memory is
            // freed here, also when writeObject throws (e.g. NotSerializableException).
            deflater.end();
        }
        this.data = bytes.toByteArray();
    }

    /** The number of compressed bytes. */
    public int size() {
        return data.length;
    }

    /** A new copy of the object. */
    public Object getObject() throws IOException, ClassNotFoundException {
        // Each call deserializes anew, so callers get separate copies. Closing also ends the
        // Inflater that InflaterInputStream creates itself.
        ObjectInputStream in = new ObjectInputStream(new InflaterInputStream(new ByteArrayInputStream(data)));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
