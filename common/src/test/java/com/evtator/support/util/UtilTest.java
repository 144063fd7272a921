/*
 * Exercises small utilities. These are a bit sequence written to and read back from a byte store,
 * a message-formatting check, the cron next-date search and relative date specs. Path and
 * file-name helpers, unit conversion and magic-byte mime detection are covered as well.
 */
package com.evtator.support.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class UtilTest {

    @Test
    public void bitSequenceSurvivesTheStoreFormat() {
        BitSequence bits = new BitSequence(0);
        bits.set(3, true);
        bits.set(130, true);
        bits.set(3, false);
        // Clearing bit 3 leaves 130 as the highest set bit.
        assertEquals(130, bits.getHighBitIndex());
        long[] words = bits.getBitStore();
        // The store starts from an empty array. The word count is written first so that the reader
        // can size its array before it reads the words.
        BStore store = new BStore(new byte[0]);
        store.setWpos(0);
        store.writeLong64(words.length);
        store.writeLong64(words, words.length);
        // The one-element array is the read cursor shared by both reads, so the words are read
        // from where the count ended.
        int[] pos = { 0 };
        long[] read = new long[(int) store.readLong64(pos)];
        store.readLong64(read, read.length, pos);
        BitSequence back = BitSequence.createNoCopy(read);
        assertTrue(back.get(130));
        assertFalse(back.get(3));
        // A sequence built with 64 and no bit set reports -1.
        assertEquals(-1, new BitSequence(64).getHighBitIndex());
    }

    @Test
    public void checkFormatsItsMessage() {
        try {
            // The {0} and {1} placeholders are filled from the arguments in order. The return
            // inside the catch keeps the AssertionError below from being thrown.
            Check.isTrue(false, "box {0} has {1} pages", "b1", 3);
        } catch (IllegalStateException e) {
            assertEquals("box b1 has 3 pages", e.getMessage());
            return;
        }
        throw new AssertionError("no exception");
    }

    @Test
    public void cronFindsTheNextMatchingMinute() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Starting from Friday 23:59, every 15 minutes first hits midnight. Minute 30 of hour 3 on
        // weekday 1 skips to Monday 6 May. '0 0 1 6' needs day 1 of month 6, so it gives June 1.
        Date start = f.parse("2024-05-03 23:59"); // a Friday
        assertEquals("2024-05-04 00:00", f.format(CronPattern.nextDate(start, "*/15 * * * *")));
        assertEquals("2024-05-06 03:30", f.format(CronPattern.nextDate(start, "30 3 * * 1")));
        assertEquals("2024-06-01 00:00", f.format(CronPattern.nextDate(start, "0 0 1 6 *")));
    }

    @Test
    public void relativeDateSpecs() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -2);
        // The expected day is computed independently as today minus two days, and the expected
        // hour is the 12 passed to the constructor.
        DateInfo d = new DateInfo("m-02.00.0000-00:00:00", 12, 30);
        assertEquals(DateInfo.Type.RELATIVE_MIDNIGHT, d.type);
        assertEquals(-1, d.relativeSign);
        Calendar r = Calendar.getInstance();
        r.setTime(d.absoluteDate);
        assertEquals(c.get(Calendar.DAY_OF_YEAR), r.get(Calendar.DAY_OF_YEAR));
        assertEquals(12, r.get(Calendar.HOUR_OF_DAY));
        assertEquals(DateInfo.Type.ABSOLUTE, new DateInfo("2024-05-01T10:00:00Z", -1, -1).type);
    }

    @Test
    public void pathPrefixesAndFileNames() {
        // Slash paths give one prefix per segment, and dot paths keep the trailing dot on each
        // prefix.
        assertEquals(Arrays.asList("/a", "/a/b", "/a/b/c"), MiscUtilities.getHierarchicalPathPrefixes("/a/b/c"));
        assertEquals(Arrays.asList("root.", "root.a."), MiscUtilities.getHierarchicalPathPrefixes("root.a."));
        assertEquals("a_b_c", MiscUtilities.replaceCharsForbiddenInFileNames("a/b:c", false));
        assertEquals("a_b", MiscUtilities.replaceCharsForbiddenInFileNames("a?b", true));
        assertEquals("&lt;b&gt;", MiscUtilities.escapeHtml("<b>"));
    }

    @Test
    public void unitsAndMagicBytes() {
        // 25.4 mm is one inch, which is 72 points, and a pica is 12 points.
        assertEquals(72.0, Units.convertValue(25.4, "mm", "[pnt]", null), 1e-9);
        assertEquals(12.0, Units.getConversionFactor("[pca]", "[pnt]", null), 1e-9);
        com.evtator.support.io.MagicBytes m = new com.evtator.support.io.MagicBytes();
        m.addPattern("application/pdf", "25504446");
        m.addPattern("image/jpeg", "FFD8FF");
        m.addPattern("image/jpeg-exif", "FFD8FF??|6:45786966");
        // Bytes FF D8 FF 01 are expected to report image/jpeg-exif rather than image/jpeg, and a
        // lone byte 01 matches no pattern and gives null.
        assertEquals("image/jpeg-exif", m.getMimeType(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1 }));
        assertEquals("application/pdf", m.getMimeType("%PDF-1.4".getBytes()));
        assertEquals(null, m.getMimeType(new byte[] { 1 }));
    }
}
