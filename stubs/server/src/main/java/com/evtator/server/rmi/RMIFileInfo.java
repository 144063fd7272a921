package com.evtator.server.rmi;

import java.io.Serializable;

/**
 * Stand-in for the server's file information (com.evtator.server.rmi.RMIFileInfo). The first 8
 * bytes of the hash field hold the file length (64 bit, big endian).
 */
public class RMIFileInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean exists;
    private final long lastModified;
    private final byte[] md5Hash;

    public RMIFileInfo(boolean exists, long lastModified, byte[] md5Hash) {
        this.exists = exists;
        this.lastModified = lastModified;
        this.md5Hash = md5Hash;
    }

    public boolean exists() {
        return exists;
    }

    public long lastModified() {
        return lastModified;
    }

    public byte[] getMD5Hash() {
        return md5Hash;
    }
}
