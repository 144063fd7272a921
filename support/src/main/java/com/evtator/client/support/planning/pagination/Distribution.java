package com.evtator.client.support.planning.pagination;

import com.evtator.client.support.planning.pagination.PaginationUtil.VRangeAbsolute;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Distribution {
    
    /**
     * This method can be used after a paginierung has been done and FrameRequs adjusted to the
     * section generation to adjust the yOffsets.
     * The yOffset is set "mostly/easy" guaranteeing valid CellFrame requests as input.
     * But this format is not ideal for CellFrame creation. This class provides methods
     * do some 'heuristic justification' for the cells.
     * This method look at the list of cells and determines if it make sense to 'align' the start
     * of a cell in a column with the end of a cell in this or another column.
     */
    public static void distributeSpace(List<List<VRangeAbsolute>> ranges, FrameRequ frameRequ) {
        // A HashSet keyed on the range objects; membership later decides where each column is
        // split into groups that are spread out between fixed ends.
        Set<VRangeAbsolute> fixedRanges = new HashSet<VRangeAbsolute>(); // contains all vranges, that must not be moved / have no flexible height
        
        // sort by top left position:
        for (int c = 0; c < ranges.size(); c++) {
            // Sorting by yOffset is what later steps rely on, since they treat index i and i + 1
            // as vertically adjacent and take index 0 and the last index as top and bottom.
            Collections.sort(ranges.get(c), new Comparator<VRangeAbsolute> () {
                public int compare(VRangeAbsolute o1, VRangeAbsolute o2) { return Double.compare(o1.yOffset, o2.yOffset); }
            });
        }
        /* Mark all vranges that are by definition fixed and not to be touched:
         * Reserved or header
         */
        for (List<VRangeAbsolute> colRanges : ranges) {
            for (VRangeAbsolute range : colRanges) {
                if (range.type == PaginationUtil.VRangeType.RESERVED ||
                        range.layoutObjectOpt instanceof Header) {
                    // Setting maxYOffset to yOffset means the range cannot move down, and it also
                    // caps the range above it in the fixpoint loop.
                    range.maxYOffset = range.yOffset;
                    fixedRanges.add(range);
                }
            }
        }
        /* Mark the last range of a full height article or anchored free artworks
         * as fixed. This helps aligning stuff to the bottom of
         * the page */
        for (int c = 0; c < ranges.size(); c++) {
            List<VRangeAbsolute> colRanges = ranges.get(c);
            if (colRanges.size() != 0) {
                VRangeAbsolute lastRange = colRanges.get(colRanges.size() - 1);
                // Only the column where the object starts anchors it, so an object spanning
                // several columns is pinned once, not once per column.
                if (lastRange.firstColumnIdx == c &&  // only if head was here and
                        lastRange.layoutObjectOpt != null) { // not a reserved range (must already be marked as fixed above)
                    // Bottom-aligns the range, e.g. frame yOffset 10, height 300, range height 40
                    // gives 270.
                    lastRange.yOffset = frameRequ.yOffset + frameRequ.height - lastRange.height;
                    lastRange.maxYOffset = lastRange.yOffset;
                    fixedRanges.add(lastRange);
                }
            }
        }
        /* Mark the first range of a full height article as fixed
         * This assures, that the headline layout will not 'float'
         * down the page */
        for (int c = 0; c < ranges.size(); c++) {
            List<VRangeAbsolute> colRanges = ranges.get(c);
            if (colRanges.size() != 0) {
                VRangeAbsolute firstRange = colRanges.get(0);
                if (firstRange.firstColumnIdx == c && // only if head was here and
                        firstRange.layoutObjectOpt != null) { // not a reserved range (must already be marked as fixed above)
                    // This runs after the bottom step, so in a column with only one such range,
                    // this top placement wins.
                    firstRange.yOffset = frameRequ.yOffset;
                    firstRange.maxYOffset = firstRange.yOffset;
                    fixedRanges.add(firstRange);
                }
            }
        }
        // All ranges that follow a reserved range or a header must not be touched
        for (int c = 0; c < ranges.size(); c++) {
            List<VRangeAbsolute> colRanges = ranges.get(c);
            for (int i = 0; i < colRanges.size() - 1; i++) {
                VRangeAbsolute v1 = colRanges.get(i);
                VRangeAbsolute v2 = colRanges.get(i + 1);
                if ((v1.type == PaginationUtil.VRangeType.RESERVED || v1.layoutObjectOpt instanceof Header) &&
                        v2.type != PaginationUtil.VRangeType.RESERVED) { // a reserved range is not fixed here
                    v2.maxYOffset = v2.yOffset;
                    fixedRanges.add(v2);
                }
            }
        }
        
        /* For each vrange mark the maximum yOffset of this vrange and the column ('distributeColumn' variable) 
         * that ocupies this space. Iterate from top to bottom per column to get this done.
         * If the state of info changes (over multiple columns for instance the growing of the top range
         * of c1 must restrict the bottom of the top range of c3) update this information to the column that wants to grow. 
         * Iterate until no changes are detected.
         *  */
        boolean done = false;
        // Each pass can only lower maxYOffset, so the loop stops once a pass changes nothing. The
        // limit of a lower range moves upward by one range per pass. Example: next max 200,
        // spacing 5, height 40 gives 155.
        while (!done) {
            done = true;
            for (int c = 0; c < ranges.size(); c++) {
                List<VRangeAbsolute> colRanges = ranges.get(c);
                for (int i = 0; i < colRanges.size() - 1; i++) {
                    VRangeAbsolute v1 = colRanges.get(i);
                    VRangeAbsolute v2 = colRanges.get(i + 1);
                    Section section = v2.layoutObjectOpt != null ? v2.layoutObjectOpt.section() : null; // predef. or ad section
                    double spacing = PaginationUtil.getSpacing(frameRequ.environment, section, v1.type, v2.type);
                    double tmpMaxOffset = v2.maxYOffset - spacing - v1.height;
                    if (tmpMaxOffset < v1.maxYOffset) { 
                        v1.maxYOffset = tmpMaxOffset;
                        // The last column that tightened the limit records itself here.
                        // distributeGroup only moves a range in that column, so a range shared by
                        // several columns is moved once.
                        v1.distributeColumn = c; // defines with column wants to occupy this space
                        done = false;
                    }
                }
            }
        }
        
        /* After the vranges have been adjusted a range directly above a
         * reserved range is moved down to its maximum yOffset.
         */
        for (int c = 0; c < ranges.size(); c++) {
            List<VRangeAbsolute> colRanges = ranges.get(c);
            for (int i = 0; i < colRanges.size() - 1; i++) {
                VRangeAbsolute v1 = colRanges.get(i);
                VRangeAbsolute v2 = colRanges.get(i + 1);
                
                if (v2.type == PaginationUtil.VRangeType.RESERVED &&
                        v1.type != PaginationUtil.VRangeType.RESERVED) {
                    // This runs after the limits are final, so the range sits flush against the
                    // reserved range, with spacing kept.
                    v1.yOffset = v1.maxYOffset;
                }
            }
        }
        /* Distribute all vRanges equally inside their group
         * (fixed range [first range or last range or reserved ranges or headers ]
         * as start / end
         */
        for (int c = 0; c < ranges.size(); c++) {
            List<VRangeAbsolute> colRanges = ranges.get(c);
            distributeCol(c, colRanges, fixedRanges, frameRequ);
        }
    }

    /**
     * Ranges before the first fixed range, and after the last one, are never moved.
     */
    private static void distributeCol(int colIdx, List<VRangeAbsolute> ranges, Set<VRangeAbsolute> fixedRanges, FrameRequ frameRequ) {
        int i = findNextFixedRangeIdx(ranges, 0, fixedRanges);
        while (i >= 0) {
            int startIdx = i;
            // The end fixed range of one group becomes the start of the next group.
            i = findNextFixedRangeIdx(ranges, startIdx + 1, fixedRanges);
            if (i < 0) {
                return;
            }
            int endIdx = i;
            distributeGroup(colIdx, ranges, startIdx, endIdx, frameRequ);
            
        }
    }

    /**
     * Find the index of the next fixed range at or after startIdx, or -1 if there is none.
     */
    private static int findNextFixedRangeIdx(List<VRangeAbsolute> ranges, int startIdx, Set<VRangeAbsolute> fixedRanges) {
        for (int i = startIdx; i < ranges.size(); i++) {
            if (fixedRanges.contains(ranges.get(i))) {
                return i;
            }
        }
        return -1;
    }

    private static void distributeGroup(int colIdx, List<VRangeAbsolute> ranges, int startIdx, int endIdx, FrameRequ frameRequ) {
        // Fixed ranges next to each other leave nothing between them to move.
        if (endIdx <= startIdx + 1) {
            return;
        }
        double n = endIdx - startIdx;
        for (int i = 1; i < endIdx - startIdx; i++) { // startpoints are fixed, so start at index 1 not 0
            VRangeAbsolute r = ranges.get(startIdx + i);
            // Ranges whose limit would push them past the frame bottom stay where they are.
            if (r.maxYOffset > frameRequ.yOffset + frameRequ.height - r.height) {
                continue;
            }
            if (colIdx != r.distributeColumn) {
                // do nothing (already distributed in this column)
            } else {
                // This moves a range linearly toward its limit. With n = 4, the middle ranges move
                // 1/4, 2/4 and 3/4 of the way, which spreads the free space evenly.
                double factor = i / n;
                r.yOffset += (r.maxYOffset - r.yOffset) * factor;
            }
        }
    }
}
