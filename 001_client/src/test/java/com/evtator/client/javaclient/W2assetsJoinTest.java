package com.evtator.client.javaclient;

import static org.junit.Assert.assertTrue;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.InputStream;

import org.junit.Test;

/**
 * Renaming a stored filter or search: the list dialog sends only the rows the edit dialog marked
 * modified, and the XML editor tracks changes only when the dialog part is transactional (it
 * resets the content's transactional state to the part's); a non-transactional part sends nothing.
 */
public class W2assetsJoinTest {

    @Test
    public void filterAndSearchEditPartsTrackTheirChanges() throws Exception {
        AXml dialogs;
        try (InputStream in = W2assetsJoinTest.class.getResourceAsStream("/javaclient-dialogs.xml")) {
            dialogs = CXmlUtil.parse(in);
        }
        for (String part : new String[] { "dialog-edit-filter", "dialog-edit-search" }) {
            assertTrue(part + " is not transactional", dialogs.find("xe:part@id", part).getBoolean("@transactional", false));
        }
    }

    /** Show Elements builds its table from this definition; without columns the window stays empty. */
    @Test
    public void assetElementsTableHasColumns() throws Exception {
        AXml dialogs;
        try (InputStream in = W2assetsJoinTest.class.getResourceAsStream("/javaclient-dialogs.xml")) {
            dialogs = CXmlUtil.parse(in);
        }
        assertTrue(dialogs.find("tbl:table@key", "table-asset-elements").find("tbl:column") != null);
    }
}
