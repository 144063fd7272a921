/*
 * Lays out a run of consecutive ads, optionally split into header-led sections, inside a frame of
 * one or more adjacent page columns. The constructor records, for each frame column, the page's
 * reserved areas that overlap it. Each BFrameSection keeps boundary indices into the environment's
 * ad list that assign its ads to columns, and builds a new SectionLayout whenever an ad is added.
 * SectionLayout stacks objects top-down in each column, keeping spacing from placed objects and
 * reserved areas, and supplies heights, a weighted wasted-space score, final placements and
 * painting. Sections stack vertically, and copy yields content whose sections can be extended
 * without changing the original.
 */
package com.evtator.client.support.planning.pagination;

import com.evtator.client.support.misc.formatter.Fail;
import com.evtator.client.support.planning.pagination.PaginationUtil.VRangeAbsolute;
import com.evtator.client.support.planning.pagination.PaginationUtil.VRangeType;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.evtator.client.support.planning.pagination.PaginationUtil.addVRange;

public class BFrameContentColBased implements BFrameContentInterface {
    private final FrameRequ frameRequ;
    /**
     * Reserved-area ranges per frame column, where index 0 is the frame's first column; fixed at
     * construction and shared by copies and every section.
     */
    private final List<List<VRangeAbsolute>> coveredRanges;
    /**
     * Sections in top-to-bottom order; only the last one receives new ads.
     */
    private List<BFrameSection> sectionList;
    
    public BFrameContentColBased(FrameRequ frameRequ) {
        this.frameRequ = frameRequ;
        TargetPage targetPage = frameRequ.environment.getTargetPageList().get(frameRequ.pageIdx);
        List<Rectangle2D.Double> reservedAreaList = targetPage.reservedAreaList;

        // x of the frame's first column: the left margin plus one column width and separator per
        // page column to its left, e.g. colIdx 2 gives leftMargin + 2*(columnWidth+columnSep).
        double xx = targetPage.leftMargin;
        for (int i = 0; i < frameRequ.colIdx; i++) {
            xx += targetPage.columnWidth + targetPage.columnSep;
        }
        
        List<List<VRangeAbsolute>> coveredRanges = new ArrayList<>();
        for (int i = 0; i < frameRequ.colSpan; i++) {
            List<VRangeAbsolute> columnCoveredRanges = new ArrayList<>();
            // A column's horizontal extent includes the separator to its right, so a reserved area
            // lying only in that gap still counts for the column.
            double nextXX = xx + targetPage.columnWidth + targetPage.columnSep;
            for (Rectangle2D.Double reservedArea : reservedAreaList) {
                if (xx >= reservedArea.x + reservedArea.width 
                || nextXX <= reservedArea.x) {
                    continue;
                }
                // The range keeps the area's full vertical extent even where it sticks out of the
                // frame; SectionLayout.wastedSpace clips it to each section.
                double yAbs = reservedArea.y;
                double h = reservedArea.height;
                if (frameRequ.yOffset >= yAbs + h 
                || frameRequ.yOffset + frameRequ.height <= yAbs) {
                    continue;
                }
                if (h > 0) {
                    addVRange(columnCoveredRanges, new VRangeAbsolute(VRangeType.RESERVED, yAbs, h, null, i));
                }
            }
            coveredRanges.add(Collections.unmodifiableList(columnCoveredRanges));
            xx = nextXX;
        }
        
        this.coveredRanges = Collections.unmodifiableList(coveredRanges);
        this.sectionList = new ArrayList<>();
    }
    
    /**
     * Only copy calls this, and it assigns sectionList right after; the covered ranges are
     * unmodifiable lists and can be shared.
     */
    private BFrameContentColBased(FrameRequ frameRequ, List<List<VRangeAbsolute>> coveredRanges) {
        this.frameRequ = frameRequ;
        this.coveredRanges = coveredRanges;
    }

    @Override
    public void addHeader(Header header, int nextAdIdx) throws Fail {
        // With no earlier section the header starts at the frame top; otherwise it goes below the
        // previous section plus the AD-to-HEADER spacing, e.g. a section at 20 with height 50 and
        // spacing 4 puts it at 74.
        double currentSectionY = frameRequ.yOffset;
        if (sectionList.size() > 0) {
            BFrameSection currentSection = sectionList.get(sectionList.size() - 1);
            double spacing = PaginationUtil.getSpacing(frameRequ.environment, header.section(), 
                    VRangeType.AD, VRangeType.HEADER);
            currentSectionY = currentSection.yOffset + currentSection.layout().height() + spacing;
        }
        BFrameSection newSection = new BFrameSection(nextAdIdx, frameRequ, currentSectionY, header, coveredRanges);
        // The section is appended before the fit check, so after Fail it remains in the list.
        sectionList.add(newSection);
        if (currentSectionY + newSection.layout().height() > frameRequ.yOffset + frameRequ.height) {
            throw new Fail("Not enough free space for new section with header");
        }
    }

    @Override
    public void addAd(LayoutObject ad, int adIdx) throws Fail {
        // Ads arriving before any header open a header-less section at the frame top, starting at
        // this ad's index.
        if (sectionList.size() == 0) {
            sectionList.add(new BFrameSection(adIdx, frameRequ, frameRequ.yOffset, null, coveredRanges));
        }
        BFrameSection currentSection = sectionList.get(sectionList.size() - 1);
        // The ad placed is the one in environment.ads() just past the last section's end; the ad
        // argument is not read and adIdx only seeds a new section, so ads must be added in list
        // order.
        currentSection.addNextAd();
    }

    @Override
    public double wastedSpace() {
        if (sectionList.size() == 0) {
            // Empty content wastes the whole frame, e.g. height 100 over 2 columns gives 200.
            return frameRequ.height * frameRequ.colSpan;
        }
        double sum = 0;
        for (BFrameSection s : sectionList) {
            sum += s.layout().wastedSpace();
        }
        BFrameSection lastSection = sectionList.get(sectionList.size() - 1);
        // Space left below the last section is unused in every frame column, so it counts once per
        // column.
        double bottomSpace = frameRequ.yOffset + frameRequ.height - (lastSection.yOffset + lastSection.layout().height());
        return sum + bottomSpace * frameRequ.colSpan;
    }

    public static class ColumnPlacement {
        public final LayoutObject object;
        public final double relYOffset;
        
        public ColumnPlacement(LayoutObject object, double relYOffset) {
            this.object = object;
            this.relYOffset = relYOffset;
        }
    }
    
    @Override
    public BFrameContentColBased copy() {
        // The copy shares the frame request and covered ranges; each section is copied so its
        // column boundaries can move independently.
        BFrameContentColBased other = new BFrameContentColBased(frameRequ, coveredRanges);
        other.sectionList = new ArrayList<>();
        for (BFrameSection s : sectionList) {
            other.sectionList.add(s.copy());
        }
        return other;
    }
    
    @Override
    public void paint(Graphics2D g, double pageX, double pageY) {
        for (BFrameSection s : sectionList) {
            s.layout().paint(g, pageX, pageY);
        }
    }

    @Override
    public void collectPlacements(List<Placement> placements) {
        for (BFrameSection s : sectionList) {
            s.layout().collectPlacements(placements);
        }
    }

    @Override
    public void distributeSpace() {

    }

    /**
     * One section of the frame: an optional header across all frame columns, followed by
     * consecutive ads from startIdx on, distributed over the frame columns.
     */
    public static class BFrameSection {
        public final int startIdx;
        public final FrameRequ frameRequ;
        public final double yOffset;
        public final Header headerOpt;
        public final List<List<VRangeAbsolute>> coveredRanges;
        /**
         * Column i holds ads from columnStartIdx[i] up to but excluding columnStartIdx[i+1]; the
         * last entry is one past the section's last ad, and all entries equal startIdx while the
         * section is empty.
         */
        private int[] columnStartIdx;
        /**
         * Each addition assigns a newly built layout rather than modifying this one, which is why
         * copies can share it.
         */
        private SectionLayout layout;

        public BFrameSection(int startIdx, FrameRequ frameRequ, double yOffset, Header headerOpt, 
                List<List<VRangeAbsolute>> coveredRanges) {
            this.startIdx = startIdx;
            this.frameRequ = frameRequ;
            this.yOffset = yOffset;
            this.headerOpt = headerOpt;
            this.coveredRanges = coveredRanges;
            this.columnStartIdx = new int[frameRequ.colSpan + 1];
            for (int i = 0; i < columnStartIdx.length; i++) {
                this.columnStartIdx[i] = startIdx;
            }
            // Every column is still empty here, so this lays out the header alone.
            this.layout = computeLayout(columnStartIdx);
        }

        public void addNextAd() throws Fail {
            // The last boundary is one past the section's last ad, so it indexes the next ad.
            LayoutObject nextAd = frameRequ.environment.ads().get(columnStartIdx[columnStartIdx.length - 1]);

            int adColSpan = nextAd.columnSpan(frameRequ);
            // An ad wider than the frame passes only when the frame covers all page columns and
            // the ad is wider than the page; with 3 page columns a 4-column ad fits a 3-column
            // frame, but a 3-column ad in a 2-column frame fails.
            if (adColSpan > frameRequ.colSpan) {
                int pageColumnCount = frameRequ.environment.getTargetPageList().get(frameRequ.pageIdx).columnCount;
                if (adColSpan <= pageColumnCount || frameRequ.colSpan != pageColumnCount) {
                    throw new Fail("Ad spans more columns than frame");
                }
            }
            
            // Picks the first empty frame column, or the last column when none is empty; e.g.
            // boundaries [5,6,6,6] choose column 1, and [5,6,7,8] choose column 2.
            int colIdx;
            for (colIdx = 0; colIdx < frameRequ.colSpan; colIdx++) {
                if (columnStartIdx[colIdx + 1] <= columnStartIdx[colIdx]) {
                    break;
                }
            }
            if (colIdx >= frameRequ.colSpan) {
                colIdx = colIdx - 1;
            }
            
            // Shifting every later boundary by one appends the ad to the chosen column and keeps
            // later columns empty; [5,6,6,6] with column 1 becomes [5,6,7,7].
            for (int i = colIdx + 1; i <= frameRequ.colSpan; i++) {
                columnStartIdx[i]++;
            }
            
            // minimizeHeight may move the boundaries further, in place, to shorten the tallest
            // columns.
            layout = minimizeHeight(columnStartIdx, colIdx);
            // A full-page ad page is exempt from the frame-bottom check.
            if (!layout.isFullPageAdPage()) {
                if (yOffset + layout.height() > frameRequ.yOffset + frameRequ.height) {
                    throw new Fail("No free space for ad");
                }
            }
        }

        /**
         * Rebalances by moving the first ads of column addColIdx into its left neighbour, then
         * recursing one column further left. An accepted result is copied into tmpColumnStartIdx,
         * so the caller's array changes in place. Column 0 has no left neighbour and is only laid
         * out.
         */
        private SectionLayout minimizeHeight(int[] tmpColumnStartIdx, int addColIdx) {
            if (addColIdx > 0) {
                double minHeight = 0;
                // The right neighbour's height in the current layout acts as a floor: a column no
                // taller than it is not shortened.
                if (addColIdx + 1 < tmpColumnStartIdx.length - 1) {
                    minHeight = this.layout.columnHeight(addColIdx + 1);
                }
                int tryCount = 0;
                SectionLayout layout = computeLayout(tmpColumnStartIdx);
                int[] tmpColumnStartIdx2 = tmpColumnStartIdx.clone();
                SectionLayout layout2 = layout;
                // Moves stop after four tries, when the column is empty, or when it is no taller
                // than its left neighbour or the floor. A rejected move stays in
                // tmpColumnStartIdx2, so the next try moves one more ad.
                while (tryCount < 4 && tmpColumnStartIdx2[addColIdx] < tmpColumnStartIdx2[addColIdx + 1]) {
                    double addColHeight = layout.columnHeight(addColIdx);
                    if (addColHeight <= layout.columnHeight(addColIdx - 1)
                            || addColHeight <= minHeight) {
                        break;
                    }
                    tryCount++;
                    tmpColumnStartIdx2[addColIdx] += 1;
                    layout2 = minimizeHeight(tmpColumnStartIdx2, addColIdx - 1);
                    // A move is kept if the height grows by at most 0.1, so ties favour filling
                    // columns to the left; from height 80, 80.05 is accepted and 80.2 rejected.
                    if (layout2.height() <= layout.height() + 0.1) {
                        System.arraycopy(tmpColumnStartIdx2, 0, tmpColumnStartIdx, 0, tmpColumnStartIdx.length);
                        layout = layout2;
                    }
                }
                return layout;
            } else {
                return computeLayout(tmpColumnStartIdx);
            }
        }
        
        public SectionLayout layout() {
            return layout;
        }
        
        private SectionLayout computeLayout(int[] columnStartIdx) {
            SectionLayout layout = new SectionLayout(frameRequ, yOffset, coveredRanges);
            // The header goes first, in column 0 across all frame columns; setMinY makes later ads
            // start their search at its top.
            if (headerOpt != null) {
                layout.add(headerOpt, 0, VRangeType.HEADER, frameRequ.colSpan, true);
            }
            for (int i = 0; i < frameRequ.colSpan; i++) {
                for (int j = columnStartIdx[i]; j < columnStartIdx[i + 1]; j++) {
                    Ad obj = frameRequ.environment.ads().get(j);
                    // An ad's column is pulled left so it fits in the frame, and its span is
                    // capped at the frame's; in a 3-column frame a 2-column ad listed in column 2
                    // starts at column 1, and a 4-column ad starts at column 0 spanning 3.
                    int objColumnSpan = obj.columnSpan(frameRequ);
                    int col = Math.min(i, frameRequ.colSpan - objColumnSpan);
                    col = Math.max(0, col);
                    layout.add(obj, col, VRangeType.AD, Math.min(objColumnSpan, frameRequ.colSpan), false);
                }
            }
            return layout;
        }
        
        public boolean isEmpty() {
            // The section is empty while its end boundary still equals startIdx.
            return startIdx == columnStartIdx[columnStartIdx.length - 1];
        }
        
        public BFrameSection copy() {
            // The constructor's header-only layout is replaced at once by the shared one.
            BFrameSection other = new BFrameSection(startIdx, frameRequ, yOffset, headerOpt, coveredRanges);
            other.columnStartIdx = columnStartIdx.clone();
            other.layout = layout;
            return other;
        }
    }        

    /**
     * Vertical placement of one section's objects: each added object takes the smallest y from
     * minY down that clears, with the required spacing, everything already in its columns and the
     * frame's reserved areas.
     */
    public static class SectionLayout {
        private final FrameRequ frameRequ;
        private final double sectionYOffset;
        private final List<List<VRangeAbsolute>> coveredRanges;
        /**
         * Lower bound for the placement search: the section top until a header is added with
         * setMinY, then that header's top.
         */
        private double minY;
        /**
         * Ranges placed in this section, one list per frame column; an object spanning several
         * columns has the same range in each.
         */
        private List<List<VRangeAbsolute>> sectionCoveredRanges;
        /**
         * Negative means not yet computed; add does not reset it, so height must be read only
         * after all objects are added.
         */
        private double cachedHeight = -1;
        
        public SectionLayout(FrameRequ frameRequ, double sectionYOffset, 
                List<List<VRangeAbsolute>> coveredRanges) {
            this.frameRequ = frameRequ;
            this.sectionYOffset = sectionYOffset;
            this.coveredRanges = coveredRanges;

            this.sectionCoveredRanges = new ArrayList<>();
            for (int i = 0; i < frameRequ.colSpan; i++) {
                this.sectionCoveredRanges.add(new ArrayList<>());
            }
            this.minY = sectionYOffset;
        }
        
        public void add(LayoutObject obj, int columnIdx, VRangeType type, int objectColumnSpan, boolean setMinY) {
            double y = getColumnPlacementY(obj, type, objectColumnSpan, columnIdx);
            VRangeAbsolute vrange = new VRangeAbsolute(type, y, obj.height(), obj, columnIdx);
            // The single range goes into every column the object covers, and its firstColumnIdx
            // records where it starts.
            for (int c = columnIdx; c < columnIdx + objectColumnSpan; c++) {
                addVRange(sectionCoveredRanges.get(c), vrange);
            }
            if (setMinY) {
                minY = y;
            }
        }
        
        private double getColumnPlacementY(LayoutObject obj, VRangeType type, int columnSpan, int colIdx) {
            double yy2 = minY;
            boolean done = false;
            // Repeats full passes over the spanned columns, pushing the candidate below any range
            // it collides with, until a pass moves nothing; y only grows, so the loop ends.
            while (!done) {
                done = true;
                for (int c = colIdx; c < colIdx + columnSpan; c++) {
                    for (VRangeAbsolute r : sectionCoveredRanges.get(c)) {
                        double spaceAfter = PaginationUtil.getSpacing(frameRequ.environment, obj.section(), type, r.type);
                        // spaceBefore is the gap required below range r before the object;
                        // spaceAfter is the gap below the object before r.
                        double spaceBefore = PaginationUtil.getSpacing(frameRequ.environment, obj.section(), r.type, type);
                        if (yy2 >= r.yOffset + r.height + spaceBefore) {
                            // yy2 is not overlapping
                        } else if (yy2 + obj.height() + spaceAfter <= r.yOffset) {
                            // yy2 is not overlapping, but without reordering it must still follow ads of earlier columns
                            if (frameRequ.environment.allowReordering() == Environment.AllowReordering.NO 
                                    && c <= r.firstColumnIdx) {
                                // Each range in column c's list starts at or left of c, so this
                                // test holds only for ranges starting in this column, and without
                                // reordering the object may not slip above those.
                                yy2 = r.yOffset + r.height + spaceBefore;
                                done = false;
                            }
                        } else {
                            yy2 = r.yOffset + r.height + spaceBefore;
                            done = false;
                        }
                    }
                    // Reserved areas push the candidate down only on real overlap, so an object
                    // may sit above one regardless of the reordering setting.
                    for (VRangeAbsolute r : coveredRanges.get(c)) {
                        double spaceAfter = PaginationUtil.getSpacing(frameRequ.environment, obj.section(), type, r.type);
                        double spaceBefore = PaginationUtil.getSpacing(frameRequ.environment, obj.section(), r.type, type);
                        if (yy2 >= r.yOffset + r.height + spaceBefore) {
                            // yy2 is not overlapping
                        } else if (yy2 + obj.height() + spaceAfter <= r.yOffset) {
                            // yy2 is not overlapping
                        } else {
                            yy2 = r.yOffset + r.height + spaceBefore;
                            done = false;
                        }
                    }
                }
            }
            return yy2;
        }

        public double height() {
            if (cachedHeight < 0) {
                double h = 0;
                for (int c = 0; c < frameRequ.colSpan; c++) {
                    // Section height is the tallest column's; column heights 30, 45 and 10 give
                    // 45.
                    h = Math.max(h, columnHeight(c));
                }

                cachedHeight = h;
            }
            return cachedHeight;
        }

        public double columnHeight(int colIdx) {
            // Measured from the section top to the bottom of the lowest placed range; reserved
            // areas are ignored, and an empty column yields 0.
            double maxY = sectionYOffset;
            List<VRangeAbsolute> columnRanges = sectionCoveredRanges.get(colIdx);
            for (VRangeAbsolute range : columnRanges) {
                maxY = Math.max(maxY, range.yOffset + range.height);
            }
            return maxY - sectionYOffset;
        }

        public double wastedSpace() {
            // For each frame column, the section height minus what is covered, weighted by the
            // column's absolute position on the page.
            int pageColumnCount = frameRequ.environment.getTargetPageList().get(frameRequ.pageIdx).columnCount;
            double sum = 0;
            for (int c = 0; c < frameRequ.colSpan; c++) {
                double coveredSum = 0;
                List<VRangeAbsolute> rangeList = coveredRanges.get(c);
                for (VRangeAbsolute range : rangeList) {
                    // Reserved areas are clipped to the section's vertical span; an area from 40
                    // to 90 in a section from 60 to 80 covers 20.
                    double top = Math.max(range.yOffset, sectionYOffset);
                    double bottom = Math.min(range.yOffset + range.height, sectionYOffset + height());
                    coveredSum += Math.max(0, bottom - top);
                }
                rangeList = sectionCoveredRanges.get(c);
                for (VRangeAbsolute range : rangeList) {
                    // Header heights are not subtracted, so header space counts as waste.
                    if (range.type != VRangeType.HEADER) {
                        coveredSum += range.height;
                    }
                }
                int absColIdx = frameRequ.colIdx + c;
                // Weights columns linearly from 1.25 at the first page column to 0.75 at the last,
                // so gaps on the left cost more; e.g. with 3 columns the factors are 1.25, 1.0,
                // 0.75. With one page column the factor is 1.
                double factor = 1;
                if (pageColumnCount > 1) {
                    factor = 1 + 0.5 / (pageColumnCount - 1) * ((pageColumnCount - 1) / 2.0 - absColIdx);
                }
                // e.g. height 50 with 30 covered in page column 0 of 3 adds 1.25 * 20 = 25.
                sum += factor * (height() - coveredSum);
            }
            return sum;
        }

        /**
         * True only when the section starts at or above the top margin and each frame column holds
         * exactly one range, belonging to an object that starts in frame column 0 at the section
         * top and is taller than the printable height less epsilonDistanceMM.
         */
        public boolean isFullPageAdPage() {
            TargetPage targetPage = frameRequ.environment.getTargetPageList().get(frameRequ.pageIdx);
            if (sectionYOffset > targetPage.topMargin) {
                return false;
            }
            for (int i = 0; i < frameRequ.colSpan; i++) {
                if (sectionCoveredRanges.get(i).size() != 1) {
                    return false;
                }
                VRangeAbsolute range = sectionCoveredRanges.get(i).get(0);
                LayoutObject obj = range.layoutObjectOpt;
                if (obj == null) {
                    return false;
                }
                if (range.firstColumnIdx != 0) {
                    return false;
                }
                if (range.yOffset != sectionYOffset) {
                    return false;
                }
                if (obj.height() <= targetPage.paperHeight - targetPage.topMargin - targetPage.bottomMargin
                        - PaginationUtil.epsilonDistanceMM()) {
                    return false;
                }
            }
            return true;
        }
        
        public void collectPlacements(List<Placement> placements) {
            TargetPage targetPage = frameRequ.environment.getTargetPageList().get(frameRequ.pageIdx);
            double colX = targetPage.leftMargin;
            for (int i = 0; i < frameRequ.colIdx; i++) {
                colX += targetPage.columnWidth + targetPage.columnSep;
            }
            boolean isFullPageAdPage = isFullPageAdPage();
            for (int colIdx = 0; colIdx < sectionCoveredRanges.size(); colIdx++) {
                for (VRangeAbsolute r : sectionCoveredRanges.get(colIdx)) {
                    // Each object is emitted once, from its first column; headers are included,
                    // since their ranges also carry the object.
                    if (r.layoutObjectOpt != null && r.firstColumnIdx == colIdx) {
                        double adX = colX;
                        // Objects spanning more columns than the page are placed at x 0, the
                        // paper's left edge, instead of at their column.
                        if (r.layoutObjectOpt.columnSpan(frameRequ) > targetPage.columnCount) {
                            adX = 0;
                        }
                        Placement p = new Placement(r.layoutObjectOpt, adX, 
                                isFullPageAdPage ? fullPagePlacementY(r.layoutObjectOpt, targetPage) : r.yOffset);
                        placements.add(p);
                    }
                }
                colX += targetPage.columnWidth + targetPage.columnSep;
            }
        }

        /**
         * This threshold lacks the epsilon used by isFullPageAdPage, so an ad within that epsilon
         * of the printable height counts as full-page yet starts at the top margin.
         */
        private double fullPagePlacementY(LayoutObject object, TargetPage targetPage) {
            // an ad fitting between the margins starts at the top margin, a larger one at the paper top
            if (object.height() <= targetPage.paperHeight - targetPage.topMargin - targetPage.bottomMargin) {
                return targetPage.topMargin;
            }
            return 0;
        }

        /**
         * Draws each object once, from its first column, at page-offset coordinates, then a red
         * bar one unit high at the section bottom.
         */
        public void paint(Graphics2D g, double pageX, double pageY) {
            TargetPage targetPage = frameRequ.environment.getTargetPageList().get(frameRequ.pageIdx);
            double xx = pageX + targetPage.leftMargin;
            for (int i = 0; i < frameRequ.colIdx; i++) {
                xx += targetPage.columnWidth + targetPage.columnSep;
            }
            double startX = xx;
            for (int c = 0; c < frameRequ.colSpan; c++) {
                for (VRangeAbsolute r : sectionCoveredRanges.get(c)) {
                    if (r.firstColumnIdx == c && r.layoutObjectOpt != null) {
                        r.layoutObjectOpt.paint(g, xx, pageY + r.yOffset);
                    }
                }
                xx += targetPage.columnWidth + targetPage.columnSep;
            }
            // endX includes the separator after the last frame column, so the bar extends across
            // it.
            double endX = xx;
            Color orgColor = g.getColor();
            g.setColor(Color.RED);
            double bottomY = pageY + sectionYOffset + height();
            Rectangle2D.Double r = new Rectangle2D.Double(startX, bottomY, endX - startX, 1.0);
            g.fill(r);
            g.setColor(orgColor);
        }
    }

}
