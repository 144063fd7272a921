/*
 * Computes an edit script between two arrays: diff trims the common prefix and suffix, runs a
 * greedy Myers search on the middle, and turns each run of non-matching steps into a DiffEdit with
 * absolute indexes. getResult replays such edits over the arrays as per-element matches, deletions
 * and insertions. The search keeps a copy of its frontier per edit distance so the path can be
 * walked back.
 */
package com.evtator.support.util.diff;

import java.util.ArrayList;
import java.util.List;

/**
 * The shortest edit script between two sequences (Myers' algorithm), elements compared with
 * equals. When the sequences differ too much for the search (more than {@link #MAX_D} edits) the
 * differing middle part is given as one change.
 */
public class Diff {

    static final int MAX_D = 3000;

    private static final byte MATCH = 0, DEL = 1, INS = 2;

    private Diff() {
    }

    /** One element of the result of {@link Diff#getResult}: a is the old, b the new element. */
    public static class DiffResult {

        public enum Op { MATCH, DELETION, INSERTION }

        public final Op op;
        public final Object a;
        public final Object b;

        public DiffResult(Op op, Object a, Object b) {
            this.op = op;
            this.a = a;
            this.b = b;
        }
    }

    /** The changes turning a into b, in order; empty when both are equal. */
    public static <T> DiffEdit[] diff(T[] a, T[] b) {
        int n = a.length, m = b.length;
        int start = 0;
        // For a=[A,B,C] and b=[A,X,C] the prefix ends at start=1 and the suffix loop below stops
        // at endA=endB=2, leaving B against X.
        while (start < n && start < m && eq(a[start], b[start])) {
            start++;
        }
        int endA = n, endB = m;
        // Both bounds stay above start so prefix and suffix never overlap, e.g. a=[A], b=[A,A]
        // gives start=1, endA=1, endB=2.
        while (endA > start && endB > start && eq(a[endA - 1], b[endB - 1])) {
            endA--;
            endB--;
        }
        byte[] ops = script(a, start, endA, b, start, endB);

        List<DiffEdit> edits = new ArrayList<DiffEdit>();
        // Positions in a and b; ops counts from start, so each MATCH advances both.
        int x = start, y = start, i = 0;
        while (i < ops.length) {
            if (ops[i] == MATCH) {
                x++;
                y++;
                i++;
                continue;
            }
            int x0 = x, y0 = y;
            while (i < ops.length && ops[i] != MATCH) {
                if (ops[i] == DEL) {
                    x++;
                } else {
                    y++;
                }
                i++;
            }
            // In the first example DEL then INS at position 1 give DiffEdit(1, 1, 1, 1).
            edits.add(new DiffEdit(x0, x - x0, y0, y - y0));
        }
        return edits.toArray(new DiffEdit[edits.size()]);
    }

    /**
     * Every element of a and b in order as a match, deletion or insertion, following the edits
     * (deletions of a change come before its insertions).
     */
    public static ArrayList<DiffResult> getResult(DiffEdit[] edits, Object[] a, Object[] b) {
        ArrayList<DiffResult> result = new ArrayList<DiffResult>();
        int x = 0, y = 0;
        for (DiffEdit e : edits) {
            // Unchanged elements before the edit; x and y reach e.x and e.y together because diff
            // leaves only matches between edits.
            while (x < e.x) {
                result.add(new DiffResult(DiffResult.Op.MATCH, a[x++], b[y++]));
            }
            for (int i = 0; i < e.xDelta; i++) {
                result.add(new DiffResult(DiffResult.Op.DELETION, a[x++], null));
            }
            for (int i = 0; i < e.yDelta; i++) {
                result.add(new DiffResult(DiffResult.Op.INSERTION, null, b[y++]));
            }
        }
        while (x < a.length && y < b.length) {
            result.add(new DiffResult(DiffResult.Op.MATCH, a[x++], b[y++]));
        }
        return result;
    }

    private static boolean eq(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    /** The operations for a[a0..a1) against b[b0..b1) (Myers, with backtracking). */
    private static <T> byte[] script(T[] a, int a0, int a1, T[] b, int b0, int b1) {
        int n = a1 - a0, m = b1 - b0;
        int max = n + m;
        // v[off + k] holds the furthest x reached on diagonal k = x - y; the offset and the 2 *
        // max + 3 slots cover k from -max - 1 to max + 1, which the reads of k ± 1 need.
        int off = max + 1;
        int[] v = new int[2 * max + 3];
        List<int[]> trace = new ArrayList<int[]>();
        int found = -1;
        for (int d = 0; d <= max && d <= MAX_D && found < 0; d++) {
            for (int k = -d; k <= d; k += 2) {
                int x;
                // Step down from diagonal k + 1 (an insertion, same x) at the left edge or when k
                // + 1 reached further, otherwise right from k - 1 (a deletion, x + 1).
                if (k == -d || (k != d && v[off + k - 1] < v[off + k + 1])) {
                    x = v[off + k + 1];
                } else {
                    x = v[off + k - 1] + 1;
                }
                int y = x - k;
                while (x < n && y < m && eq(a[a0 + x], b[b0 + y])) {
                    x++;
                    y++;
                }
                v[off + k] = x;
                if (x >= n && y >= m) {
                    found = d;
                    break;
                }
            }
            // Copied after every round, including the one that found the end, as diagonals -d..d
            // at index k + d, which get reads back.
            int[] snap = new int[2 * d + 1];
            System.arraycopy(v, off - d, snap, 0, 2 * d + 1);
            trace.add(snap);
        }
        // Beyond MAX_D rounds: all n deletions then all m insertions, which diff turns into a
        // single change.
        if (found < 0) {
            byte[] ops = new byte[n + m];
            for (int i = 0; i < n + m; i++) {
                ops[i] = i < n ? DEL : INS;
            }
            return ops;
        }
        byte[] rev = new byte[n + m];
        int len = 0;
        int x = n, y = m;
        for (int d = found; d > 0; d--) {
            int[] prev = trace.get(d - 1);
            int k = x - y;
            // Walking back from (n, m), the same choice as in the search, made on the previous
            // round's snapshot, tells where this round's step came from; the snake's matches after
            // that step are emitted first because rev is built backwards.
            boolean down = k == -d || (k != d && get(prev, d - 1, k - 1) < get(prev, d - 1, k + 1));
            int prevK = down ? k + 1 : k - 1;
            int prevX = get(prev, d - 1, prevK);
            int prevY = prevX - prevK;
            int startX = down ? prevX : prevX + 1;
            while (x > startX) {
                rev[len++] = MATCH;
                x--;
                y--;
            }
            rev[len++] = down ? INS : DEL;
            x = prevX;
            y = prevY;
        }
        // What remains is the round-0 snake from the origin, where x equals y, so only matches.
        while (x > 0) {
            rev[len++] = MATCH;
            x--;
        }
        byte[] ops = new byte[len];
        for (int i = 0; i < len; i++) {
            ops[i] = rev[len - 1 - i];
        }
        return ops;
    }

    private static int get(int[] snap, int d, int k) {
        return snap[k + d];
    }
}
