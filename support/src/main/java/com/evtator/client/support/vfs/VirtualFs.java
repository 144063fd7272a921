package com.evtator.client.support.vfs;

import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.xml.AXml;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 *
 * Interface of a virtual file system.
 *
 *
 */
public interface VirtualFs {

    /**
     * Option for file resolving.
     */
    enum ResolveOption {
        /**
         * Each resolve method takes any number of these options as varargs.
         */
        register,
        invalidateCached
    }

    /**
     * Get name of this virtual file system.
     *
     * @return virtual file system name
     */
    String getName();

    /**
     * Get physical URL of this virtual file system.
     *
     * @return virtual file system physical url
     */
    String getPhysicalURL();

    /**
     * Get the mount point of this virtual file system.
     */
    File getMountPoint() throws MalformedURLException;

    /**
     * Resolves a file for given storage item.
     *
     * @param storageItem storage item
     * @param resolveOptions options for resolving
     * @return file
     * @throws IOException
     */
    File resolveFileForStorage(StorageItem storageItem, ResolveOption... resolveOptions) throws IOException;

    /**
     * Resolves a file for given restUrl (like assets/123).
     *
     * @param restUrl http rest url
     * @param resolveOptions options for resolving
     * @return file
     */
    File resolveFileForRestURL(String restUrl, ResolveOption... resolveOptions) throws IOException;

    /**
     * Mount this filesystem.
     *
     * @throws Exception any exception
     */
    void mount() throws Exception;

    /**
     * Un-mount this filesystem.
     *
     * @throws Exception any exception
     */
    void umount() throws Exception;

    /**
     * Check for whether the os driver is still alive on this virtual
     * file system.
     *
     * @return true if os driver is still alive
     */
    boolean isAlive();

    /**
     * Check for whether the virt fs is already mounted.
     *
     * @return true if mounted
     */
    boolean isMounted();

    /**
     * Check whether the virtual file system is mounted on given mount point.
     *
     * @param mountPoint to check
     * @return true if mounted on given mount point
     */
    boolean isMountedOn(String mountPoint);

    /**
     * Check for whether the virt fs driver is loaded on the os.
     *
     * @return true if os driver loaded
     */
    boolean isOSDriverLoaded();

    /**
     * Get version of os driver.
     *
     * @return os driver version
     */
    String getOSDriverVersion();

    /**
     * Set a pattern of file names to be exclude from file system view.
     *
     * @param regexPattern regex pattern of file names
     */
    void setExcludePattern(String regexPattern);

    /**
     * Invalidate cached data for given assets url.
     *
     * @param url asset url like assets/123 or assets/123/version/345 or assets/123/element/actual etc.
     */
    void invalidateCachedUrl(String url);

    /**
     * Clear all caches.
     *
     * @throws Exception
     */
    void clear() throws Exception;

    /**
     * Dispose this file system object.
     */
    void dispose();

    /**
     * Get debug xml of this file system.
     *
     */
    AXml toDebugXml();
}
