/*
 * Holds the immutable position and size of one frame slot on a page, plus the orientations allowed
 * for filling it.
 */
package com.evtator.client.support.planning.pagination;

import java.util.EnumSet;

public class FrameRequ {
    
    public final Environment environment;
    public final int pageIdx;
    /** 0 based from the 'outermost colIdx (in most cases to the left) */
    public final int colIdx;
    public final int colSpan;
    public final double yOffset;
    public final double height;
    /**
     * must be attached?
     */
    public final boolean forceHeader;
    public final EnumSet<Orientation> orientations;
    
    public static enum Orientation {
        /** h_frame */
        H, 
        /** v_frame */
        V, 
        /** u_frame */
        B, 
        /** h_frame or v_frame */
        VH,
        /** empty */
        E
    }
    
    public FrameRequ(Environment environment, int pageIdx, int colIdx, int colSpan, double yOffset, double height, boolean forceHeader, EnumSet<Orientation> orientations) {
        this.environment = environment;
        this.pageIdx = pageIdx;
        this.colIdx = colIdx;
        this.colSpan = colSpan;
        this.yOffset = yOffset;
        this.height = height;
        this.forceHeader = forceHeader;
        this.orientations = orientations;
    }
    
    /**
     * Adds up the spanned columns and the gaps between them, e.g. colSpan 3, columnWidth 50,
     * columnSep 5 gives 150 + 10 = 160.
     */
    public double width() {
        TargetPage targetPage = environment.getTargetPageList().get(pageIdx);
        return targetPage.columnWidth * colSpan + targetPage.columnSep * (colSpan - 1);
    }
    
    /**
     * EnumSet.of needs a first element, so the result always holds at least one orientation.
     */
    public static EnumSet<Orientation> orientations(Orientation first, Orientation... rest) {
         return EnumSet.of(first, rest);
    }
    
    @Override
    public String toString() {
        return "[colIdx:" + colIdx + ", span:" + colSpan + ", yoffs:" + yOffset + ", height:" + height + ", orientations:" + orientations + "]";
    }
}
