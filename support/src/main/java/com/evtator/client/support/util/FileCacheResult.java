/*
 * Carries the outcome of a file cache lookup: either a located file with its metadata and an
 * optional decoded image, or an error with a recoverability flag. Each of the two field-setting
 * constructors fills exactly one of these shapes, and isError tells them apart by whether error is
 * set.
 */
package com.evtator.client.support.util;

import com.evtator.support.io.FileBase;

import java.awt.image.BufferedImage;

/**
 * Returned by file CACHE
 */
public final class FileCacheResult {
    public final String localPath;
    public final FileBase cacheFile;
    public final BufferedImage image; // nullable
    public final long contentLength;
    public final String contentType;
    public final long lastModified;
    public final Throwable error; // an infrastructure or client side error
    public final boolean isRecoverableError;
    public final String urlRef;
    
    public FileCacheResult(String localPath, FileBase cacheFile, BufferedImage image, long contentLength, String contentType, long lastModified) {
        // Leaves the URL reference null.
        this(localPath, cacheFile, image, contentLength, contentType, lastModified, null);
    }
    
    public FileCacheResult(String localPath, FileBase cacheFile, BufferedImage image, long contentLength, String contentType, long lastModified, String urlRef) {
        this.localPath = localPath;
        this.cacheFile = cacheFile;
        this.image = image;
        this.contentLength = contentLength;
        this.contentType = contentType;
        this.lastModified = lastModified;
        
        this.error = null;
        this.isRecoverableError = false;
        this.urlRef = urlRef;
    }
    
    /**
     * Content fields get empty values: null references and zero for length and modification time.
     */
    public FileCacheResult(Throwable error, boolean isRecoverableError) {
        this.localPath = null;
        this.cacheFile = null;
        this.image = null;
        this.contentLength = 0;
        this.contentType = null;
        this.lastModified = 0;
        
        this.error = error;
        this.isRecoverableError = isRecoverableError;
        this.urlRef = null;
    }
    
    public boolean isError() {
        // A result built by the error constructor with a null Throwable also reports false here.
        return error != null;
    }
    
    @Override
    public String toString() {
        return "FileCacheResult(cacheFile:" + cacheFile + ", image: " + image + ", error: " + error + ", isRecoverableError: " + isRecoverableError;
    }

}
