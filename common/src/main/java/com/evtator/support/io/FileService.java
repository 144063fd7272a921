/*
 * Declares the operations that turn URLs, file system names and local files into FileBase and
 * FileLocator objects, and then copy, move, stream, hash, query and delete the data they name. A
 * caller gets a locator from one of the get or getByFsKey overloads and then passes it to the
 * transfer and query methods. The int type argument of getFile and get picks one of the file kinds
 * listed in the interface comment. Bulk copies take BulkCopyElement pairs, each holding a source
 * and a target locator.
 */
package com.evtator.support.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import com.evtator.support.rmi.RMIPipe;
import com.evtator.support.rmi.RMIPipe.ProgressMonitor;

/**
 * Creates local files and file locators and moves data between them. File types: -1 the
 * platform default, 0 plain, 2 Mac OS X, 3 Windows (SFM), 4 EtherShare, 5 AppleDouble, 6 Snap.
 */
public interface FileService {

    /** One file of a bulk copy. */
    class BulkCopyElement implements Serializable {
        /**
         * A fixed serialVersionUID lets serialized instances still be read after recompiling, as
         * long as the two fields stay unchanged.
         */
        private static final long serialVersionUID = 1L;

        public final FileLocator source;
        public final FileLocator target;

        /**
         * Stores both locators as given, with no null checks; the fields are final, so a pair
         * cannot be pointed at other locators after construction.
         */
        public BulkCopyElement(FileLocator source, FileLocator target) {
            this.source = source;
            this.target = target;
        }
    }

    FileBase getFile(int type, String contextFileURL, String fileURL) throws IOException;

    FileBase getFile(int type, File file) throws IOException;

    /** The file as a FileBase of the platform default type. */
    FileBase toFileBase(File localFile);

    String getServerName();

    FileLocator get(String url) throws IOException;

    FileLocator get(String fsName, String relURL) throws IOException;

    FileLocator get(String serverName, String fsName, String relURL) throws IOException;

    FileLocator[] get(String serverName, String[] fsName, String[] relURL) throws IOException;

    FileLocator getByFsKey(String serverName, String fsKey, String relURL) throws IOException;

    /** A local file locator of the given type, resolved against the context URL. */
    FileLocator get(int type, String contextFileURL, String fileURL) throws IOException;

    void moveOrCopy(FileLocator src, FileLocator dest, boolean move) throws IOException;

    void moveOrCopy(FileLocator src, FileLocator dest, boolean move, ProgressMonitor progress) throws IOException;

    void stream(InputStream src, FileLocator dest, long size, ProgressMonitor progress) throws IOException;

    void stream(InputStream src, FileLocator dest, int streamType, long size, ProgressMonitor progress)
            throws IOException;

    FileBase createTempFile(String prefix, String suffix, FileBase directory) throws IOException;

    void resolve(FileLocator fileLocator) throws IOException;

    FileLocator resolveUseLocalRepl(FileLocator fileLocator) throws IOException;

    boolean delete(FileLocator fileLocator) throws IOException;

    boolean deleteAll(FileLocator fileLocator) throws IOException;

    boolean exists(FileLocator fileLocator);

    byte[] getHashCode(FileLocator fileLocator) throws IOException;

    String getHashCodeSHA(FileLocator fileLocator) throws IOException;

    long queryFileLength(FileLocator fileLocator) throws IOException;

    long queryLastModified(FileLocator fileLocator) throws IOException;

    boolean setLastModified(FileLocator fileLocator, long time) throws IOException;

    long getFileLength(FileLocator fileLocator) throws IOException;

    InputStream getInputStream(FileLocator fileLocator, int streamType, int compressionLevel) throws IOException;

    /** An input stream that opens the data only when first read. */
    InputStream getLazyInputStream(FileLocator fileLocator, int streamType, int compressionLevel)
            throws IOException;

    OutputStream getOutputStream(FileLocator fileLocator, int streamType, boolean isCompressed, long size,
            String mimetype) throws IOException;

    /**
     * Unlike most methods here, this declares no IOException, so an implementation cannot let a
     * checked I/O failure escape from it.
     */
    FileLocator[] remoteBulkCopy(String[] fsNames, String[] relPaths, boolean forceCopy, ProgressMonitor progress);

    /**
     * Also declares no checked exception; it takes the BulkCopyElement pairs defined above and
     * returns RMIPipe objects rather than locators.
     */
    RMIPipe[] bulkCopy(BulkCopyElement[] elements);
}
