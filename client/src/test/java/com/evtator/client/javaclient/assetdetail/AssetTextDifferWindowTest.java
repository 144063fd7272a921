package com.evtator.client.javaclient.assetdetail;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

/**
 * Show Difference opens AssetTextDifferWindow, whose editor is built from the dialog part
 * "asset-text-differ-window" over the content AssetTextDifferWindow.createContentXmls makes: a
 * missing part ends in "xmleditor-dialog-part-not-found", a source the content lacks in an empty view.
 */
public class AssetTextDifferWindowTest {

    @Test
    public void showDifferenceHasItsDialogOverTheWindowsContent() throws Exception {
        AXml dialogs;
        try (InputStream in = AssetTextDifferWindowTest.class.getResourceAsStream("/javaclient-dialogs.xml")) {
            dialogs = CXmlUtil.parse(in);
        }
        // The dialog is found by type; its @key names the part's id.
        AXml dialog = dialogs.find("dialogs.dialog@type", "asset-text-differ-window");
        assertNotNull(dialog);
        AXml part = dialogs.find("xe:part@id", dialog.get("@key"));
        assertNotNull(part);
        // One pair of inputs, so element 0 is the only content made.
        AXml content = AssetTextDifferWindow.createContentXmls(Arrays.asList("a"), Arrays.asList("b"), Arrays.asList(7L), Arrays.asList(8L))[0];
        for (AXml options : part.findAll("xe:options")) {
            // Each source must resolve to exactly one node; the source is the failure message.
            assertTrue(options.get("@source"), content.findAll(options.get("@source")).size() == 1);
        }
        String text = part.toString();
        // With the quotes, only the exact attribute values count, so "preview10" would not.
        assertTrue(text.contains("\"preview1\"") && text.contains("\"preview2\""));
        assertNotNull(content.find("preview1"));
    }
}
