package com.evtator.client.support.util;

import com.evtator.client.support.mac.CocoaUtil;
import com.evtator.server.rmi.RMIConnection;
import com.evtator.server.rmi.RMIFileInfo;
import com.evtator.support.io.AppleDoubleMacFile;
import com.evtator.support.io.EtherShareMacFile;
import com.evtator.support.io.FileBase;
import com.evtator.support.io.FileLocator;
import com.evtator.support.io.FileLocatorUtilities;
import com.evtator.support.io.FileService;
import com.evtator.support.io.FileURL;
import com.evtator.support.io.InputStreamCounter;
import com.evtator.support.io.MacOSXMacFile;
import com.evtator.support.io.PlainFile;
import com.evtator.support.io.SnapMacFile;
import com.evtator.support.io.StreamProgress;
import com.evtator.support.io.WinMacFile;
import com.evtator.support.rmi.RMIInputStream;
import com.evtator.support.rmi.RMIOutputStream;
import com.evtator.support.rmi.RMIPipe;
import com.evtator.support.rmi.RMIPipe.ProgressMonitor;
import com.evtator.support.util.Check;
import com.evtator.support.util.zip.DeflaterInputStream;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;

/**
 * FileFactory to be used on a client.
 */
public class ClientFileFactory implements FileService {

    private static final Logger logger = Logger.getLogger(ClientFileFactory.class.getName());

    public static final int STREAM_BLOCK_SIZE = 64 * 1024; // 64k

    public static ClientFileFactory fileFactory = null;

    /** Non-static member variable initialized by factory method. Used to resolve remote FileLocators. */
    private RMIConnection rmiConnection;

    /** The default file type if not provided as argument. */
    private int platformDefaultFileType;

    /** Use native code (Cocoa) for copying Mac OS X files. */
    private boolean doNativeCopying;

    /**
     * Constructor
     * @param platformDefaultFileType    the file type used if none is given
     * @param doNativeCopying            whether Mac OS X files are copied natively
     */
    public ClientFileFactory(int platformDefaultFileType, boolean doNativeCopying) {
        super();
        this.platformDefaultFileType = platformDefaultFileType;
        this.doNativeCopying = doNativeCopying;
    }

    /**
     * Constructor.
     * @param rmiConnection    the rmiConnection for FileLocator#getInputStream()
     */
    private ClientFileFactory(RMIConnection rmiConnection) {
        super();
        this.rmiConnection = rmiConnection;
    }

    public static ClientFileFactory getInstance()
    {
        // The shared instance must be set with setInstance before first use.
        if (fileFactory == null) {
            throw new NullPointerException("FileFactory implementation not yet set");
        }
        return fileFactory;
    }

    public static void setInstance(ClientFileFactory implementation)
    {
        fileFactory = implementation;
    }

    /**
     * Always returns a new instance with no platform default type or native copying set, only the
     * connection for remote access.
     */
    public static ClientFileFactory getInstance(RMIConnection rmiConnection)
    {
        return new ClientFileFactory(rmiConnection);
    }

    /**
     * Get the default file type of the client platform.
     * @return int file type default of the current platform.
     */
    public int getPlatformDefaultFileType() {
        return platformDefaultFileType;
    }

    @Override
    public FileBase getFile(int type, String contextFileURL, String fileURL)
            throws IOException {
        // -1 is the marker for "use the client platform's default type".
        if (type == -1) {
            type = getPlatformDefaultFileType();
        }

        switch (type) {

        case 0:
            return new PlainFile(contextFileURL, fileURL);

        // With native copying enabled, type 2 gets the inner subclass whose copyFrom uses Cocoa
        // and falls back to the Java copy.
        case 2:
            if (doNativeCopying) {
                return new ClientFileFactory.ClientMacOSXMacFile(contextFileURL, fileURL);
            } else {
                return new MacOSXMacFile(contextFileURL, fileURL);
            }

        case 3:
            return new WinMacFile(contextFileURL, fileURL);

        case 4:
            return new EtherShareMacFile(contextFileURL, fileURL);

        case 5:
            return new AppleDoubleMacFile(contextFileURL, fileURL);

        case 6:
            return new SnapMacFile(contextFileURL, fileURL);

        // Type 1 and any other value not listed are rejected.
        default:
            throw new IOException("unknown file type " + type);
        }

    }

    @Override
    public FileBase getFile(int type, File file) throws IOException {
        if (type == -1) {
            type = getPlatformDefaultFileType();
        }

        switch (type) {

        case 0:
            return new PlainFile(file.getPath());

        case 2:
            if (doNativeCopying) {
                return new ClientFileFactory.ClientMacOSXMacFile(file.getPath());
            } else {
                return new MacOSXMacFile(file.getPath());
            }

        case 3:
            return new WinMacFile(file.getPath());

        case 4:
            return new EtherShareMacFile(file.getPath());

        case 5:
            return new AppleDoubleMacFile(file.getPath());

        case 6:
            return new SnapMacFile(file.getPath());

        default:
            throw new IOException("unknown file type " + type);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FileBase toFileBase(File localFile) {
        // An object that is already a FileBase is returned as is, not wrapped again.
        if (localFile instanceof FileBase) {
            return (FileBase) localFile;
        }
        try {
            return getFile(-1, localFile);
        } catch (IOException e) {
            // getFile(-1, ...) only throws for an unknown type, which happens only if the platform
            // default type is not valid, so this is reported as a state error rather than an I/O
            // error.
            throw new IllegalStateException("unexpected IOException: " + e.getMessage(), e);
        }
    }

    @Override
    public String getServerName() {
        return null;
    }

    @Override
    public FileLocator get(String url) throws IOException {
        throw new UnsupportedOperationException("ClientFileFactory.get(url)");
    }

    @Override
    public FileLocator get(String fsName, String relURL) throws IOException {
        throw new UnsupportedOperationException("ClientFileFactory.get(fsName, relURL)");
    }

    @Override
    public FileLocator get(String serverName, String fsName, String relURL) throws IOException {
        return new FileLocator(serverName, fsName, null, relURL, getPlatformDefaultFileType());
    }

    @Override
    public FileLocator getByFsKey(String serverName, String fsKey, String relURL) throws IOException {
        throw new UnsupportedOperationException("ClientFileFactory.get(serverName, fsKey, relURL)");
    }

    @Override
    public FileLocator get(int type, String contextFileURL, String fileURL)
            throws IOException {
        // The locator carries no server or file system name; it is made local, resolved against
        // contextFileURL.
        FileLocator fileLocator = new FileLocator(null, null, null, fileURL, type);
        fileLocator.setAsLocal(this, contextFileURL);
        return fileLocator;
    }

    @Override
    public void moveOrCopy(FileLocator src, FileLocator dest, boolean move) throws IOException {
        moveOrCopy(src, dest, move, null);
    }

    @Override
    public void moveOrCopy(FileLocator src, FileLocator dest, boolean move, ProgressMonitor progress)
                    throws IOException {
        moveOrCopyStatic(src, dest, move, progress);
    }

    /**
     * Move or copy a file from src to dest.
     * If both FileLocators use file access (local file system) the file is moved or copied locally.<br>
     * If only one of the FileLocators uses file access, the file is copied by stream; moving is not allowed then.
     * @param src            the source FileLocator
     * @param dest            the destination FileLocator.
     * @param move            if <code>true</code> the file is moved, otherwise copied
     * @param progress        optional progress monitor for stream copies
     * @throws IOException    if an I/O error occurs
     */
    private static void moveOrCopyStatic(FileLocator src, FileLocator dest, boolean move, ProgressMonitor progress)
                throws IOException {
        // Both sides local: a file-level move or copy. Exactly one side local: a stream copy only.
        // Both sides remote: refused on the client.
        if (src.supportsFileAccess() && dest.supportsFileAccess()) {
            // local move or copy
            logger.info((move ? "local move" : "local copy") + " (srcType=" + src.getType() + ", destType=" + dest.getType() + "): " + src.getFile() + " --> " + dest.getFile());
            if (move) {
                dest.getFile().renameFromOrCopy(src.getFile());
            } else {
                dest.getFile().copyFrom(src.getFile());
            }

        } else if (!src.supportsFileAccess() && !dest.supportsFileAccess()) {
            // move or copy between two remote locations is not allowed for clients
            throw new IOException("remote move/copy is not allowed for clients");

        } else if (move) {
            throw new IOException("cannot move files to/from server (only copy is allowed)");

        } else {
            // copy from server to client or vice versa
            streamCopy(src, dest, progress);
        }

    }


    /**
     * Copy a file from src to dest by stream.
     */
    private static void streamCopy(FileLocator src, FileLocator dest, ProgressMonitor progressMonitor)
                throws IOException {
        int targetStreamType = 0;
        // Max of both sides means the stronger compression setting wins; the destination is told
        // the stream is compressed whenever that level is not NO_COMPRESSION.
        int compressionLevel = Math.max(src.getCompressionLevel(),dest.getCompressionLevel());
        // the larger value of both is used; 0 means no limitation
        long transferRate = Math.max(src.getTransferRate(),dest.getTransferRate());

        logger.info("stream copy (compression=" + compressionLevel + ", transferRate=" + transferRate + ", srcType=" + src.getType() + ", destType=" + dest.getType() + ", transferType=" + targetStreamType + "): " + src + " --> " + dest);

        InputStream srcStream = src.getInputStream(targetStreamType, compressionLevel);
        long size = -1;
        // The size is only known when the source reports progress; otherwise -1 is passed on to
        // the output stream as the length.
        if (srcStream instanceof StreamProgress) {
            size = ((StreamProgress) srcStream).getTotal();
        }
        OutputStream destStream = dest.getOutputStream(targetStreamType, compressionLevel != Deflater.NO_COMPRESSION, size);

        streamCopyCloseOut(srcStream, destStream, transferRate, progressMonitor);
    }

    @Override
    public void stream(InputStream src, FileLocator dest, long size, ProgressMonitor progress)
                throws IOException {
        stream(src, dest, 0, size, progress);
    }

    @Override
    public void stream(InputStream srcStream, FileLocator dest, int streamType, long size, ProgressMonitor progressMonitor)
                throws IOException {
        Object input = srcStream;
        int compressionLevel = dest.getCompressionLevel();
        long transferRate = dest.getTransferRate();

        // A caller-given positive size wins; only a missing size (0 or negative) is taken from the
        // stream itself.
        if (size <= 0 && input instanceof StreamProgress) {
            size = ((StreamProgress) input).getTotal();
        }

        logger.info("stream (compression=" + compressionLevel + ", transferRate=" + transferRate + ", streamType=" + streamType + ", length=" + size + "): --> " + dest);

        OutputStream destStream;
        Deflater deflater = null;

        try {
            // With compression on, the data is deflated while it is read, so the destination
            // receives compressed bytes and is opened with isCompressed true.
            if (compressionLevel != Deflater.NO_COMPRESSION) {
                deflater = new Deflater(compressionLevel);
                // compress the source while it is read
                input = new DeflaterInputStream((InputStream) input, deflater, STREAM_BLOCK_SIZE, size, -1, null,
                                null);

            } else if (!(input instanceof StreamProgress)) {
                // wrap to get progress information
                input = new InputStreamCounter((InputStream) input, size, -1L, null, null);
            }

            destStream = dest.getOutputStream(streamType, compressionLevel != Deflater.NO_COMPRESSION, size);

            streamCopyCloseOut((InputStream) input, destStream, transferRate, progressMonitor);

        } finally {
            if (deflater != null) {
                deflater.end();
            }
        }
    }

    /**
     * Sleep for a short period of time, if the transferred data rate against the desired limit is too high. The check might not require any sleep in which case the caller continuously reads and
     * writes over and over again.
     * <p>
     * Note that the caller needs to provide the <i>total</i> number of cumulated byte count (rather than the current number transferred in the most recent iteration).
     */
    private static void limitThroughput(long transferRate, long startTime, long totalCount)
                throws InterruptedException {
        // A rate of 0 or less disables throttling, so the copy runs as fast as the streams allow.
        if (transferRate > 0) {
            long transferTime = System.currentTimeMillis() - startTime;
            // totalCount is in bytes and the result is compared with milliseconds, so transferRate
            // is used as bytes per millisecond. Example: 1,048,576 bytes at rate 1024 gives 1024
            // ms expected; if only 600 ms have passed, the thread sleeps 424 ms.
            long expectedTime = totalCount / transferRate;

            // Only sleeps when running ahead of the budget; falling behind is never made up by
            // copying faster.
            if (transferTime < expectedTime) {
                Thread.sleep(expectedTime - transferTime);
                logger.info("limit throughput by: " + (expectedTime - transferTime));
            }
        }
    }

    /**
     * Copies the bytes of <code>in</code> to <code>out</code> and closes the <code>out</code> stream.
     * @param in stream to get bytes from.
     * @param out stream closed after writing bytes.
     * @param transferRate if greater 0 limits the transfer rate, 0 means no rate limiting (send/receive as fast as possible).
     * @throws IOException in case of error.
     */
    private static void streamCopyCloseOut(InputStream in, OutputStream out, long transferRate,
                    ProgressMonitor progressMonitor) throws IOException {
        // The output is always closed, even on failure; close errors are only swallowed when the
        // copy itself failed, so they do not hide the copy's own exception.
        boolean copied = false;
        try {
            streamCopy(in, out, transferRate, progressMonitor);
            copied = true;

        } finally {
            try {
                out.close();
            } catch (IOException e) {
                if (copied) {
                    throw e;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * stream bytes from <code>in</code> to <code>out</code>; a local <code>in</code> stream is closed afterwards.
     * @param in
     *            stream to get bytes from.
     * @param out
     *            stream to write bytes to.
     * @throws IOException
     *             in case of error.
     */
    public static void streamCopy(InputStream in, OutputStream out, ProgressMonitor progressMonitor)
                throws IOException {
        streamCopy(in, out, 0, progressMonitor);
    }

    /**
     * stream bytes from <code>in</code> to <code>out</code>; a local <code>in</code> stream is closed afterwards.
     * @param in
     *            stream to get bytes from.
     * @param out
     *            stream to write bytes to.
     * @param transferRate
     *            if greater 0 limits the transfer rate, 0 means no rate limiting (send/receive as fast as possible).
     * @throws IOException
     *             in case of error.
     */
    public static void streamCopy(InputStream in, OutputStream out, long transferRate,
                    ProgressMonitor progressMonitor) throws IOException {
        // RMI streams perform the transfer themselves, including throttling and progress; an RMI
        // output stream is checked first and takes precedence over an RMI input stream.
        if (out instanceof RMIOutputStream) {
            ((RMIOutputStream) out).transfer(in, transferRate, progressMonitor);
        } else if (in instanceof RMIInputStream) {
            ((RMIInputStream) in).transfer(out, transferRate, progressMonitor);
        } else {
            try {
                byte[] buffer = new byte[STREAM_BLOCK_SIZE];
                long startTime = System.currentTimeMillis();
                long totalCount = 0;
                int count = 0;
                // An interrupt ends the loop quietly without an exception, so the caller sees a
                // normal return with a partial copy.
                do {
                    if (Thread.currentThread().isInterrupted())
                        break;
                    count = in.read(buffer, 0, ClientFileFactory.STREAM_BLOCK_SIZE);
                    // A read of 0 bytes is not end of stream; the loop only stops on -1.
                    if (count > 0) {
                        if (Thread.currentThread().isInterrupted())
                            break;
                        out.write(buffer, 0, count);
                        totalCount += count;
                        if (progressMonitor != null)
                            progressMonitor.updateProgress(in, out, totalCount);

                        try {
                            limitThroughput(transferRate, startTime, totalCount);
                        } catch (InterruptedException e) {
                            // An interrupt during the throttling sleep also stops the copy without
                            // rethrowing; the thread's interrupt flag stays cleared.
                            break;
                        }
                    }
                } while (count >= 0);

            } finally {
                // Only the local path closes the input here; in the RMI branches closing is left
                // to the transfer calls.
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * transfer part
     * @param in source stream
     * @param out destination stream
     * @param offset the position in the source stream.
     * @param maxLength limits the number of bytes copied from in to out, pass {code Long#MAX_VALUE} to stream until
     * eof.
     * @param progressMonitor
     * @return number of bytes copied (usually same as <code>maxLength</code> but less if <code>in</code> is at eof
     * before <code>maxLength</code> bytes are read.
     * @throws IOException
     */
    public static long streamCopyPart(InputStream in, OutputStream out, long offset, long maxLength,
                     ProgressMonitor progressMonitor) throws IOException {
        return streamCopyPart(in, out, offset, maxLength, 0, progressMonitor);
    }

    /**
     * transfer part
     * @param in source stream
     * @param out destination stream
     * @param offset the position in the source stream.
     * @param maxLength limits the number of bytes copied from in to out, pass {code Long#MAX_VALUE} to stream until
     * eof.
     * @param transferRate if greater 0 limits the transfer rate, 0 means no rate limiting (send/receive as fast as
     * possible).
     * @param progressMonitor
     * @return number of bytes copied (usually same as <code>maxLength</code> but less if <code>in</code> is at eof
     * before <code>maxLength</code> bytes are read.
     * @throws IOException
     */
    public static long streamCopyPart(InputStream in, OutputStream out, long offset, long maxLength, long transferRate,
            ProgressMonitor progressMonitor) throws IOException {
        long result;

        if (in instanceof RMIInputStream) {
            RMIInputStream rmiIn = (RMIInputStream) in;

            result = rmiIn.transfer(out, offset, maxLength, transferRate, progressMonitor);
        } else {
            try {
                // The return value of skip is ignored, so fewer skipped bytes than offset go
                // unnoticed.
                if (offset > 0) {
                    in.skip(offset);
                }
                byte[] buffer = new byte[STREAM_BLOCK_SIZE];
                long startTime = System.currentTimeMillis();
                long totalCount = 0;
                int count = 0;
                long rest = maxLength;
                do {
                    if (Thread.currentThread().isInterrupted())
                        break;
                    // Reads never exceed the remaining budget, so at most maxLength bytes are
                    // written; a maxLength of 0 or less still makes one read of length 0 and then
                    // ends.
                    int len = (int) Math.min(rest, STREAM_BLOCK_SIZE);
                    count = in.read(buffer, 0, len);
                    // End of stream before maxLength ends the loop, and the returned count is then
                    // shorter than maxLength.
                    if (count < 0) {
                        // eof
                        rest = 0;
                    } else if (count > 0) {
                        if (Thread.currentThread().isInterrupted())
                            break;
                        out.write(buffer, 0, count);
                        totalCount += count;
                        rest -= count;
                        if (progressMonitor != null)
                            progressMonitor.updateProgress(in, out, totalCount);
                        try {
                            limitThroughput(transferRate, startTime, totalCount);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                } while (rest > 0);
                result = totalCount;
            } finally {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    @Override
    public FileBase createTempFile(String prefix, String suffix, FileBase directory) throws IOException {
        File tempFile = File.createTempFile(prefix, suffix, directory);
        return toFileBase(tempFile);
    }

    @Override
    public void resolve(FileLocator fileLocator) throws IOException {
        throw new UnsupportedOperationException("ClientFileFactory.resolve(FileLocator fileLocator)");
    }

    @Override
    public FileLocator resolveUseLocalRepl(FileLocator fileLocator) throws IOException {
        throw new UnsupportedOperationException(
                        "ClientFileFactory.resolveUseLocalRepl(FileLocator fileLocator)");
    }

    @Override
    public boolean delete(FileLocator fileLocator) throws IOException {
        throw new UnsupportedOperationException("ClientFileFactory.delete(FileLocator fileLocator)");
    }

    @Override
    public boolean deleteAll(FileLocator fileLocator) throws IOException {
        throw new UnsupportedOperationException("ClientFileFactory.deleteAll(FileLocator fileLocator)");
    }

    @Override
    public byte[] getHashCode(FileLocator fileLocator) throws IOException {
        throw new UnsupportedOperationException("ClientFileFactory.getHashCode(FileLocator fileLocator)");
    }

    @Override
    public String getHashCodeSHA(FileLocator fileLocator) throws IOException {
        throw new UnsupportedOperationException("ClientFileFactory.getHashCodeSHA(FileLocator fileLocator)");
    }

    @Override
    public long queryFileLength(FileLocator fileLocator) throws IOException {
        if (fileLocator.supportsFileAccess()) {
            return fileLocator.getFile().length();
        }

        // Remote queries need an instance made through getInstance(RMIConnection); the public
        // constructor leaves the connection null.
        if (rmiConnection == null) {
            throw new IOException("rmiConnection not set in FileFactory");
        }

        Check.notEmpty(fileLocator.getFsName(), "fileSystem not set in remote fileLocator: {0}", fileLocator);
        Check.notEmpty(fileLocator.getRelURL(), "relURL not set in remote fileLocator: {0}", fileLocator);
        RMIFileInfo fileInfo = rmiConnection.getFileInfo(fileLocator.getFsName(), fileLocator.getRelURL());
        return getFileLength(fileInfo);
    }

    public static long getFileLength(RMIFileInfo fileInfo) {
        // Returns -1 when the remote file does not exist or carries no hash bytes, so callers can
        // tell "unknown" apart from a zero-length file.
        long length = -1;
        if (fileInfo.exists()) {
            // the first 8 bytes of the MD5 hash field hold the file length (64 bit integer, big endian)
            byte[] lengthBytes = fileInfo.getMD5Hash();

            if (lengthBytes != null) {
                length = 0;
                // Reads exactly the first 8 bytes, so a hash array shorter than 8 bytes throws
                // ArrayIndexOutOfBoundsException.
                for (int i = 0; i < 8; i++) {
                    // Shifts the accumulated value left one byte, then XORs in the next unsigned
                    // byte; since the low 8 bits are zero after the shift, XOR acts as OR.
                    // Example: bytes 00 00 00 00 00 01 00 10 give 65536 + 16 = 65552.
                    length <<= 8;
                    // The & 0xFF is needed because Java bytes are signed; without it a byte such
                    // as 0x80 would sign-extend to a negative long and set every upper bit.
                    length ^= ((long) lengthBytes[i]) & 0xFF;
                }
            }
        }
        return length;
    }

    @Override
    public long queryLastModified(FileLocator fileLocator) throws IOException {
        if (fileLocator.supportsFileAccess()) {
            return fileLocator.getFile().lastModified();
        }

        if (rmiConnection == null) {
            throw new IOException("rmiConnection not set in FileFactory");
        }

        Check.notEmpty(fileLocator.getFsName(), "fileSystem not set in remote fileLocator: {0}", fileLocator);
        Check.notEmpty(fileLocator.getRelURL(), "relURL not set in remote fileLocator: {0}", fileLocator);
        RMIFileInfo fileInfo = rmiConnection.getFileInfo(fileLocator.getFsName(), fileLocator.getRelURL());
        return fileInfo.lastModified();
    }

    @Override
    public boolean setLastModified(FileLocator fileLocator, long time) throws IOException {
        // An IOException while getting the local file reports false rather than failing.
        if (fileLocator.supportsFileAccess()) {
            try {
                return fileLocator.getFile().setLastModified(time);
            } catch (IOException e) {
                return false;
            }
        }

        throw new UnsupportedOperationException(
                        "ClientFileFactory.setLastModified(FileLocator fileLocator, long time)");
    }

    @Override
    public long getFileLength(FileLocator fileLocator) throws IOException {
        // For a local locator an IOException while getting the file gives -1; remote locators are
        // not supported here.
        if (fileLocator.supportsFileAccess()) {
            try {
                return fileLocator.getFile().length();
            } catch (IOException e) {
                return -1;
            }
        }

        throw new UnsupportedOperationException("ClientFileFactory.getFileLength(FileLocator fileLocator)");
    }

    public InputStream getInputStream(FileLocator fileLocator, int streamType, int compressionLevel) throws IOException {
        if (fileLocator.supportsFileAccess()) {
            return FileLocatorUtilities.getLocalInputStream(fileLocator, streamType, compressionLevel, false);
        }
        if (rmiConnection == null) {
            throw new IllegalStateException("rmiConnection not set in FileFactory");
        }
        return rmiConnection.getInputStream(fileLocator, streamType, compressionLevel);
    }

    @Override
    public InputStream getLazyInputStream(FileLocator fileLocator, int streamType, int compressionLevel)
                    throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public OutputStream getOutputStream(FileLocator fileLocator, int streamType, boolean isCompressed, long size,
                    String mimetype) throws IOException {
        if (fileLocator.supportsFileAccess()) {
            return FileLocatorUtilities.getLocalOutputStream(fileLocator, streamType, isCompressed, size);
        }
        if (rmiConnection == null) {
            throw new IllegalStateException("rmiConnection not set in FileFactory");
        }
        return rmiConnection.getOutputStream(fileLocator, streamType, isCompressed, size);
    }

    private class ClientMacOSXMacFile extends MacOSXMacFile {
        public ClientMacOSXMacFile(File f) {
            super(f);
        }

        public ClientMacOSXMacFile(FileURL contextFileURL, String fileURL) throws MalformedURLException {
            super(contextFileURL, fileURL);
        }

        public ClientMacOSXMacFile(String contextFileURL, String fileURL) throws MalformedURLException {
            super(contextFileURL, fileURL);
        }

        public ClientMacOSXMacFile(String pathname) {
            super(pathname);
        }

        @Override
        public void copyFrom(FileBase srcFile) throws IOException {
            // Missing parent directories are created and an existing target is deleted before the
            // native copy runs.
            FileBase parentDir = getParentFile();
            if (parentDir != null) {
                parentDir.makeDirs();
            }

            if (exists()) {
                delete();
            }

            boolean result = false;
            try {
                result = CocoaUtil.copyPath(srcFile.getPath(), getPath());
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Native copy operation failed; will try non-native copying", t);
                super.copyFrom(srcFile);
                return;
            }

            if (!result) {
                logger.warning("Native copy operation failed; srcPath: " + srcFile.getPath() + ", destPath:"
                                + getPath() + ", will fall back to Java implementation");
                super.copyFrom(srcFile);
            }
        }

        @Override
        public MacOSXMacFile getParentFile() {
            // Parent and child lookups and listings return the subclass again, so files reached
            // from this one keep native copying.
            File parent = getParentFileOrg();
            if (parent == null) {
                return null;
            }
            return new ClientMacOSXMacFile(parent);
        }

        @Override
        public MacOSXMacFile getChildFile(String fileName) {
            return new ClientMacOSXMacFile(new File(this, fileName));
        }

        @Override
        public MacOSXMacFile[] listFiles() {
            File[] files = listFilesOrg();
            // A null from the listing is passed on unchanged, not turned into an empty array.
            if (files == null) {
                return null;
            }
            ClientMacOSXMacFile[] result = new ClientMacOSXMacFile[files.length];
            for (int i = 0; i < files.length; ++i) {
                result[i] = new ClientMacOSXMacFile(files[i]);
            }
            return result;
        }

        @Override
        public MacOSXMacFile[] listFiles(FileFilter filter) {
            File[] files = listFilesOrg(filter);
            if (files == null) {
                return null;
            }
            ClientMacOSXMacFile[] result = new ClientMacOSXMacFile[files.length];
            for (int i = 0; i < files.length; ++i) {
                result[i] = new ClientMacOSXMacFile(files[i]);
            }
            return result;
        }

        @Override
        public MacOSXMacFile[] listFiles(FilenameFilter filter) {
            File[] files = listFilesOrg(filter);
            if (files == null) {
                return null;
            }
            ClientMacOSXMacFile[] result = new ClientMacOSXMacFile[files.length];
            for (int i = 0; i < files.length; ++i) {
                result[i] = new ClientMacOSXMacFile(files[i]);
            }
            return result;
        }
    }

    @Override
    public FileLocator[] get(String serverName, String[] fsName, String[] relURL) throws IOException {
        throw new RuntimeException("Not Implemented!");
    }


    @Override
    public FileLocator[] remoteBulkCopy(String[] fsNames, String[] relPaths, boolean forceCopy, ProgressMonitor progress) {
        throw new RuntimeException("Not Implemented!");
    }

    @Override
    public RMIPipe[] bulkCopy(BulkCopyElement[] elements) {
        throw new RuntimeException("Not Implemented!");
    }

    @Override
    public boolean exists(FileLocator fileLocator) {
        // For local locators a failure to get the file counts as nonexistent.
        if (fileLocator.supportsFileAccess()) {
            try {
                return fileLocator.getFile().exists();
            } catch (IOException e) {
                return false;
            }
        }

        throw new RuntimeException("Not Implemented!");
    }

}
