package com.evtator.client.javaclient.translation3.tmpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.TableDef;
import com.evtator.support.xml.CXmlUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The memory panel of the translation window reads its table from the dialogs under the key
 * TMPanel names; without it the table has no columns, no row can be selected and Apply stays
 * disabled.
 */
public class TMPanelTest {

    @Test
    public void memoryTableHasTheColumnsThePanelFills() throws Exception {
        TableDef def;
        try (InputStream in = TMPanelTest.class.getResourceAsStream("/javaclient-dialogs.xml")) {
            def = new TableDef(CXmlUtil.parse(in), "table-translation-memory", (message, info) -> fail(message));
        }
        List<String> sources = new ArrayList<String>();
        List<String> keys = new ArrayList<String>();
        for (ColumnDef column : def.columns) {
            sources.add((String) column.source.getValue());
            keys.add(column.key.getValue());
        }
        assertEquals(List.of("@source-text", "@target-text", "@relevance"), sources);
        // the panel sorts by this column key
        assertEquals(2, keys.indexOf("relevance"));
    }
}
