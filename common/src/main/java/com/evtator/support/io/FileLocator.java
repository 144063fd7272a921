package com.evtator.support.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Names a file: on a server volume (server name, file system name or key, path relative to the
 * volume) or local (a file URL resolved against a context URL). The file service set by
 * {@link #setAsLocal} or {@link #setAsRemote} gives access to the data; it is not serialized.
 * Stream type 0 is the data of the file.
 */
public class FileLocator implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String serverName;
    private final String fsName;
    private final String fsKey;
    private final String relURL;
    private final int type;
    private String mimetype;
    private int compressionLevel;
    private long transferRate;
    /**
     * local and contextFileURL are serialized but the service is not, so a deserialized locator
     * needs setAsLocal or setAsRemote again before any data access.
     */
    private boolean local;
    private String contextFileURL;
    private transient FileService fileService;

    /**
     * @param serverName the server holding the volume, null for a local file
     * @param fsName     the name of the volume (file system)
     * @param fsKey      the key of the volume, if it is named by key
     * @param relURL     the path relative to the volume (or the context URL of a local file)
     * @param type       the file type (see {@link FileService})
     */
    public FileLocator(String serverName, String fsName, String fsKey, String relURL, int type) {
        this.serverName = serverName;
        this.fsName = fsName;
        this.fsKey = fsKey;
        this.relURL = relURL;
        this.type = type;
    }

    /** Makes this a local file, relURL resolved against the context URL. */
    public void setAsLocal(FileService fileService, String contextFileURL) {
        // Can be called again, and it replaces the service and context of an earlier call.
        this.fileService = fileService;
        this.contextFileURL = contextFileURL;
        this.local = true;
    }

    /** Makes this a file accessed through the given (remote) file service. */
    public void setAsRemote(FileService fileService, String contextFileURL) {
        this.fileService = fileService;
        this.contextFileURL = contextFileURL;
        this.local = false;
    }

    /** Whether the data is reachable as a local file. */
    public boolean supportsFileAccess() {
        return local;
    }

    /** The local file. */
    public FileBase getFile() throws IOException {
        // A remote locator never gives a FileBase, even if its service could reach the data.
        if (!local) {
            throw new IOException("no file access for remote file: " + this);
        }
        // The type picks the FileBase kind, and with it how companion data is found.
        return service().getFile(type, contextFileURL, relURL);
    }

    public String getFsName() {
        return fsName;
    }

    public String getRelURL() {
        return relURL;
    }

    public int getType() {
        return type;
    }

    public String mimetype() {
        return mimetype;
    }

    public void setMimetype(String mimetype) {
        this.mimetype = mimetype;
    }

    /** The Deflater level for transfers of this file; 0 for none. */
    public int getCompressionLevel() {
        return compressionLevel;
    }

    /** The transfer limit in bytes per ms; 0 for none. */
    public long getTransferRate() {
        return transferRate;
    }

    /** The length of the file in bytes, -1 if it does not exist. */
    public long length() throws IOException {
        return service().queryFileLength(this);
    }

    public InputStream getInputStream(int streamType, int compressionLevel) throws IOException {
        return service().getInputStream(this, streamType, compressionLevel);
    }

    public OutputStream getOutputStream(int streamType, boolean isCompressed, long size) throws IOException {
        // The mimetype is passed as set, and is null if it never was.
        return service().getOutputStream(this, streamType, isCompressed, size, mimetype);
    }

    private FileService service() throws IOException {
        // Every data access goes through here, so a locator without a service fails with an
        // IOException and not a NullPointerException.
        if (fileService == null) {
            throw new IOException("file service not set for " + this);
        }
        return fileService;
    }

    /** "//server/fs/path" for a file on a server volume, "context | path" for a local one. */
    @Override
    public String toString() {
        if (local) {
            // For example "file:/vol/ | a/b.jpg"; with no context only the path is shown.
            return (contextFileURL == null ? "" : contextFileURL + " | ") + relURL;
        }
        // A volume named by key shows the key in place of the name.
        return "//" + serverName + "/" + (fsName != null ? fsName : fsKey) + "/" + relURL;
    }
}
