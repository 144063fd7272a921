/*
 * Round-trips a BitIndexFile through a temporary file, and checks that a PlainFile built from
 * another PlainFile's string form names the same file. Bits 3 and 10000 are set, saved, and then
 * compared with both the index's copy and a freshly opened index. Bit 10000 makes the saved data
 * span more than the first few words.
 */
package com.evtator.client.support.filecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.evtator.support.io.FileBase;
import com.evtator.support.io.PlainFile;
import com.evtator.support.util.BitSequence;

import java.io.File;

import org.junit.Test;

/**
 * The checks of BitIndexFile's own test program (its main) and the local file the transfer rate
 * test downloads to.
 */
public class SamplesBitIndexFileTest {

    @Test
    public void savedBitsComeBackEqualAfterLoad() throws Exception {
        File f = File.createTempFile("bitset", ".idx");
        f.deleteOnExit();
        FileBase file = new PlainFile(f.getPath());
        BitIndexFile index = BitIndexFile.createNew(file);
        BitSequence bits = index.getBitSetCopy();
        bits.set(3, true);
        bits.set(10000, true);
        // The clone keeps the test's own bits separate from the sequence handed to the index, so
        // the later comparisons test what the index returns.
        index.updateAndSave(bits.clone());
        assertEquals(bits, index.getBitSetCopy());
        assertEquals(bits, BitIndexFile.open(file).getBitSetCopy());
        BitSequence other = bits.clone();
        other.set(64, true);
        // Setting one more bit must make the sequences unequal; this shows the equality above is
        // not trivially true.
        assertNotEquals(bits, other);
        assertFalse(index.isInvalid());
    }

    @Test
    public void localLocatorWithoutUrlNamesItsContextFile() throws Exception {
        File f = File.createTempFile("speed", null);
        f.deleteOnExit();
        // ClientFileFactory.getFile of a locator made by get(type, fileBase.toString(), null)
        FileBase target = new PlainFile(new PlainFile(f.getPath()).toString(), null);
        assertEquals(f.getCanonicalFile(), target.getCanonicalFile());
    }
}
