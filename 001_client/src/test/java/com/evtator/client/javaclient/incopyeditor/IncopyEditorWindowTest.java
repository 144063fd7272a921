package com.evtator.client.javaclient.incopyeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.javaclient.incopyeditor.uiactions.CreatePDFUIAction;
import com.evtator.client.javaclient.incopyeditor.uiactions.CreatePreviewUIAction;
import com.evtator.client.javaclient.incopyeditor.uiactions.FindUIAction;
import com.evtator.client.javaclient.incopyeditor.uiactions.IncopyEditorCheckinUIAction;
import com.evtator.client.javaclient.incopyeditor.uiactions.IncopyEditorPreviewRefreshUIAction;
import com.evtator.client.javaclient.incopyeditor.uiactions.ListCompletionsUIAction;
import com.evtator.client.javaclient.incopyeditor.uiactions.PasteUnformattedUIAction;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.incopyeditor.IncopyEditorAssetAction;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.xml.AXml;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The InCopy story editor: its window (IncopyEditorWindow.KEY) holds the components the window
 * looks up by class, its File menu the editor's check in, its Edit menu and preview toolbar their
 * actions, the preferences the model reads (content-editor) are there; a story is converted for
 * the editor and its edit checked in split back into the story's file.
 */
public class IncopyEditorWindowTest {

    private static Document parse(String resource) throws Exception {
        try (InputStream in = IncopyEditorWindowTest.class.getResourceAsStream(resource)) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
    }

    private static String classOf(Document appDef, String element, String key) {
        NodeList nodes = appDef.getElementsByTagName(element);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            if (key.equals(e.getAttribute("key"))) {
                return e.getAttribute("class");
            }
        }
        return null;
    }

    @Test
    public void storyEditorWindowHasItsComponentsAndCheckin() throws Exception {
        Document appDef = parse("/javaclient-app-def.xml");
        Element window = null;
        NodeList windows = appDef.getElementsByTagName("window");
        for (int i = 0; i < windows.getLength(); i++) {
            if (IncopyEditorWindow.KEY.equals(((Element) windows.item(i)).getAttribute("key"))) {
                window = (Element) windows.item(i);
            }
        }
        Set<String> classes = new HashSet<>();
        NodeList components = window.getElementsByTagName("dcomponent");
        for (int i = 0; i < components.getLength(); i++) {
            classes.add(classOf(appDef, "dcomponent-def", ((Element) components.item(i)).getAttribute("key")));
        }
        assertTrue(classes.contains(IncopyEditorComponent.class.getName()));
        assertTrue(classes.contains(IncopyEditorPreviewComponent.class.getName()));
        String checkin = ((Element) window.getElementsByTagName("menuitem").item(0)).getAttribute("action");
        assertEquals(IncopyEditorCheckinUIAction.class.getName(), classOf(appDef, "action", checkin));
        assertEquals(1, parse("/javaclient-preferences.xml").getElementsByTagName("content-editor").getLength());
    }

    /** The preview's Create PDF takes its PDF style from content-editor@pdf-profile-name (LayoutPreviewComponentController.createPDF). */
    @Test
    public void createPdfHasItsProfileName() throws Exception {
        Element contentEditor = (Element) parse("/javaclient-preferences.xml").getElementsByTagName("content-editor").item(0);
        assertTrue(contentEditor.getAttribute("pdf-profile-name").length() > 0);
    }

    @Test
    public void editMenuAndPreviewToolbarHoldTheirActions() throws Exception {
        Document appDef = parse("/javaclient-app-def.xml");
        XPath xpath = XPathFactory.newInstance().newXPath();
        String story = "/app-def/window[@key='" + IncopyEditorWindow.KEY + "']";
        String[][] items = { { "/menus/menu[@title='Edit']", FindUIAction.class.getName(), ListCompletionsUIAction.class.getName(),
            PasteUnformattedUIAction.class.getName() }, { "/dcomponents/dcomponent[@key='incopy-editor-preview']/toolbar",
            CreatePreviewUIAction.class.getName(), CreatePDFUIAction.class.getName(), IncopyEditorPreviewRefreshUIAction.class.getName() } };
        for (String[] item : items) {
            for (int n = 1; n < item.length; n++) {
                assertEquals(item[n], xpath.evaluate("/app-def/actions/action[@key=" + story + item[0] + "/menuitem[" + n + "]/@action]/@class", appDef));
            }
        }
        assertEquals(StructureEditPane.ACTION_KEY_FIND, xpath.evaluate("/app-def/actions/action[@key=" + story
                + "/menus/menu[@title='Edit']/menuitem[1]/@action]/@action-key", appDef));
    }

    /** As the editor loads the story (content-convert-client) and its File > Check In stores it (content-update-client). */
    @Test
    public void storyEditedAndCheckedIn() throws Exception {
        StandInClient client = StandInClient.login();
        try {
            Logger logger = Logger.getLogger(getClass().getName());
            client.run(action -> {
                StandInClient.commit(StandInClient.copy(action, 410), "checkout");
                AssetRef story = StandInClient.copy(action, 410);
                AXml document = IncopyEditorAssetAction.getRichTextContent(client.session(), story, logger);
                assertEquals("0", document.find("normstory").get("@idx"));
                document.find("normstory.Document.Story.ParagraphStyleRange.CharacterStyleRange.Content").setTextValue("Edited story");
                IncopyEditorAssetAction.storeRichTextContent(document, client.session(), story, null, logger);
                story.getAsset().setFunction(Asset.HistoryFunction.CHECKIN);
                StandInClient.commit(story, "checkin");
            });
            AXml master = client.storedAsset(410).find("storage_item");
            String text = Files.readString(client.store.resolve("files/" + master.get("@filesys_name") + "/" + master.get("@relpath")));
            assertTrue(text, text.contains("<Content>Edited story</Content>") && text.contains("<Document"));
        } finally {
            client.stop();
        }
    }
}
