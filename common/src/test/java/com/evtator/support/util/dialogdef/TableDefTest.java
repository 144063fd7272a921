/*
 * Reads table and gallery definitions from a dialogs XML and checks the parsed values, the
 * defaults and the errors passed to the handler. TableDef and AssetQueryViewDef look their
 * definition up by key in the tbl namespace. Invalid attribute values are reported to the
 * ErrorHandler and replaced by defaults rather than stopping the read, and an unknown key is
 * reported too.
 */
package com.evtator.support.util.dialogdef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TableDefTest {

    /**
     * JUnit creates a new instance for each test, so each test starts with an empty list.
     */
    private final List<String> errors = new ArrayList<String>();
    private final ErrorHandler handler = new ErrorHandler() {
        public void error(String message, Object info) {
            errors.add(message);
        }
    };

    /**
     * The table holds three invalid values (width 'abc', type 'nonsense', align 'middle'), and the
     * error test expects three errors from it.
     */
    private static final String DIALOGS = "<dialogs xmlns:tbl='" + DialogDefConstants.NAMESPACE_URI + "'>"
            + "<tbl:table key='assets' row-height='1.5cm' cell-row-count='2'>"
            + "<tbl:column key='name' source='@name' label='Name' width='120' sortable='false'/>"
            + "<tbl:column key='size' type='number' negative-color='#ff0000' width='abc'/>"
            + "<tbl:column key='dates' type='multiline'><tbl:column key='target' type='date'/><tbl:column key='actual' type='date'/></tbl:column>"
            + "<tbl:column key='bad' type='nonsense' align='middle'/>"
            + "<tbl:sorting><tbl:sort-col key='name'/><tbl:sort-col key='size' ascending='false'/></tbl:sorting>"
            + "</tbl:table>"
            + "<tbl:asset-view key='gallery' type='gallery'><tbl:gallery>"
            + "<tbl:cell-item type='thumbnail' height='100'/><tbl:cell-item key='title' source='@title'/>"
            + "</tbl:gallery></tbl:asset-view>"
            + "</dialogs>";

    @Test
    public void readsColumnsAndSorting() throws Exception {
        TableDef def = new TableDef(CXmlUtil.parse(DIALOGS), "assets", handler);
        // Only top-level columns count; the two date columns inside 'dates' are its cell rows.
        assertEquals(4, def.getColumns().size());
        ColumnDef name = def.getColumns().get(0);
        assertEquals("@name", name.source.getValue());
        assertEquals(120, name.width.getPx(null, 0));
        assertFalse(name.isSortable.getValue());
        // Without a type the column is text and aligns left, while the number column below aligns
        // right.
        assertSame(ColumnType.TEXT, name.type.getValue());
        assertSame(DialogDefConstants.HAlign.LEFT, name.align.getValue());
        ColumnDef size = def.getColumns().get(1);
        assertSame(DialogDefConstants.HAlign.RIGHT, size.align.getValue());
        // '#ff0000' is parsed into the AWT color red.
        assertEquals(Color.RED, size.negativeColor.getValue());
        assertEquals(2, def.getColumns().get(2).getCellRows().size());
        assertTrue(def.getColumns().get(2).getCellRows().get(1).isCellRow.getValue());
        assertEquals(2, def.getSorting().size());
        assertFalse(def.getSorting().get(1).isAscending);
        // cellRowCount and rowHeight come from the table element, and rowHeight keeps its unit in
        // toString.
        assertEquals(2, (int) def.cellRowCount.getValue());
        assertEquals("1.5cm", def.rowHeight.toString());
    }

    @Test
    public void reportsInvalidValuesAndUsesDefaults() throws Exception {
        TableDef def = new TableDef(CXmlUtil.parse(DIALOGS), "assets", handler);
        // Width 'abc' cannot be read, so the column falls back to 20 px; the unknown type falls
        // back to TEXT.
        assertEquals(20, def.getColumns().get(1).width.getPx(null, 0));
        assertSame(ColumnType.TEXT, def.getColumns().get(3).type.getValue());
        assertEquals(3, errors.size());
        // An unknown key adds one more error.
        new TableDef(CXmlUtil.parse(DIALOGS), "unknown", handler);
        assertEquals(4, errors.size());
    }

    @Test
    public void readsGalleryView() throws Exception {
        AXml dialogs = CXmlUtil.parse(DIALOGS);
        AssetQueryViewDef view = new AssetQueryViewDef(dialogs, "gallery", handler);
        assertSame(AssetQueryViewDef.Type.GALLERY, view.type.getValue());
        // A gallery view has no table definition.
        assertNull(view.getTableDef());
        assertEquals(2, view.getGalleryDef().cellItemDefs.size());
        CellItemDef thumb = view.getGalleryDef().cellItemDefs.get(0);
        assertSame(CellItemDef.Type.THUMBNAIL, thumb.type.getValue());
        // The height '100' has no unit, and getPx returns it as 100.
        assertEquals(100, thumb.height.getPx(null, 0));
        assertEquals("@title", view.getGalleryDef().cellItemDefs.get(1).source.getValue());
        assertTrue(errors.isEmpty());
    }
}
