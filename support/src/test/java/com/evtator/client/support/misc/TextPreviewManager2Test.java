package com.evtator.client.support.misc;

import static org.junit.Assert.assertTrue;

import com.evtator.client.support.application.StandInApplication;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.xml.CXmlUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Quick View and Show Difference of the sample drafts (230, 231): the text previews of the
 * asset's pages, each html that the preview manager cuts before its closing body tag.
 */
public class TextPreviewManager2Test {

    @Test
    public void draftsPagesHaveHtmlPreviews() throws Exception {
        // The application is registered before the assets are made.
        StandInApplication.register();
        Path store = Path.of("../stubs/server/store");
        for (String id : new String[] { "230", "231" }) {
            // A mutable deep copy, since the preview is set on the asset below.
            Asset draft = AssetFactory.createAsset("standin", CXmlUtil.parse(Files.newInputStream(store.resolve("assets/" + id + ".xml"))).cloneMutableDeep());
            // the pages Quick View shows (TextViewComponent), each with its text preview
            AssetElement page = draft.struct().getActualChildSequenceIter().first();
            StorageItem preview = draft.struct().getStorageItem("text-preview", page.getIdx());
            // as the file cache hands over the loaded file
            preview.setTextPreview(Files.readString(store.resolve("files/store/" + preview.getRelpath())).trim());
            // An array, so the lambda can hand the text back.
            String[] shown = new String[1];
            TextPreviewManager2.getInstance().getTextPreview(draft, page.getIdx(), text -> shown[0] = text);
            // An empty task on the event thread returns only once the tasks queued before it have
            // run.
            SwingUtilities.invokeAndWait(() -> { });
            assertTrue(shown[0], shown[0].startsWith("<html><body>") && shown[0].endsWith("</p>...</body></html>"));
        }
    }
}
