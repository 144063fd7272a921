package com.evtator.client.support.vfs;

import com.evtator.vfs.AbstractCsVfsNode;
import com.evtator.vfs.CsVfsContext;
import com.evtator.vfs.CsVfsException;

import java.util.Date;

import javax.naming.directory.InvalidAttributesException;

/**
 * Node whose content is always empty. It reports a size of 1 byte, but read returns no bytes, and
 * every timestamp is the current time on each call.
 */
final class CsVfsAdminNodeImpl extends CsVfsNodeImpl {

    /**
     * Size reported by getSize(), even though read() always yields an empty array.
     */
    public static final long FILE_LENGTH = 1;

    /**
     * Creates an admin node with an auto-generated ID.
     *
     * @param fs Filesystem.
     * @param type Node type that is typically {@link NodeType#CsVfsRegFile} or {@link NodeType#CsVfsDirectory}.
     * @param nodeName Name of this node within the parent context.
     */
    CsVfsAdminNodeImpl(CsVfsImpl fs, NodeType type, String nodeName) throws InvalidAttributesException {
        // A null syntax node is passed up, so getSyntax() on an admin node returns null.
        super(fs, type, nodeName, null);
    }

    /**
     * Creates an admin node with a fixed ID.
     *
     * @param fs Filesystem.
     * @param type Node type that is typically {@link NodeType#CsVfsRegFile} or {@link NodeType#CsVfsDirectory}.
     * @param nodeID Fixed node ID, must be below 10.
     * @param nodeName Name of this node within the parent context.
     */
    CsVfsAdminNodeImpl(CsVfsImpl fs, NodeType type, long nodeID, String nodeName) throws StringIndexOutOfBoundsException, IndexOutOfBoundsException, InvalidAttributesException {
        super(fs, type, nodeID, nodeName, null);
    }

    @Override
    public long getSize() {
        return FILE_LENGTH;
    }

    @Override
    public Date getCreateTime() {
        return new Date();
    }

    @Override
    public Date getModifyTime() {
        return new Date();
    }

    @Override
    public Date getChangeTime() {
        return new Date();
    }

    /**
     * Opening and closing keep no open count here, so read never fails with the closed-file error
     * raised in the parent class.
     */
    @Override
    public void open(CsVfsContext ctx, int mode) throws CsVfsException {
    }

    @Override
    public void close(CsVfsContext ctx, int mode) throws CsVfsException {
    }

    @Override
    public byte[] read(CsVfsContext ctx, long offset, long maxlen, int ioFlags) throws CsVfsException {
        return new byte[0];
    }
}
