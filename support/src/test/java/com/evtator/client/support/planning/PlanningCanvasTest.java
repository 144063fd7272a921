/*
 * Lays out in-memory issues on a PlanningCanvas and checks its scale, tile rows, page order and
 * hit testing. issue builds a root and n actual pages of 200x300 mm, chained by next_idx, with
 * paging equal to idx. The canvas gets pages per row, a right-sided start and a width before the
 * asset tree is set, and it computes the layout from these values.
 */
package com.evtator.client.support.planning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.support.util.Units;
import com.evtator.support.xml.AXml;

import java.awt.Point;
import java.awt.Rectangle;

import org.junit.Test;

public class PlanningCanvasTest {

    /** An issue with a root element and pages 1..n of 200x300 mm, in sequence. */
    private static AssetRef issue(int pages) {
        AXml xml = AXml.createElement("asset");
        xml.setAttr("id", 1);
        xml.appendChild(element(0, null, null, 0));
        for (int i = 1; i <= pages; i++)
            xml.appendChild(element(i, 0, i < pages ? i + 1 : null, i));
        return new AssetRef(new Asset(xml).setDBName("test"));
    }

    private static AXml element(int idx, Integer parentIdx, Integer nextIdx, int paging) {
        AXml e = new AssetElement().xml();
        e.setAttr("idx", idx);
        e.setAttr("type", AssetTyping.AssetRelType.ACTUAL.getDBValue());
        if (parentIdx != null)
            e.setAttr("parent_idx", parentIdx);
        if (nextIdx != null)
            e.setAttr("next_idx", nextIdx);
        e.setAttr("paging", paging);
        e.setAttr("width_mm", 200);
        e.setAttr("height_mm", 300);
        return e;
    }

    @Test
    public void laysOutPagesInRowsStartingRightSided() {
        PlanningCanvas canvas = new PlanningCanvas(null);
        canvas.setElementType(AssetTyping.AssetRelType.ACTUAL);
        canvas.setPagesPerRow(2);
        canvas.setPrefStartRightSided(true);
        // This allows 100 px plus 11 for each of two tiles; 100 px across a 200 mm page is the 0.5
        // scale checked below.
        canvas.setWidth(2 * (100 + 11));
        canvas.setAssetRefTree(new AssetRef[] { issue(3) });

        assertEquals(0.5, canvas.getScale(), 1e-9);
        TileRow[] rows = canvas.getTileRows();
        assertEquals(2, rows.length);
        // A right-sided start leaves the first slot of row one empty, so page 1 sits second. Pages
        // 2 and 3 then fill row two, which gives two rows.
        assertNull(rows[0].getTiles()[0].getElement());
        assertEquals(1, rows[0].getTiles()[1].getElement().getPaging());
        // The empty slot is not a page tile, so three pages give 3, and getTiles()[1] is page 2.
        assertEquals(3, canvas.getPageTileCount());
        Tile page2 = canvas.getTiles()[1];
        assertSame(canvas.getTiles()[2], canvas.getNextPageTile(page2));
        Rectangle b = page2.getBounds();
        // Page 2 starts one row height below the top offset, which places it in the second row.
        assertEquals(rows[0].getRowHeight(), b.y - canvas.getYTopOffset());
        assertSame(page2, canvas.getTileAt(new Point(b.x + 5, b.y + 5)));
        // A point 5 px above page 2's top edge hits no tile.
        assertNull(canvas.getTileAt(new Point(b.x + 5, b.y - 5)));
    }

    /** The Scale box sets Units.mm2point of the zoom factor: 50% gives half the natural 72/25.4 pixels per mm. */
    @Test
    public void setScaleIsPixelsPerMm() {
        PlanningCanvas canvas = new PlanningCanvas(null);
        canvas.setScale(Units.mm2point(0.5));
        assertEquals(0.5 * 72 / 25.4, canvas.getScale(), 1e-9);
    }
}
