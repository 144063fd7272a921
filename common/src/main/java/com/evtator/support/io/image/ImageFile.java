/*
 * Parses the start of an image file into a tree of Part nodes. open checks the first bytes, picks
 * the JPEG, PNG or GIF reader and stores the tree that getRoot returns, so getRoot gives null
 * until open has run. Each reader follows the file's own framing (JPEG markers, PNG
 * length-prefixed chunks, the fixed GIF header) and copies size and resolution fields into
 * attributes. Part.toXml writes the tree recursively to an XML writer.
 */
package com.evtator.support.io.image;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.evtator.support.xml.XMLWriterCXml;

/**
 * The structure of an image file: the segments of a JPEG, the chunks of a PNG or the header of a
 * GIF, with the size and resolution they give. {@link #getRoot()} is null for other formats.
 */
public class ImageFile {

    /** One part of the file, written as an element with attributes and sub-parts. */
    public static class Part {
        final String name;
        /**
         * Insertion order sets the XML attribute order; setting a key again replaces its value but
         * keeps its first position.
         */
        final Map<String, String> attributes = new LinkedHashMap<String, String>();
        final List<Part> children = new ArrayList<Part>();

        Part(String name) {
            this.name = name;
        }

        /**
         * String.valueOf turns null into "null"; returning this allows chained calls.
         */
        Part attr(String key, Object value) {
            attributes.put(key, String.valueOf(value));
            return this;
        }

        public void toXml(XMLWriterCXml writer) {
            writer.startElement(name);
            for (Map.Entry<String, String> e : attributes.entrySet()) {
                writer.addAttribute(e.getKey(), e.getValue());
            }
            for (Part child : children) {
                child.toXml(writer);
            }
            writer.endElement();
        }
    }

    private final File file;
    private Part root;

    public ImageFile(File file) {
        this.file = file;
    }

    /** Reads the structure of the file. */
    public void open() throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            // mark and reset return the stream to the first byte, so readJpeg reads the SOI marker
            // again and readPng skips the 8-byte signature itself; an empty file reads -1 and ends
            // with a null root.
            in.mark(8);
            byte[] sig = new byte[8];
            int n = in.read(sig);
            in.reset();
            if (n >= 2 && (sig[0] & 0xFF) == 0xFF && (sig[1] & 0xFF) == 0xD8) {
                root = readJpeg(in);
            } else if (n == 8 && (sig[0] & 0xFF) == 0x89 && sig[1] == 'P' && sig[2] == 'N' && sig[3] == 'G') {
                root = readPng(in);
            } else if (n >= 6 && sig[0] == 'G' && sig[1] == 'I' && sig[2] == 'F') {
                root = readGif(in);
            } else {
                root = null;
            }
        } finally {
            in.close();
        }
    }

    /** The structure read by {@link #open()}; null for an unknown format. */
    public Part getRoot() {
        return root;
    }

    private Part readJpeg(DataInputStream in) throws IOException {
        Part image = new Part("image").attr("format", "jpeg");
        in.readUnsignedShort(); // SOI
        while (true) {
            int marker;
            try {
                // End of file at a marker boundary ends the walk; an EOF inside a segment escapes
                // from readFully as an exception.
                marker = in.readUnsignedShort();
            } catch (EOFException e) {
                break;
            }
            if ((marker & 0xFF00) != 0xFF00) {
                throw new IOException("corrupt JPEG: no marker at segment start");
            }
            // EOI or SOS ends the walk, because after SOS the entropy-coded data has no length
            // fields to follow.
            if (marker == 0xFFD9 || marker == 0xFFDA) {
                image.children.add(new Part("segment").attr("marker", hex(marker)));
                break;
            }
            // RST0-RST7 and TEM are bare markers with no length field.
            if (marker >= 0xFFD0 && marker <= 0xFFD7 || marker == 0xFF01) {
                continue;
            }
            int length = in.readUnsignedShort();
            // The length counts its own two bytes, so the payload is two bytes shorter.
            byte[] data = new byte[length - 2];
            in.readFully(data);
            Part seg = new Part("segment").attr("marker", hex(marker)).attr("length", length);
            if (marker >= 0xFFE0 && marker <= 0xFFEF) {
                seg.attr("name", "APP" + (marker - 0xFFE0)).attr("id", zeroTerminated(data));
                if (marker == 0xFFE0 && zeroTerminated(data).equals("JFIF") && data.length >= 12) {
                    // In a JFIF payload, byte 7 is the unit and bytes 8-11 hold two big-endian
                    // densities: 0x00 0x48 gives 72.
                    int unit = data[7];
                    int xd = ((data[8] & 0xFF) << 8) | (data[9] & 0xFF);
                    int yd = ((data[10] & 0xFF) << 8) | (data[11] & 0xFF);
                    seg.attr("density-unit", unit == 1 ? "dpi" : unit == 2 ? "dpcm" : "none")
                            .attr("x-density", xd).attr("y-density", yd);
                }
            } else if (marker >= 0xFFC0 && marker <= 0xFFCF && marker != 0xFFC4 && marker != 0xFFC8
                    && marker != 0xFFCC && data.length >= 6) {
                // An SOF payload holds the precision, then big-endian height and width, then the
                // component count; 0x01 0xE0 gives height 480. C4, C8 and CC are excluded because
                // they are not frame headers, and a later SOF overwrites the image size.
                int height = ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
                int width = ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
                seg.attr("name", "SOF" + (marker - 0xFFC0)).attr("bits", data[0] & 0xFF)
                        .attr("width", width).attr("height", height).attr("components", data[5] & 0xFF);
                image.attr("width", width).attr("height", height);
            }
            image.children.add(seg);
        }
        return image;
    }

    private Part readPng(DataInputStream in) throws IOException {
        Part image = new Part("image").attr("format", "png");
        in.skipBytes(8);
        while (true) {
            int length;
            try {
                length = in.readInt();
            } catch (EOFException e) {
                break;
            }
            byte[] type = new byte[4];
            in.readFully(type);
            String name = new String(type, "ISO-8859-1");
            byte[] data = new byte[length];
            in.readFully(data);
            // The CRC is read only to step to the next chunk.
            in.readInt(); // CRC
            Part chunk = new Part("chunk").attr("type", name).attr("length", length);
            if (name.equals("IHDR") && length >= 10) {
                int width = readInt(data, 0), height = readInt(data, 4);
                chunk.attr("width", width).attr("height", height).attr("bit-depth", data[8] & 0xFF)
                        .attr("color-type", data[9] & 0xFF);
                image.attr("width", width).attr("height", height);
            } else if (name.equals("pHYs") && length >= 9) {
                // Masking to long keeps 32-bit values above 2^31 positive; 2835 pixels per metre
                // is about 72 dpi.
                chunk.attr("x-pixels-per-unit", readInt(data, 0) & 0xFFFFFFFFL)
                        .attr("y-pixels-per-unit", readInt(data, 4) & 0xFFFFFFFFL)
                        .attr("unit", data[8] == 1 ? "metre" : "unknown");
            } else if (name.equals("tEXt")) {
                String keyword = zeroTerminated(data);
                // The bounds keep the text range inside the array when the keyword has no NUL:
                // "Title\0Hi" gives offset 6, length 2 and text "Hi".
                String text = new String(data, Math.min(keyword.length() + 1, data.length),
                        Math.max(0, data.length - keyword.length() - 1), "ISO-8859-1");
                chunk.attr("keyword", keyword).attr("text", text);
            }
            image.children.add(chunk);
            // IEND ends the walk even if more bytes follow.
            if (name.equals("IEND")) {
                break;
            }
        }
        return image;
    }

    private Part readGif(InputStream in) throws IOException {
        byte[] header = new byte[10];
        new DataInputStream(in).readFully(header);
        // The GIF logical screen size is little-endian, so 0x40 0x01 gives 320; a header under 10
        // bytes makes readFully throw EOFException.
        int width = (header[6] & 0xFF) | ((header[7] & 0xFF) << 8);
        int height = (header[8] & 0xFF) | ((header[9] & 0xFF) << 8);
        return new Part("image").attr("format", "gif").attr("version", new String(header, 3, 3, "ISO-8859-1"))
                .attr("width", width).attr("height", height);
    }

    /**
     * Big-endian, as PNG stores its integers.
     */
    private static int readInt(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    private static String zeroTerminated(byte[] data) {
        int end = 0;
        // Stops at a NUL, the end of the data or 80 bytes, whichever comes first.
        while (end < data.length && data[end] != 0 && end < 80) {
            end++;
        }
        try {
            return new String(data, 0, end, "ISO-8859-1");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(int marker) {
        // Gives four uppercase hex digits, e.g. 0xFFD8 gives "FFD8".
        return String.format("%04X", marker);
    }
}
