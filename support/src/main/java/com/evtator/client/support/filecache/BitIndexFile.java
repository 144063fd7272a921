package com.evtator.client.support.filecache;

import com.evtator.support.io.FileBase;
import com.evtator.support.io.PlainFile;
import com.evtator.support.util.BStore;
import com.evtator.support.util.BitSequence;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicReference;

/**
 * File-cache index file: tracks which blocks of a file are available in the client's cache.
 */
final class BitIndexFile {
    /**
     * The header is four 64-bit values: version, checksum, write timestamp and word count.
     */
    private final static int HEADER_BYTE_LENGTH = 32;

    private final FileBase file;
    /**
     * Readers use the reference without locking, so each BitSequence that is set must not be
     * mutated afterwards. Callers change copies and pass them to updateAndSave.
     */
    private final AtomicReference<BitSequence> bitSetRef = new AtomicReference<BitSequence>();
    /**
     * Zero marks the index as invalid, see isInvalid and markInvalid.
     */
    private volatile long writeTimestamp;

    /**
     * Private constructor, use {@link #createNew} or {@link #open}.
     *
     * @param file the index file
     */
    private BitIndexFile(FileBase file) {
        this.file = file;
        // A fresh instance starts with capacity for 64 bits, all clear.
        bitSetRef.set(new BitSequence(64));
    }

    /**
     * Factory method to create a new index file with an empty bitset. The file will be saved to disk.
     *
     * @param file the index file
     * @return a new instance of {@code BitIndexFile}
     * @throws IOException in case the file could not be written
     */
    public static BitIndexFile createNew(FileBase file) throws IOException {
        BitIndexFile bf = new BitIndexFile(file);
        bf.save(bf.bitSetRef.get(), true, System.currentTimeMillis());
        return bf;
    }

    /**
     * Factory method to open an existing index file from disk.
     *
     * @param file the index file
     * @return a new instance of {@code BitIndexFile}
     * @throws IOException in case the file could not be read
     */
    public static BitIndexFile open(FileBase file) throws IOException {
        if (!file.exists()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        BitIndexFile bf = new BitIndexFile(file);
        bf.load();
        return bf;
    }

    public FileBase getFile() {
        return file;
    }

    /**
     * @param index the bit index
     * @return true if the bit is set
     */
    public boolean getBit(int index) {
        return bitSetRef.get().get(index);
    }

    /**
     * @return index of the highest set bit
     */
    public int getHighBitIndex() {
        return bitSetRef.get().getHighBitIndex();
    }

    public long getWriteTimestamp() {
        return writeTimestamp;
    }

    /**
     * @return true if the internal write timestamp is zero, otherwise false
     */
    public boolean isInvalid() {
        return writeTimestamp == 0;
    }

    public BitSequence getBitSetCopy() {
        return bitSetRef.get().clone();
    }

    /**
     * The file is written before the in-memory set is swapped, so a failed save leaves the old
     * bits in use. The caller hands over ownership of newBitSet, since it is stored without
     * copying.
     */
    public synchronized void updateAndSave(BitSequence newBitSet) throws IOException {
        save(newBitSet, false, System.currentTimeMillis());
        bitSetRef.set(newBitSet);
    }

    /**
     * Writes an empty bitset with timestamp 0 and truncates the file, so a later open reports
     * isInvalid.
     */
    public void markInvalid() throws IOException {
        BitSequence newBitSet = new BitSequence(0);
        save(newBitSet, true, 0);
        bitSetRef.set(newBitSet);
    }

    private void load() throws IOException {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            // The cast assumes the index file is under 2 GB.
            int fileLength = (int) f.length();

            byte[] buf = new byte[fileLength];
            f.readFully(buf);

            int pos[] = new int[1];
            BStore store = new BStore(buf);
            pos[0] = 0;

            long version = store.readLong64(pos);
            if (version != 1) {
                throw new IOException("Corrupted index file (wrong version no): " + file);
            }

            long checksum = store.readLong64(pos);
            long writeTimestamp = store.readLong64(pos);
            long wordCount = store.readLong64(pos);
            // Rejects a word count larger than the data actually present. For example, a 48-byte
            // file allows at most (48 - 32) / 8 = 2 words.
            if (wordCount > (fileLength - HEADER_BYTE_LENGTH) / 8) {
                throw new IOException("Corrupted index file (wrong header info): " + file);
            }

            long[] bitSetWords = new long[(int) wordCount];
            store.readLong64(bitSetWords, (int) wordCount, pos);

            if (checksum != calulateChecksum(bitSetWords)) {
                throw new IOException("Corrupted index file (checksum error): " + file);
            }

            // The array was freshly read from disk and is owned here, so wrapping it without
            // copying is fine.
            BitSequence newBitSet = BitSequence.createNoCopy(bitSetWords); // NB: no copying!
            bitSetRef.set(newBitSet);

            this.writeTimestamp = writeTimestamp;
        } finally {
            try {
                f.close();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Not synchronized. markInvalid and createNew call it outside the updateAndSave lock.
     */
    private void save(BitSequence bitSet, boolean truncate, long writeTimestamp) throws IOException {
        long[] bitSetWords = bitSet.getBitStore(); // NB: no copying!
        long checksum = calulateChecksum(bitSetWords);

        byte[] buf = new byte[HEADER_BYTE_LENGTH + bitSetWords.length * 8];
        BStore store = new BStore(buf);
        store.setWpos(0);
        store.writeLong64(1); // format version no
        store.writeLong64(checksum);
        store.writeLong64(writeTimestamp);
        store.writeLong64(bitSetWords.length); // number of words for bitset array
        store.writeLong64(bitSetWords, bitSetWords.length);

        // Guards the assumption that BStore wrote into buf in place without reallocating, so the
        // length computed above is exact.
        if (store.getBytes() != buf) {
            throw new InternalError();
        }

        // "rws" makes each write synchronous, covering content and metadata, before returning.
        RandomAccessFile f = new RandomAccessFile(file, "rws");
        try {
            f.seek(0);
            f.write(store.getBytes());
            // Without truncating, stale bytes from a longer earlier index remain on disk. They are
            // harmless to load, because the word count limits how much is read.
            if (truncate) {
                f.setLength(f.getFilePointer());
            }
            f.close();
            f = null;

            // The timestamp is updated only after a successful write and close.
            this.writeTimestamp = writeTimestamp;
        } finally {
            if (f != null) {
                try {
                    f.close();
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * Uses a 31-based polynomial hash over the words, so an empty set yields 1.
     */
    private long calulateChecksum(long[] words) {
        long result = 1;
        for (long w : words) {
            result = 31 * result + w;
        }
        return result;
    }

    /**
     * Self-test that writes "bitset.idx" in the working directory, including bit 10000000, which
     * gives an index file of about 1.2 MB.
     */
    public static void main(String[] args) throws IOException {
        FileBase file = new PlainFile("bitset.idx");
        BitIndexFile bitsetFile = createNew(file);
        if (bitsetFile.isInvalid()) {
            throw new InternalError();
        }

        BitSequence bitset = bitsetFile.getBitSetCopy();
        bitset.set(0, true);
        bitset.set(1, true);
        bitset.set(2, true);
        bitset.set(3, true);
        bitset.set(64, true);
        bitset.set(128, true);
        bitset.set(10000000, true);
        bitsetFile.updateAndSave(bitset.clone());

        System.out.println("bitsetLength=" + bitset.getBitStore().length + ", fileLength=" + file.length());

        if (!bitsetFile.getBitSetCopy().equals(bitset)) {
            throw new IllegalStateException();
        }

        bitsetFile.load();
        if (!bitsetFile.getBitSetCopy().equals(bitset)) {
            throw new IllegalStateException();
        }

        if (bitsetFile.isInvalid()) {
            throw new InternalError();
        }

        bitsetFile = open(new PlainFile("bitset.idx"));

        if (!bitsetFile.getBitSetCopy().equals(bitset)) {
            throw new IllegalStateException();
        }

        System.out.println("highBit=" + bitsetFile.getHighBitIndex());

        bitsetFile.markInvalid();

        bitsetFile = open(new PlainFile("bitset.idx"));

        if (!bitsetFile.isInvalid()) {
            throw new InternalError();
        }
    }
}
