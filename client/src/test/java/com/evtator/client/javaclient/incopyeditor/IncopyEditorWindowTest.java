package com.evtator.client.javaclient.incopyeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.incopyeditor.IncopyEditorAssetAction;
import com.evtator.client.support.incopyeditor.TextAssetPreviewUtil;
import com.evtator.client.support.layouteditor.LayoutPreviewUtil;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.xml.AXml;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The InCopy story editor: a story is converted for the editor and its edit checked in split back
 * into the story's file; its preview's Create Preview and Create PDF render the story in its
 * layout.
 */
public class IncopyEditorWindowTest {

    /**
     * One client serves both tests. Asset 410 is checked out and in by the first, and the second
     * loads 410 too, so the story it renders depends on which test ran first.
     */
    private static StandInClient client;

    @BeforeClass
    public static void login() throws Exception {
        client = StandInClient.login();
    }

    @AfterClass
    public static void stop() throws Exception {
        client.stop();
    }

    /** As the editor loads the story (content-convert-client) and its File > Check In stores it (content-update-client). */
    @Test
    public void storyEditedAndCheckedIn() throws Exception {
        Logger logger = Logger.getLogger(getClass().getName());
        client.run(action -> {
            // Checks out a first copy, then edits a second copy loaded after that commit, so the
            // edit carries the checked-out state.
            StandInClient.commit(StandInClient.copy(action, 410), "checkout");
            AssetRef story = StandInClient.copy(action, 410);
            AXml document = IncopyEditorAssetAction.getRichTextContent(client.session(), story, logger);
            // The converted document holds the story under normstory with index 0.
            assertEquals("0", document.find("normstory").get("@idx"));
            // Only the first content run is replaced; the file check below relies on this text.
            document.find("normstory.Document.Story.ParagraphStyleRange.CharacterStyleRange.Content").setTextValue("Edited story");
            IncopyEditorAssetAction.storeRichTextContent(document, client.session(), story, null, logger);
            // The function is set before the commit so that the commit is a check-in, not a second
            // check-out.
            story.getAsset().setFunction(Asset.HistoryFunction.CHECKIN);
            StandInClient.commit(story, "checkin");
        });
        AXml master = client.storedAsset(410).find("storage_item");
        // The file is read from disk under files/<filesys_name>/<relpath> of the first storage
        // item, not through the client.
        String text = Files.readString(client.store.resolve("files/" + master.get("@filesys_name") + "/" + master.get("@relpath")));
        // The text is the failure message. The file must hold the edit and still be a whole
        // Document, not the bare story.
        assertTrue(text, text.contains("<Content>Edited story</Content>") && text.contains("<Document"));
    }

    /**
     * As the preview's Create Preview (GeneratePreviewAction) and Create PDF (GeneratePDFAction,
     * with the PDF style of the content-editor preferences) render the story in its layout (428).
     */
    @Test
    public void previewAndPdfOfTheStoryInItsLayout() throws Exception {
        client.run(action -> {
            AssetRef layout = LoadAssetsAction.loadAsset(action, new AssetCacheKey(428));
            AssetRef story = LoadAssetsAction.loadAsset(action, new AssetCacheKey(410));
            // Renders page 1 of the story in layout 428; the first preview must carry an image.
            assertNotNull(TextAssetPreviewUtil.generateTextPreviews(client.session(), layout, story, 1).get(0).image);
            String style = client.session().getUserPreferences().getXml().get("content-editor@pdf-profile-name");
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            LayoutPreviewUtil.createLayoutPreview(client.session(), layout, new AssetRef[] { story },
                    new LayoutPreviewUtil.PDFPreferences(style, true), pdf);
            // ISO-8859-1 maps each byte to one char, so binary PDF bytes can be checked for the
            // %PDF header.
            assertTrue(pdf.toString(StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        });
    }
}
