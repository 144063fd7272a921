/*
 * Draws an empty frame as a thin black outline across its spanned columns and reports half its
 * area as wasted space, so the pagination can weigh empty frames against other layouts; it places
 * no layout objects.
 */
package com.evtator.client.support.planning.pagination;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.util.List;

public class EFrame extends Frame {

    public EFrame(FrameRequ requ) {
        super(requ);
        if (requ.colSpan < 1) {
            throw new IllegalArgumentException("EFrame for empty colSpan");
        }
    }
    
    @Override
    public void paint(Graphics2D g, double pageX, double pageY) {
        if (requ.colSpan == 0 || requ.height <= 0.0) {
            return;
        }
        // The x position steps past every column left of colIdx, e.g. leftMargin 10, columnWidth
        // 50, columnSep 5, colIdx 2 gives 10 + 2 * 55 = 120.
        TargetPage targetPage = requ.environment.getTargetPageList().get(requ.pageIdx);
        double xx = pageX + targetPage.leftMargin;
        for (int i = 0; i < requ.colIdx; i++) {
            xx += targetPage.columnWidth + targetPage.columnSep;
        }
        double yy = pageY + requ.yOffset;
        Rectangle2D.Double r = new Rectangle2D.Double(xx, yy, PaginationUtil.columnSpanWidth(targetPage, requ.colSpan), requ.height);
        // Color and stroke are saved and restored so the outline does not change how later frames
        // draw.
        Color orgColor = g.getColor();
        Stroke oldStroke = g.getStroke();
        g.setStroke((new BasicStroke(0.25f)));
        g.setColor(Color.BLACK);
        g.draw(r);
        g.setStroke(oldStroke);
        g.setColor(orgColor);
    }

    @Override
    public double wastedSpace() {
        // this is borderline:
        // the E should be considered a vertical frame
        // but that forces the paginier to use vframes more often that is good to the
        // quality of the layout
        return (requ.colSpan * requ.height) / 2;
    }

    @Override
    public void collectPlacements(List<Placement> placements) {}
    
    @Override
    public String toString() {
        return "EFrame " + requ;
    }
}
