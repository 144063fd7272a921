/*
 * Checks Diff against a brute-force reference. Diff.diff returns edits as positions and lengths in
 * the old sequence (x, xDelta) and the new one (y, yDelta). getResult expands those edits,
 * together with both arrays, into a stream of matches, deletions and insertions.
 */
package com.evtator.support.util.diff;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class DiffTest {

    @Test
    public void wordChangeGivesOneEdit() {
        DiffEdit[] e = Diff.diff("a b c d".split(" "), "a x c d e".split(" "));
        assertEquals(2, e.length);
        // Replacing b with x is one edit at index 1 of both sequences that deletes 1 and inserts
        // 1. Appending e is an edit at old index 4 that deletes nothing and inserts 1.
        assertEquals("1 1 1 1", e[0].x + " " + e[0].xDelta + " " + e[0].y + " " + e[0].yDelta);
        assertEquals("4 0 4 1", e[1].x + " " + e[1].xDelta + " " + e[1].y + " " + e[1].yDelta);
        assertEquals(0, Diff.diff(new String[] { "a" }, new String[] { "a" }).length);
    }

    @Test
    public void resultRebuildsBothSequencesWithAShortestScript() {
        // The fixed seed keeps the 200 cases repeatable, and values 0 to 3 produce many repeats
        // and so many partial matches.
        Random r = new Random(4);
        for (int n = 0; n < 200; n++) {
            Integer[] a = random(r), b = random(r);
            DiffEdit[] edits = Diff.diff(a, b);
            List<Object> oldSeq = new ArrayList<Object>(), newSeq = new ArrayList<Object>();
            int changes = 0;
            for (Diff.DiffResult res : Diff.getResult(edits, a, b)) {
                if (res.op != Diff.DiffResult.Op.INSERTION) {
                    oldSeq.add(res.a);
                }
                if (res.op != Diff.DiffResult.Op.DELETION) {
                    newSeq.add(res.b);
                }
                if (res.op == Diff.DiffResult.Op.MATCH) {
                    assertEquals(res.a, res.b);
                } else {
                    changes++;
                }
            }
            // Matches and deletions must rebuild the old array, and matches and insertions the new
            // one.
            assertArrayEquals(a, oldSeq.toArray());
            assertArrayEquals(b, newSeq.toArray());
            // A shortest script of insertions and deletions needs len(a) + len(b) - 2·LCS changes;
            // for a = [1, 2] and b = [2, 3] that is 2 + 2 - 2 = 2.
            assertEquals(a.length + b.length - 2 * lcs(a, b), changes);
        }
    }

    private static Integer[] random(Random r) {
        Integer[] a = new Integer[r.nextInt(12)];
        for (int i = 0; i < a.length; i++) {
            a[i] = r.nextInt(4);
        }
        return a;
    }

    /**
     * Longest-common-subsequence table, where t[i][j] is the LCS length of the first i items of a
     * and the first j items of b.
     */
    private static int lcs(Integer[] a, Integer[] b) {
        int[][] t = new int[a.length + 1][b.length + 1];
        for (int i = 1; i <= a.length; i++) {
            for (int j = 1; j <= b.length; j++) {
                t[i][j] = a[i - 1].equals(b[j - 1]) ? t[i - 1][j - 1] + 1 : Math.max(t[i - 1][j], t[i][j - 1]);
            }
        }
        return t[a.length][b.length];
    }
}
