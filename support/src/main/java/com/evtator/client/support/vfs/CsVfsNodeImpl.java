/*
 * Models one node of a read-only virtual filesystem tree. Directories keep a name-keyed child map,
 * and regular files serve bytes from the application's FileCache3 by their address. Open rejects
 * write modes, opens the file in the cache and counts opens. Read needs a positive count, fetches
 * fresh metadata, clamps the range to the file size and reads through readFully. Close notifies
 * the cache and lowers the count. Sizes and times are asked of the cache on each call, not stored.
 * Generated node IDs start at 10, and fixed IDs must be lower.
 */
package com.evtator.client.support.vfs;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.filecache.FileCache3;
import com.evtator.client.support.filecache.FileMetaData;
import com.evtator.support.util.HexDump;
import com.evtator.support.util.urlsyntaxcheck.UrlSyntaxNode;
import com.evtator.support.xml.AXml;
import com.evtator.vfs.AbstractCsVfsNode;
import com.evtator.vfs.CsVfsContext;
import com.evtator.vfs.CsVfsException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.directory.InvalidAttributesException;

class CsVfsNodeImpl extends AbstractCsVfsNode {

    private static final Logger logger = Logger.getLogger(CsVfsNodeImpl.class.getName());

    /** Next vfs node ID when generating a new one. */
    static final AtomicLong nodeIdGenerator = new AtomicLong(10);
    /**
     * Stored at creation and only handed back by getSyntax.
     */
    private final UrlSyntaxNode syntaxNode;
    /** Resource address of this node. */
    String address;
    /** Open count. */
    private final AtomicInteger openCnt = new AtomicInteger();
    /** Map of children when this is a directory. */
    private final HashMap<String, CsVfsNodeImpl> children = new HashMap<String, CsVfsNodeImpl>();
    /**
     * Only regular files get a buffer; it is null for directories, so every use checks for null
     * first.
     */
    private final ReadLogBuffer readLogBuffer;
    /**
     * Fallback time returned by getModifyTime when no file metadata can be had.
     */
    private final Date nodeCreationDate;

    /**
     * Metadata for a file.
     */
    public static final class MetaData {
        /** The size of this file in bytes. */
        public final long size;
        /** Last modification date of this file. */
        public final Date lastModified;
        /** Mime type. */
        public final String mimetype;
        /** File extensions. */
        public final String[] fileExtensions;

        /**
         * Constructor.
         * @param size Size of file in bytes.
         * @param lastModified Last modification date, or null for no such data.
         */
        public MetaData(long size, Date lastModified, String mimetype, String[] fileExtensions) {
            this.lastModified = lastModified;
            this.size = size;
            this.mimetype = mimetype;
            // A null extension array becomes an empty one, so callers can iterate without a null
            // check.
            this.fileExtensions = (fileExtensions != null) ? fileExtensions : new String[0];
        }

        @Override
        public String toString() {
            // Shows only size and modification date; mime type and extensions are left out.
            return "size:" + size + ", lastModified=" + lastModified;
        }
    }

    /**
     * Creates a vfs node with an auto-generated ID.
     *
     * @param fs Filesystem.
     * @param type Node type that is typically {@link NodeType#CsVfsRegFile} or {@link NodeType#CsVfsDirectory}.
     * @param nodeName Name of this node within the parent context.
     */
    public CsVfsNodeImpl(CsVfsImpl fs, NodeType type, String nodeName, UrlSyntaxNode syntax)
    throws InvalidAttributesException {

        // getAndIncrement hands out 10, 11, 12 and so on, shared by every node created this way.
        super(fs, type, nodeIdGenerator.getAndIncrement(), nodeName, 0);
        this.syntaxNode = syntax;
        // Every node starts at the filesystem root address; getOrCreateChild replaces it with a
        // derived one.
        this.address = "evtator://";
        this.nodeCreationDate = new Date();
        if (NodeType.CsVfsRegFile == type) {
            this.readLogBuffer = new ReadLogBuffer();

        } else {
            this.readLogBuffer = null;
        }
    }

    /**
     * Creates a vfs node with a fixed ID.
     *
     * @param fs Filesystem.
     * @param type Node type that is typically {@link NodeType#CsVfsRegFile} or {@link NodeType#CsVfsDirectory}.
     * @param nodeID Fixed node ID, must be below 10.
     * @param nodeName Name of this node within the parent context.
     */
    public CsVfsNodeImpl(CsVfsImpl fs, NodeType type, long nodeID, String nodeName, UrlSyntaxNode syntax)
    throws StringIndexOutOfBoundsException, IndexOutOfBoundsException, InvalidAttributesException
    {
        super(fs, type, nodeID, nodeName, 0);

        // The base node is built before this check, because super must come first; only IDs of 10
        // or more are rejected, keeping fixed IDs out of the generated range.
        if (nodeID >= 10) {
            throw new IndexOutOfBoundsException("nodeID must be between 1 and 9 or auto generated");
        }

        this.syntaxNode = syntax;
        this.address = "evtator://";
        this.nodeCreationDate = new Date();
        if (NodeType.CsVfsRegFile == type) {
            this.readLogBuffer = new ReadLogBuffer();

        } else {
            this.readLogBuffer = null;
        }
    }

    /**
     * Later generated IDs restart at 10; nodes that already exist keep the IDs they have.
     */
    public static void resetNodeId() {
        nodeIdGenerator.set(10);
    }

    /**
     * Looked up from the application singleton on every call rather than cached in the node.
     */
    private static FileCache3 getFileCache() {
        return AbstractApplication.getInstance().getFileCache3();
    }

    public CsVfsNodeImpl getOrCreateChild(String childName, NodeType type, UrlSyntaxNode syntaxNode)
    throws CsVfsException {

        // Asking a non-directory for a child yields null instead of an exception.
        if (getType() != NodeType.CsVfsDirectory) {
            return null;
        }

        // An existing child is returned as is, even if the requested type or syntax node differ.
        CsVfsNodeImpl child = children.get(childName);
        if (child != null) {
            return child;
        }

        try {
            if (logger.isLoggable(Level.INFO)) logger.info("[vfs] register " +type+ ": " +getAddress()+ "/" +childName);
            CsVfsNodeImpl newChild = new CsVfsNodeImpl((CsVfsImpl)fs, type, childName, syntaxNode);
            newChild.address = this.address + ((type == NodeType.CsVfsDirectory) ? ("/" + childName) : "");
            children.put(childName, newChild);
            // The reference count mirrors the number of children after each insert.
            setReferences(children.size());
            return newChild;
        } catch (InvalidAttributesException ex) {
            throw new CsVfsException(CsVfsException.ErrorCode.InvalidArgument, ex);
        }
    }

    CsVfsAdminNodeImpl getOrCreateAdminNodeChild(String childName, NodeType type)
    throws CsVfsException {

        if (getType() != NodeType.CsVfsDirectory) {
            return null;
        }

        CsVfsNodeImpl child = children.get(childName);
        if (child != null) {
            // If a plain node already holds this name, the cast throws ClassCastException.
            return (CsVfsAdminNodeImpl)child;
        }

        try {
            logger.info("[vfs] register " +type+ ": " +getAddress()+ "/" +childName);
            CsVfsAdminNodeImpl newChild = new CsVfsAdminNodeImpl((CsVfsImpl)fs, type, childName);
            newChild.address = this.address + ((type == NodeType.CsVfsDirectory) ? ("/" + childName) : "");
            children.put(childName, newChild);
            setReferences(children.size());
            return newChild;
        } catch (InvalidAttributesException ex) {
            throw new CsVfsException(CsVfsException.ErrorCode.InvalidArgument, ex);
        }
    }

    public String getAddress() {
        return address;
    }

    public UrlSyntaxNode getSyntax() {
        return syntaxNode;
    }

    public boolean hasChild(String childName) {
        return children.containsKey(childName);
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public CsVfsNodeImpl getChildNoE(String childName) {
        return children.get(childName);
    }

    public CsVfsNodeImpl getChild(String childName) throws CsVfsException {
        CsVfsNodeImpl child = children.get(childName);
        if (child != null) {
            return child;
        }
        throw new CsVfsException(CsVfsException.ErrorCode.NoSuchFileOrDirectory);
    }

    public CsVfsNodeImpl[] getAllChilds() {
        CsVfsNodeImpl[] result = new CsVfsNodeImpl[children.size()];
        return children.values().toArray(result);
    }

    void removeChild(CsVfsNodeImpl child) {
        children.remove(child.getName());
        setReferences(children.size());
    }

    Collection<Long> removeChildren() {
        return removeChildren(new ArrayList<Long>());
    }

    /**
     * Depth first: each child's ID is added before its descendants' IDs, so directory A holding B
     * yields [A, B], and each subtree's map is cleared too.
     */
    private Collection<Long> removeChildren(Collection<Long> ids) {
        for (CsVfsNodeImpl child : children.values()) {
            ids.add(child.getID());
            child.removeChildren(ids);
        }
        children.clear();
        setReferences(children.size());
        return ids;
    }

    @Override
    public void open(CsVfsContext ctx, int mode) throws CsVfsException
    {
        // The access time is set before the type and mode checks, so directory opens and rejected
        // writes also update it.
        setAccessTime(new Date());

        if (getType() == NodeType.CsVfsDirectory) {
            return;
        }

        // Write access is rejected, the filesystem is read-only
        if ((mode & 2) != 0) {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("Failed: Attempt to open vfs file in mode " +mode+ ": " + address);
            }
            throw new CsVfsException(CsVfsException.ErrorCode.ReadOnlyFilesystem);
        }

        // Logs any pending read summary from an earlier session before the open line.
        if (logger.isLoggable(Level.INFO) && readLogBuffer != null) {
            readLogBuffer.flush();
            logger.info("[vfs] open : " + address + "/" + getName() + " (pid " + ctx.processID + ", cnt " + openCnt.get() + ")");
        }

        // Any cache failure, including metadata errors, is logged and rethrown as
        // InputOutputError, and the open count is then left unchanged.
        if (address != null) {
            try {
                MetaData metaData = openFileInternal(ctx);
                if (metaData.size < 0) {
                    throw new IOException("File length unknown for " + address);
                }

            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Error opening resource " + address + ": " + ex, ex);
                throw new CsVfsException(CsVfsException.ErrorCode.InputOutputError, ex.getMessage(), ex);
            }
        }

        // Counted only after the cache open succeeded; read depends on this count being positive.
        openCnt.incrementAndGet();
    }

    @Override
    public void close(CsVfsContext ctx, int mode) throws CsVfsException {
        if (getType() == NodeType.CsVfsDirectory) {
            return;
        }

        // The cache is notified even when the count is already zero, and any failure there is
        // ignored.
        closeFileInternal(ctx);

        // Guarded decrement; if concurrent closes still drive the count below zero, compareAndSet
        // puts it back to 0.
        if (openCnt.get() > 0) {
            int cnt = openCnt.decrementAndGet();
            if (cnt < 0) {
                openCnt.compareAndSet(cnt, 0);
            }
        }

        if (logger.isLoggable(Level.INFO) && readLogBuffer != null) {
            readLogBuffer.flush();
            logger.info("[vfs] close: " + address + "/" + getName() + " (pid " + ctx.processID + ", cnt " + openCnt.get() + ")");
        }
    }

    /**
     * Condenses read logging per process: the first 30 reads of a run each log a hex snippet, and
     * later reads log a summary at most about once a second. flush logs a final summary only when
     * more than 30 reads happened.
     */
    private final class ReadLogBuffer {
        private int processId = -1;
        private long readCallCount;
        private long totalBytes;
        private long timestamp;

        public synchronized void log(CsVfsContext ctx, long offset, long length, byte[] bytes) {
            long now = System.currentTimeMillis();
            // A read from a different process ends the previous process's run and logs its stats
            // first.
            if ((processId != -1) && (ctx.processID != processId)) {
                flush();
            }
            // The timestamp is set at the first read of each run, so the one-second summary
            // spacing counts from there.
            if (readCallCount == 0) {
                timestamp = now;
            }
            processId = ctx.processID;
            readCallCount++;
            totalBytes += length;
            if ((readCallCount <= 30) && logger.isLoggable(Level.INFO)) {
                String dumpString;
                if (bytes.length <= 16) {
                    dumpString = HexDump.toHex(bytes);
                } else {
                    // For a 40-byte buffer, this shows bytes 0 to 7, then "...", then bytes 32 to
                    // 39.
                    dumpString = HexDump.toHex(bytes, 0, 8) + "..." + HexDump.toHex(bytes, bytes.length - 8, 8);
                }
                logger.info("[vfs] read : " + address + "/" + getName() + " (pid " + processId + ", offset " + offset + ", length " + length + "): " + dumpString);
            } else if (((now - timestamp) > 1000) && logger.isLoggable(Level.INFO)) {
                logger.info("[vfs] read : " + address + "/" + getName() + " (pid " + processId + ", #reads " + readCallCount + ", total " + totalBytes + ")");
                timestamp = now;
            }
        }

        public synchronized void flush() {
            // A processId of -1 means no run is pending, so there is nothing to report.
            if (processId == -1) {
                return;
            }
            if ((readCallCount > 30) && logger.isLoggable(Level.INFO)) {
                logger.info("[vfs] read : " + address + "/" + getName() + " (pid " + processId + ", #reads " + readCallCount + ", total " + totalBytes + ")");
            }
            processId = -1;
            readCallCount = 0;
            totalBytes = 0;
        }
    }

    @Override
    public byte[] read(CsVfsContext ctx, long offset, long maxlen, int ioFlags) throws CsVfsException
    {
        // The count covers all openers, so any process with the file open lets every process read.
        if (openCnt.get() == 0) {
            throw new CsVfsException(CsVfsException.ErrorCode.InputOutputError, "Read attempt on closed file:" + address);
        }

        MetaData metaData = getMetaData(ctx);
        if (metaData == null) {
            throw new CsVfsException(CsVfsException.ErrorCode.NoSuchFileOrDirectory);
        }

        // With size 100 and maxlen 50, offset 90 gives readLen 10, and offset 120 gives a negative
        // value clamped to 0, which returns an empty array.
        long readLen = metaData.size - offset;
        if (readLen < 0) {
            readLen = 0;

        } else if (readLen > maxlen) {
            readLen = maxlen;
        }

        if (readLen == 0) {
            return new byte[0];
        }

        try {
            // The assert is checked only when assertions are enabled; otherwise the cast below
            // runs unchecked.
            assert(readLen <= Integer.MAX_VALUE);
            byte[] buf = new byte[(int)readLen];

            int nRead = getFileCache().readFully(ctx, address, offset, buf, 0, (int)readLen);
            // A short read counts as an error; the IOException is caught below and wrapped as
            // InputOutputError.
            if (nRead < readLen) {
                throw new java.io.IOException("Premature end of file: " + address);
            }

            if (logger.isLoggable(Level.INFO) && (readLogBuffer != null)) {
                readLogBuffer.log(ctx, offset, readLen, buf);
                // Reaching the end of the file closes the log run, so the summary appears without
                // waiting for close.
                if ((offset + readLen) >= metaData.size) {
                    readLogBuffer.flush();
                }
            }

            return buf;

        } catch (Throwable ex) {
            logger.log(Level.SEVERE, "Error reading resource " + address + ": " + ex, ex);
            throw new CsVfsException(CsVfsException.ErrorCode.InputOutputError, ex.getMessage(), ex);
        }
    }

    /**
     * The context is unused. Directories get null, any cache failure becomes
     * NoSuchFileOrDirectory, and a negative length or modification time is raised to 0.
     */
    private MetaData getMetaData(CsVfsContext context) throws CsVfsException {
        if ((getType() != NodeType.CsVfsDirectory) && (address != null)) {
            try {
                FileMetaData fileInfo = getFileCache().getMetaData(address);
                long size = Math.max(fileInfo.length(), 0);
                long lastModified = Math.max(fileInfo.lastModified(), 0);
                return new MetaData(size, new Date(lastModified), fileInfo.mimetype(), fileInfo.getFileExtensions());

            } catch (Throwable ex) {
                throw new CsVfsException(CsVfsException.ErrorCode.NoSuchFileOrDirectory, ex);
            }
        }

        return null;
    }

    /**
     * Same mapping as getMetaData, except that the cache is asked to open the file for this
     * context.
     */
    private MetaData openFileInternal(CsVfsContext context) throws CsVfsException {
        if ((getType() != NodeType.CsVfsDirectory) && (address != null)) {
            try {
                FileMetaData fileInfo = getFileCache().openFile(context, address);
                long size = Math.max(fileInfo.length(), 0);
                long lastModified = Math.max(fileInfo.lastModified(), 0);
                return new MetaData(size, new Date(lastModified), fileInfo.mimetype(), fileInfo.getFileExtensions());

            } catch (Throwable ex) {
                throw new CsVfsException(CsVfsException.ErrorCode.NoSuchFileOrDirectory, ex);
            }
        }

        return null;
    }

    private void closeFileInternal(CsVfsContext context) {
        try {
            getFileCache().closeFile(context, address);
        } catch (Throwable ex) {
            // ignore
        }
    }

    /**
     * Returns 0 for directories and on any lookup failure, and passes a null context to the
     * metadata lookup.
     */
    public long getSize() {
        try {
            MetaData metaData = getMetaData(null);
            return (metaData != null) ? metaData.size : 0;
        } catch (CsVfsException ex) {
            return 0;
        }
    }

    @Override
    public Date getModifyTime() {
        try {
            MetaData metaData = getMetaData(null);
            // Directories report their creation date. A file whose cache reports a negative
            // modification time gets 0 ms, the epoch.
            return (metaData != null) ? metaData.lastModified : nodeCreationDate;
        } catch (CsVfsException ex) {
            return nodeCreationDate;
        }
    }

    @Override
    public Date getChangeTime() {
        // Change and creation times both mirror the modification time, so they share its
        // fallbacks.
        return getModifyTime();
    }

    @Override
    public Date getCreateTime() {
        return getModifyTime();
    }

    @Override
    public String toString() {
        return address;
    }

    //
    // Debug
    //
    public String toDebugString(String padW) {
        boolean isDir = getType() == NodeType.CsVfsDirectory;
        // Directory names are bracketed, and each level of nesting indents by four more spaces;
        // getSize and the time getters each query the cache.
        String result = padW + (isDir ? "[" : "") + getName() + (isDir ? "]" : "");
        result += " address:\""        + address       + "\"";
        result += " openCnt:\""        + openCnt       + "\"";
        result += " accessTime:\""     + getAccessTime()   + "\"";
        result += " backupTime:\""     + getBackupTime()   + "\"";
        result += " changeTime:\""     + getChangeTime()   + "\"";
        result += " createTime:\""     + getCreateTime()   + "\"";
        result += " modifyTime:\""     + getModifyTime()   + "\"";
        result += " userID:\""         + getUserID()       + "\"";
        result += " groupID:\""        + getGroupID()      + "\"";
        result += " ID:\""             + getID()           + "\"";
        result += " references:\""     + getReferences()   + "\"";
        result += " size:\""           + getSize()         + "\"";
        result += " type:\""           + getType()         + "\"" + "\n";
        padW += "    ";
        for (String key : children.keySet()) {
            CsVfsNodeImpl child = children.get(key);
            result += child.toDebugString(padW);
        }
        return result;
    }

    public AXml toDebugXml() {
        // Files get size, open count, times and owner attributes, while directories get only their
        // reference count; children are nested recursively.
        AXml xml = AXml.createElement(getType() == NodeType.CsVfsDirectory ? "dir" : "file");

        xml.setAttr("address",     address);
        xml.setAttr("id",          getID());
        if (getType() == NodeType.CsVfsRegFile) {
            xml.setAttr("size",        getSize());
            xml.setAttr("openCnt",     openCnt);
            xml.setAttr("create-time", getCreateTime());
            xml.setAttr("modify-time", getModifyTime());
            xml.setAttr("user-id",     getUserID());
            xml.setAttr("group-id",    getGroupID());
        } else {
            xml.setAttr("references",  getReferences());
        }

        for (String key : children.keySet()) {
            CsVfsNodeImpl child = children.get(key);
            AXml childNd = child.toDebugXml();
            xml.appendChild(childNd);
        }

        return xml;
    }

}
