package com.evtator.client.javaclient.assetelements;

import static org.junit.Assert.assertTrue;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.InputStream;

import org.junit.Test;

/** Show Elements builds its table from this definition; without columns the window stays empty. */
public class AssetElementsWindowTest {

    @Test
    public void assetElementsTableHasColumns() throws Exception {
        AXml dialogs;
        try (InputStream in = AssetElementsWindowTest.class.getResourceAsStream("/javaclient-dialogs.xml")) {
            dialogs = CXmlUtil.parse(in);
        }
        assertTrue(dialogs.find("tbl:table@key", "table-asset-elements").find("tbl:column") != null);
    }
}
