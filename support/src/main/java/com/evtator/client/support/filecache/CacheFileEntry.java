/*
 * Ties one cached download to three cache files: an info file with URL, length and metadata, a bit
 * index marking which fixed-size blocks are present, and a data file holding the bytes. Reads
 * check the index first and fail if any needed block is missing. Loading methods stream block
 * ranges from a remote resource into the data file, and only afterwards set the matching bits and
 * save the index. A reentrant lock, an open counter and volatile flags track use and validity.
 * init must run before most methods, since they dereference the files it sets.
 */
package com.evtator.client.support.filecache;

import com.evtator.support.fj.Tuple;
import com.evtator.support.io.FileBase;
import com.evtator.support.util.BitSequence;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.XsDateTime;
import com.evtator.vfs.CsVfsContext;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps an download from server with file-cache files.
 *
 */
public final class CacheFileEntry {
    /**
     * Supplies the environment (block size, prefetch size, logger) and the remote resources that
     * blocks are streamed from.
     */
    private final FileCache3 fileCache;
    private final EntryKey key;
    /**
     * Null until init; isInitialized tests this field alone.
     */
    private InfoFile infoFile;
    private BitIndexFile indexFile;
    private DataFile dataFile;
    private final ReentrantLock lock = new ReentrantLock();
    private volatile String requestUrl;
    private volatile boolean invalid;
    private volatile long lastModifiedCheck;
    private volatile boolean trackMetaData;
    private volatile long accessTimestamp = System.currentTimeMillis();
    /**
     * Counts open calls minus close calls; close never lets it drop below zero.
     */
    private volatile int openCounter;

    /* package */CacheFileEntry(FileCache3 fileCache, EntryKey key) {
        this.fileCache = fileCache;
        this.key = key;
    }

    /**
     * Also hands this entry to the data file, so the data file can reach back to it.
     */
    public void init(InfoFile infoFile, BitIndexFile indexFile, DataFile dataFile) {
        this.infoFile = infoFile;
        this.indexFile = indexFile;
        this.dataFile = dataFile;
        dataFile.setCacheFileEntry(this);
    }

    /* package */boolean isInitialized() {
        return infoFile != null;
    }

    /* package */FileCacheEnvironment getEnv() {
        return fileCache.getEnv();
    }

    public EntryKey getKey() {
        return key;
    }

    public String getURL() {
        return infoFile.getURL();
    }

    public String getRequestURL() {
        return requestUrl;
    }

    public void setRequestUrl(String url) {
        this.requestUrl = url;
    }

    public boolean isOpen() {
        int count = openCounter;
        return count > 0;
    }

    public void open(CsVfsContext context) {
        openCounter++;
        getEnv().logger().info("open: " + getURL() + " (pid " + context.processID + ", total cnt " + openCounter + ")");
    }

    public void close(CsVfsContext context) {
        if (openCounter > 0) {
            openCounter--;
        }
        getEnv().logger().info("close: " + getURL() + " (pid " + context.processID + ", total cnt " + openCounter + ")");
    }

    public long getFileLength() {
        return infoFile.length();
    }

    /* package */long getLastModifiedCheckTimestamp() {
        return lastModifiedCheck;
    }

    /* package */void setLastModifiedCheckTimestamp() {
        this.lastModifiedCheck = System.currentTimeMillis();
    }

    public void setAccessTimestamp() {
        accessTimestamp = System.currentTimeMillis();
    }

    public long getAccessTimestamp() {
        return accessTimestamp;
    }

    /* package */boolean trackMetaData() {
        return trackMetaData;
    }

    /* package */void setTrackMetaData() {
        trackMetaData = true;
    }

    public boolean isValid() {
        return !invalid;
    }

    /**
     * Compares against the three paths recorded in the info file, not against the files held by
     * the index and data objects.
     */
    public boolean isUsedFile(FileBase file) {
        return this.infoFile.getInfoFilePath().equals(file) || this.infoFile.getIndexFilePath().equals(file) || this.infoFile.getDataFilePath().equals(file);
    }

    /* package */void markInvalid() {
        this.invalid = true;
    }

    /* package */void delete() {
        // Deletes the info, index and data files one after another; it does not mark the entry
        // invalid, which markInvalid does separately.
        FileBase file = infoFile.getFile();
        file.delete();

        file = indexFile.getFile();
        file.delete();
        file = dataFile.getFile();
        file.delete();
    }

    public InfoFile getInfoFile() {
        return infoFile;
    }

    public BitIndexFile getIndexFile() {
        return indexFile;
    }

    public DataFile getDataFile() {
        return dataFile;
    }

    /**
     * Waits for the per-entry lock but gives up with InterruptedException if the thread is
     * interrupted; each successful lock or tryLock must be paired with unlock.
     */
    public void lock() throws InterruptedException {
        lock.lockInterruptibly();
    }

    public boolean tryLock() {
        return lock.tryLock();
    }

    public void unlock() {
        lock.unlock();
    }

    public int readBytes(FileCache3.FileCacheRequest req, long fileOffset, byte[] buf, int offset, int maxLength) throws IOException {
        // Clamps the length to the room left in buf; e.g. a buffer of 100 with offset 90 and
        // maxLength 50 reads at most 10, and nothing is read when the result is zero or negative.
        maxLength = Math.min(buf.length - offset, maxLength);
        if (maxLength <= 0) {
            return 0;
        }

        // Throws IllegalStateException instead of returning bytes from blocks that the index does
        // not mark as downloaded.
        this.assertBytesAvailable(fileOffset, maxLength);

        return dataFile.readBytes(fileOffset, buf, offset, maxLength);
    }

    private void assertBytesAvailable(long fileOffset, int maxLength) {
        // A negative length means unknown, so no block check is made.
        if (infoFile.length() < 0) {
            return; // unknown length, assume we can read
        }
        if (infoFile.length() == 0) {
            if (fileOffset > 0) {
                // EOF reached
                throw new IllegalStateException("Read attempt is made at position " + fileOffset + " (length = " + maxLength + ") for empty file " + this.getURL());
            }
            return;
        }

        FileCacheEnvironment env = getEnv();
        // E.g. block size 4096, length 10000, offset 5000 and maxLength 8000 give startBlock 1,
        // lastBlock 9999/4096 = 2, and endBlock min(12999/4096 = 3, 2) = 2, so blocks 1 and 2 must
        // be set.
        int startBlock = (int) (fileOffset / env.getBlockSize());
        int lastBlock = (int) ((infoFile.length() - 1) / env.getBlockSize()); // last block with data
        // Clamping to lastBlock lets a read run past the end of the file without requiring bits
        // for blocks that hold no data.
        int endBlock = Math.min((int) ((fileOffset + maxLength - 1) / env.getBlockSize()), lastBlock);

        for (int blockIndex = startBlock; blockIndex <= endBlock; blockIndex++) {
            if (!indexFile.getBit(blockIndex)) {
                throw new IllegalStateException("Read attempt is made at position " + fileOffset + " (length = " + maxLength + "), but block #" + blockIndex + " is not yet available for file "
                        + this.getURL());
            }
        }
    }

    /**
     * Enforces whole file to get downloaded.
     * @param req the file-cache request
     * @throws IOException if a low level file error occurs
     */
    public void loadFully(FileCache3.FileCacheRequest req) throws IOException {
        Logger logger = getEnv().logger();
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Must load fully: " + req.cacheFile.getKey());
        }

        // Asks for up to Integer.MAX_VALUE blocks from block 0, and uses the returned byte count
        // as the file length.
        long read = loadBlockRange(req, 0, Integer.MAX_VALUE);

        BitSequence newBitSet = new BitSequence(64);
        if (read > 0) {
            // E.g. 10000 bytes read with 4096-byte blocks gives 10000/4096 + 1 = 3, so bits 0 to 2
            // are set.
            int blockCount = (int) (read / getEnv().getBlockSize() + 1);
            for (int i = 0; i < blockCount; i++) {
                newBitSet.set(i, true);
            }
        }
        // The new bit set replaces the old index rather than merging with it, and it is saved
        // before the info file's length is updated.
        indexFile.updateAndSave(newBitSet);
        infoFile.setLength(read);
        infoFile.save();

        if (logger.isLoggable(Level.INFO)) {
            logger.info("Loaded blocks 0 - " + indexFile.getHighBitIndex() + " (" + (read / 1024) + "KB) of " + req.cacheFile.getKey());
            logger.info("Cache file: " + getInfoFile().getFile());
        }
    }

    /**
     * Loads given block range if at least one block in the given block range is missing in the local file cache.
     * @param req the file-cache request
     * @param startBlock start block
     * @param count number of blocks
     * @throws IOException if a low level file error occurs
     */
    public void loadBlockRangeIfMissing(FileCache3.FileCacheRequest req, int startBlock, int count) throws IOException {
        List<Tuple.P2<Integer, Integer>> missingBlockRanges = this.getMissingBlocksRanges(startBlock, count);
        // A null result from getMissingBlocksRanges means every requested block is already
        // present.
        if (missingBlockRanges == null) {
            return; // nothing to do
        }

        long fileLength = this.getFileLength();
        int blockPrefetchSize = this.getEnv().getBlockPrefetchSize();
        // With prefetching configured and a known length, only the last missing range is stretched
        // toward the file end until the total reaches the prefetch size. E.g. prefetch 8, missing
        // ranges 2-3 and 6-6 (3 blocks) and lastBlock 20 turn the last range into 6-11.
        if ((blockPrefetchSize > 1) && (fileLength > 0)) {
            int lastBlock = (int) ((fileLength - 1) / getEnv().getBlockSize());
            Tuple.P2<Integer, Integer> range = missingBlockRanges.get(missingBlockRanges.size() - 1);
            int start = range._1();
            int end = range._2();
            if (end < lastBlock) {
                int additionalBlocksCount = blockPrefetchSize - countBlocks(missingBlockRanges);
                if (additionalBlocksCount > 0) {
                    end = Math.min(end + additionalBlocksCount, lastBlock);
                    // Copies the list without its last range, since subList is a view of the
                    // original, then appends the extended range in its place.
                    missingBlockRanges = new ArrayList<Tuple.P2<Integer, Integer>>(missingBlockRanges.subList(0, missingBlockRanges.size() - 1));
                    missingBlockRanges.add(Tuple.p2(start, end));
                }
            }
        }

        for (Tuple.P2<Integer, Integer> range : missingBlockRanges) {
            int block1 = range._1();
            int block2 = range._2();
            int blockCount = block2 - block1 + 1;

            Logger logger = getEnv().logger();
            if (logger.isLoggable(Level.INFO)) {
                logger.info("Must load blocks " + block1 + "-" + block2 + " (" + (blockCount * getEnv().getBlockSize() / 1024) + "KB) of " + req.cacheFile.getKey());
                logger.info("Cache file: " + getInfoFile().getFile());
            }

            // Each range is a separate request; after the first one, dataRead is set, so
            // loadBlockRange fetches a fresh resource for the next range.
            this.loadBlockRange(req, block1, blockCount);
        }

        // Bits are set on a copy only after every range has been written, then saved and swapped
        // in by updateAndSave; an exception while loading leaves the index unchanged.
        BitSequence newBitSet = indexFile.getBitSetCopy();
        for (Tuple.P2<Integer, Integer> range : missingBlockRanges) {
            int block1 = range._1();
            int block2 = range._2();
            for (int block = block1; block <= block2; block++) {
                newBitSet.set(block, true);
            }
        }
        indexFile.updateAndSave(newBitSet);
    }

    private int countBlocks(List<Tuple.P2<Integer, Integer>> ranges) {
        int count = 0;
        for (Tuple.P2<Integer, Integer> range : ranges) {
            count += (range._2() - range._1() + 1);
        }
        return count;
    }

    private long loadBlockRange(FileCache3.FileCacheRequest req, int startBlockIndex, int maxblockCount) throws IOException {
        // Reuses the request's resource only if it exists, has content and has not yet been read;
        // otherwise it closes the request and fetches a new resource for the request URL.
        if ((req.rmiResource == null) || req.dataRead || (req.rmiResource.getContent() == null)) {
            req.close();
            req.rmiResource = fileCache.getRMIResource(getRequestURL(), false);
        }
        req.dataRead = true;

        OutputStream out = dataFile.getBlockWriteStream(startBlockIndex, maxblockCount);
        try {
            FileCacheEnvironment env = this.getEnv();
            // E.g. block 3 with a block size of 4096 starts at byte 12288; the byte count streamTo
            // returns is passed back to the caller.
            long startBytePos = startBlockIndex * env.getBlockSize();
            long maxLength = maxblockCount * env.getBlockSize();
            return req.rmiResource.streamTo(out, startBytePos, maxLength, null);
        } finally {
            out.close();
        }
    }

    /**
     * Scans blocks startBlock to startBlock+count-1 and collects runs of unset bits as inclusive
     * (first, last) pairs. E.g. start 0, count 6 with bits 1,1,0,0,1,0 gives [(2,3),(5,5)].
     * Returns null, not an empty list, when nothing is missing.
     */
    private List<Tuple.P2<Integer, Integer>> getMissingBlocksRanges(int startBlock, int count) {
        List<Tuple.P2<Integer, Integer>> result = null;

        int missingIdx = -1;
        for (int idx = startBlock; idx < startBlock + count; idx++) {
            if (!indexFile.getBit(idx)) {
                if (missingIdx == -1) {
                    missingIdx = idx;
                }
            } else if (missingIdx != -1) {
                Tuple.P2<Integer, Integer> range = Tuple.p2(missingIdx, idx - 1);
                if (result == null) {
                    result = new ArrayList<Tuple.P2<Integer, Integer>>(2);
                }
                result.add(range);
                missingIdx = -1;
            }
        }
        if (missingIdx != -1) {
            Tuple.P2<Integer, Integer> range = Tuple.p2(missingIdx, startBlock + count - 1);
            if (result == null) {
                result = new ArrayList<Tuple.P2<Integer, Integer>>(2);
            }
            result.add(range);
        }

        return result;
    }

    /* package */boolean checkValid() {
        // Valid only if not marked invalid, all three files are readable, and the index write
        // timestamp is nonzero.
        if (invalid) {
            return false;
        }
        boolean valid = (infoFile.getFile().canRead() && indexFile.getFile().canRead() && dataFile.getFile().canRead() && !indexFile.isInvalid());
        return valid;
    }

    @Override
    public String toString() {
        return getURL();
    }

    public AXml toDebugXml() {
        return toDebugXml(new FileCache3.CacheStatistics());
    }

    /**
     * Adds this entry's sizes into the given statistics, so one statistics object passed over
     * several entries accumulates totals. It synchronizes on the entry object, not on the entry's
     * lock.
     */
    synchronized /* package */AXml toDebugXml(FileCache3.CacheStatistics statistics) {
        AXml xml = AXml.createElement("entry");

        long fileLength = infoFile.length();
        long actualFileLength = dataFile.getFile().length();
        long availableBytes = availableBytes();

        statistics.totalFileSize += fileLength;
        statistics.totalActualFileSize += actualFileLength;
        statistics.totalBytesAvailable += availableBytes;

        xml.setAttr("key", this.getKey().asString());
        xml.setAttr("url", this.getKey().getURL());

        AXml info = xml.appendNewChild("info");
        info.setAttr("file", infoFile.getFile().toString());

        if (openCounter > 0) {
            info.setAttr("opened", openCounter);
        }
        info.setAttr("file-length", fileLength);
        info.setAttr("actual-file-length", actualFileLength);
        info.setAttr("actual-file-length2", dataFile.getActualFileLength());

        info.setAttr("available-bytes", availableBytes);
        info.setAttr("mimetype", infoFile.mimetype());
        // A negative last-modified value is written as -1 instead of a date.
        if (infoFile.lastModified() < 0) {
            info.setAttr("last-modified", -1);
        } else {
            info.setAttr("last-modified", TypeConversion.toXsDateTime(XsDateTime.XsDateTimeType.DATE_TIME, infoFile.lastModified()));
        }
        info.setAttr("etag", infoFile.getETag());
        info.setAttr("last-accessed", XsDateTime.fromMilliseconds(accessTimestamp));

        AXml index = xml.appendNewChild("index");
        index.setAttr("file", indexFile.getFile().toString());
        index.setAttr("bitset", indexFile.getBitSetCopy().toString());

        AXml data = xml.appendNewChild("data");
        data.setAttr("file", dataFile.getFile().toString());

        return xml;
    }

    /**
     * Counts set bits times the block size, capped at the data file's actual length; e.g. bits 0
     * to 2 set with 4096-byte blocks give 12288, but a 10000-byte data file caps it at 10000.
     */
    private long availableBytes() {
        BitSequence bitSet = indexFile.getBitSetCopy();
        long blockSize = this.getEnv().getBlockSize();
        long size = 0;
        int highBit = bitSet.getHighBitIndex();
        for (int i = 0; i <= highBit; i++) {
            if (bitSet.get(i)) {
                size += blockSize;
            }
        }
        if (size > dataFile.getFile().length()) {
            size = dataFile.getFile().length();
        }
        return size;
    }
}
