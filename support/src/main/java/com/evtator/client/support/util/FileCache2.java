package com.evtator.client.support.util;

import com.evtator.client.support.action.Progress;
import com.evtator.client.support.util.filecache.FileCacheImpl;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;
import com.evtator.support.xml.AXml;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * The client's cache of server files (asset storages, icons, resources) on disk, with decoded
 * images on request. Asynchronous requests report to a {@link FileCacheCallback}.
 */
public class FileCache2 {
    /**
     * Made once and shared by every cache, so isFallbackImage can test by identity. Drawing on it
     * changes it for all callers.
     */
    private static final BufferedImage FALLBACK_IMAGE = createFallbackImage();
    private final FileCacheImpl impl;

    public FileCache2(FileBase cacheDirectory) {
        this.impl = new FileCacheImpl(cacheDirectory);
    }

    /**
     * A result found in the cache (without decoded image) is returned at once; otherwise null is
     * returned and the callback is told when loading ends.
     */
    public FileCacheResult get(FileCacheResource resource, boolean createImage, FileCacheCallback callback) {
        return impl.get(resource, createImage, callback);
    }

    /** Like {@link #get}, but the callback is told of a cached result too. */
    public void getAndNotify(FileCacheResource resource, boolean createImage, FileCacheCallback callback) {
        // When impl.get returns null it reports to the callback later. A cached result is passed
        // on here, so the callback hears either way.
        FileCacheResult result = impl.get(resource, createImage, callback);
        if (result != null)
            impl.notifyLoadingCompleted(callback, result);
    }

    public void getImageAndNotify(FileCacheResource resource, FileCacheCallback callback) {
        getAndNotify(resource, true, callback);
    }

    /** Null while the image is loading; the callback is told when it is loaded. */
    public FileCacheResult getImage(StorageItem storageItem, FileCacheCallback callback) {
        return impl.get(FileCacheResource.createWithStorageItem(storageItem), true, callback);
    }

    /** Waits for the result; an error is given as an error result. */
    public FileCacheResult getSync(FileCacheResource resource, boolean createImage, Progress progress) {
        return impl.getSync(resource, createImage, progress);
    }

    public FileCacheResult getImageSync(FileCacheResource resource) {
        // No progress is reported.
        return getSync(resource, true, null);
    }

    public FileCacheResult getImageSync(StorageItem storageItem) {
        return getImageSync(FileCacheResource.createWithStorageItem(storageItem));
    }

    /** The decoded image; an error result is thrown. */
    public BufferedImage getImageSyncEx(StorageItem storageItem) throws IOException {
        // Error results are thrown first, so only a loaded result is checked for its image. A
        // loaded result without an image is an IOException too.
        FileCacheResult result = checkResult(storageItem, getImageSync(storageItem));
        if (result.image == null)
            throw new IOException("No image in " + storageItem);
        return result.image;
    }

    public FileCacheResult getFileSync(StorageItem storageItem) {
        return getSync(FileCacheResource.createWithStorageItem(storageItem), false, null);
    }

    /** The local file; an error result is thrown. */
    public FileBase getFileSyncEx(StorageItem storageItem) throws IOException {
        // cacheFile is returned as is and is not checked for null here.
        return checkResult(storageItem, getFileSync(storageItem)).cacheFile;
    }

    private static FileCacheResult checkResult(StorageItem storageItem, FileCacheResult result) throws IOException {
        // The item and the cause's message go into the text, and the cause is kept for its stack.
        if (result.isError())
            throw new IOException("Cannot load " + storageItem + ": " + result.error.getMessage(), result.error);
        return result;
    }

    /** The callback is not told of the end of the loading any more. */
    public void cancel(FileCacheResource resource, FileCacheCallback callback) {
        impl.cancel(resource, callback);
    }

    public void cancel(StorageItem storageItem, FileCacheCallback callback) {
        cancel(FileCacheResource.createWithStorageItem(storageItem), callback);
    }

    /** The image shown in place of one that cannot be loaded. */
    public BufferedImage getFallbackImage() {
        return FALLBACK_IMAGE;
    }

    public boolean isFallbackImage(Image image) {
        // Identity test: an equal-looking copy of the fallback image does not match.
        return image == FALLBACK_IMAGE;
    }

    /** @param cacheLimitKb the size limit of the disk cache in kB */
    public void setCacheLimit(int cacheLimitKb) {
        impl.setCacheLimit(cacheLimitKb);
    }

    public void setMaxImageMemSizeMB(int s) {
        impl.setMaxImageMemSizeMB(s);
    }

    public void saveDiskCache() {
        impl.saveDiskCache();
    }

    public void cleanCache() {
        impl.cleanCache();
    }

    public void close() {
        impl.close();
    }

    public AXml toDebugXml() {
        return impl.toDebugXml();
    }

    /** A light grey square crossed out. */
    private static BufferedImage createFallbackImage() {
        // 64 by 64 pixels. TYPE_INT_RGB has no alpha, so the grey fill covers the whole square.
        int size = 64;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xEEEEEE));
        g.fillRect(0, 0, size, size);
        g.setColor(Color.GRAY);
        g.setStroke(new BasicStroke(2));
        // drawRect(1, 1, 61, 61) outlines pixels 1 to 62. The 2-pixel stroke widens that by one on
        // each side, out to the edges at 0 and 63.
        g.drawRect(1, 1, size - 3, size - 3);
        // The diagonals run corner to corner, and whatever falls past the image is clipped.
        g.drawLine(0, 0, size, size);
        g.drawLine(0, size, size, 0);
        // Frees the graphics context; the image stays usable.
        g.dispose();
        return image;
    }
}
