package com.evtator.support.util.diff;

/**
 * One change between two sequences: at index <code>x</code> of the old sequence
 * <code>xDelta</code> elements are removed, and at index <code>y</code> of the new sequence
 * <code>yDelta</code> elements are inserted.
 */
public class DiffEdit {

    /**
     * x and y are indexes in the full old and new sequences. A pure deletion has yDelta 0, a pure
     * insertion xDelta 0.
     */
    public final int x;
    public final int xDelta;
    public final int y;
    public final int yDelta;

    public DiffEdit(int x, int xDelta, int y, int yDelta) {
        this.x = x;
        this.xDelta = xDelta;
        this.y = y;
        this.yDelta = yDelta;
    }

    @Override
    public String toString() {
        return "DiffEdit[x=" + x + ", xDelta=" + xDelta + ", y=" + y + ", yDelta=" + yDelta + "]";
    }
}
