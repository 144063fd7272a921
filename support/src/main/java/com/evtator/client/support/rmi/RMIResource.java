/*
 * Wraps one piece of content, which may be a byte array, a String, an AXml or an InputStream, and
 * converts it on demand to bytes, text, XML or a stream. Stream metadata (MIME type, length,
 * modification time, cache duration, header fields) comes from an optional StreamInfo. That
 * StreamInfo is taken from the content itself when the content implements it, and each getter
 * falls back to a fixed default when none is present. resourceDescriptor only labels timing log
 * entries.
 */
package com.evtator.client.support.rmi;

import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.client.support.util.TimeLog;
import com.evtator.support.io.StreamInfo;
import com.evtator.support.io.StreamInfo2;
import com.evtator.support.rmi.RMIPipe;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.xml.sax.SAXException;

/**
 * @exclude
 *
 */
public class RMIResource implements StreamInfo2 {

    private final Object resourceDescriptor; // for logging purposes
    private final Object resource;
    /**
     * Source of all StreamInfo2 answers; it may be null, and then each getter returns its default.
     */
    private final StreamInfo streamInfoOpt;

    public RMIResource(Object resourceDescriptor, Object resource) {
        this.resourceDescriptor = resourceDescriptor;
        this.resource = resource;
        // Content that describes itself serves as its own stream info.
        if (resource instanceof StreamInfo) {
            this.streamInfoOpt = (StreamInfo) resource;
        } else {
            this.streamInfoOpt = null;
        }
    }

    public RMIResource(Object resourceDescriptor, Object resource, StreamInfo streamInfo) {
        this.resourceDescriptor = resourceDescriptor;
        this.resource = resource;
        this.streamInfoOpt = streamInfo;
    }

    /**
     * Shares descriptor and content with this resource; a null argument keeps the current stream
     * info rather than clearing it.
     */
    public RMIResource createDelegator(StreamInfo newStreamInfoOpt) {
        return new RMIResource(this.resourceDescriptor, this.resource, newStreamInfoOpt != null ? newStreamInfoOpt : this.streamInfoOpt);
    }

    public void streamTo(OutputStream out, final RMIPipe.ProgressMonitor progress) throws IOException {
        // Null content writes nothing and leaves out open.
        if (resource == null) {
            return;
        }
        // The descriptor goes into the message only when timing is enabled, so its toString is not
        // called otherwise.
        String logMessage = TimeLog.isEnabled() ? "streaming[" + resourceDescriptor + "]" : "streaming resource";
        TimeLog.begin(this, logMessage);
        InputStream in = null;
        try {
            in = toInputStream();
            ClientFileFactory.streamCopy(in, out, progress);
        } catch (IOException e) {
            // On an I/O failure both streams are closed, errors from closing are ignored and the
            // original exception is rethrown; on success neither stream is closed here, so the
            // caller still owns out and any wrapped stream.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e2) {
                // best effort, can't really do anything about this
            }
            try {
                out.close();
            } catch (Exception e2) {
                // best effort, can't really do anything about this
            }
            throw e;
        } finally {
            TimeLog.end();
        }
    }

    /**
     * Copies the part given by offset and length and returns what streamCopyPart returns; -1 means
     * there was no content.
     */
    public long streamTo(OutputStream out, long offset, long length, final RMIPipe.ProgressMonitor progress) throws IOException {
        if (resource == null) {
            return -1;
        }
        String logMessage = TimeLog.isEnabled() ? "streaming[" + resourceDescriptor + "]" : "streaming resource";
        TimeLog.begin(this, logMessage);
        InputStream in = null;
        try {
            in = toInputStream();
            return ClientFileFactory.streamCopyPart(in, out, offset, length, 0, progress);
        } catch (IOException e) {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e2) {
                // best effort, can't really do anything about this
            }
            try {
                out.close();
            } catch (Exception e2) {
                // best effort, can't really do anything about this
            }
            throw e;
        } finally {
            TimeLog.end();
        }
    }

    public Object getContent() {
        return resource;
    }

    /**
     * A byte array is returned as the same array object, not a copy, so changes made by the caller
     * show in this resource.
     */
    public byte[] getBytes() throws IOException {
        if (resource == null) {
            return null;
        }
        if (resource instanceof byte[]) {
            return (byte[]) resource;
        }
        if (resource instanceof AXml) {
            return ((AXml) resource).toBytes("UTF-8");
        }
        if (resource instanceof String) {
            return ((String) resource).getBytes(StandardCharsets.UTF_8);
        }
        if (resource instanceof InputStream) {
            // A known stream length sizes the buffer, and an unknown length (-1) starts it at 1024
            // bytes; for example, a 5000-byte stream with no info grows the buffer from 1024.
            int bufSize = (int) length();
            if (bufSize < 0) {
                bufSize = 1024;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream(bufSize); // produces copy
            // Reads the wrapped InputStream itself, which advances that stream's position.
            streamTo(out, null);
            return out.toByteArray();
        }
        throw new IllegalArgumentException("Unsupported content type: " + resource.getClass());
    }

    /**
     * Any content that is not a String goes through getBytes and is decoded as UTF-8.
     */
    public String getString() throws IOException {
        if (resource == null) {
            return null;
        }
        if (resource instanceof String) {
            return (String) resource;
        }

        // TODO: binary inputstream or xml stream should check for the encoding type before accessing bytes or string
        byte[] bytes = getBytes();
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Strings and bytes are parsed; null content yields null by way of getBytes.
     */
    public AXml getXml() throws IOException, SAXException {
        if (resource instanceof AXml) {
            return (AXml) resource;
        }
        if (resource instanceof String) {
            return CXmlUtil.parse((String) resource);
        }
        byte[] bytes = getBytes();
        if (bytes == null) {
            return null;
        }
        return CXmlUtil.parse(bytes);
    }

    /**
     * Defaults without stream info are: no MIME type, length -1, lastModified 0 and
     * cachableDurationMs Long.MAX_VALUE.
     */
    @Override
    public String mimetype() {
        if (streamInfoOpt != null) {
            return streamInfoOpt.mimetype();
        }
        return null;
    }

    @Override
    public long length() {
        if (streamInfoOpt != null) {
            return streamInfoOpt.length();
        }
        return -1;
    }

    @Override
    public long lastModified() {
        if (streamInfoOpt != null) {
            return streamInfoOpt.lastModified();
        }
        return 0;
    }

    @Override
    public long cachableDurationMs() {
        if (streamInfoOpt != null) {
            return streamInfoOpt.cachableDurationMs();
        }
        return Long.MAX_VALUE;
    }

    /**
     * Header fields come only from a StreamInfo2; a plain StreamInfo yields null.
     */
    @Override
    public Object getHeaderField(String name) {
        if (streamInfoOpt instanceof StreamInfo2) {
            return ((StreamInfo2) streamInfoOpt).getHeaderField(name);
        }
        return null;
    }

    /**
     * Stream content is returned as is, not wrapped; every other type gets a new
     * ByteArrayInputStream on each call, with AXml and String encoded as UTF-8.
     */
    @Deprecated
    public InputStream toInputStream() throws IOException {
        if (resource instanceof InputStream) {
            return (InputStream) resource;
        }
        if (resource instanceof AXml) {
            return new ByteArrayInputStream(((AXml) resource).toBytes("UTF-8"));
        }
        if (resource instanceof byte[]) {
            return new ByteArrayInputStream((byte[]) resource);
        }
        if (resource instanceof String) {
            return new ByteArrayInputStream(((String) resource).getBytes(StandardCharsets.UTF_8));
        }
        throw new IOException("Unsupported content type: " + resource.getClass());
    }

    /**
     * Closes only content that implements Closeable, such as a wrapped stream, and ignores
     * failures.
     */
    public void close() {
        try {
            if (resource instanceof Closeable) {
                ((Closeable) resource).close();
            }
        } catch (Exception e) {
            // nothing to do
        }
    }

    StreamInfo getStreamInfo() {
        return streamInfoOpt;
    }

}
