package com.evtator.client.javaclient.incopyeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evtator.client.javaclient.incopyeditor.uiactions.IncopyEditorCheckinUIAction;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The story editor's window (IncopyEditorWindow.KEY) holds the components the window looks up by
 * class, its File menu the editor's check in, and the preferences the model reads
 * (content-editor, IncopyEditorModel.createRichTextEditorModel) are there.
 */
public class W2editorsIncopyWindowTest {

    private static Document parse(String resource) throws Exception {
        try (InputStream in = W2editorsIncopyWindowTest.class.getResourceAsStream(resource)) {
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

    /** R5: the preview's Create PDF takes its PDF style from content-editor@pdf-profile-name (LayoutPreviewComponentController.createPDF). */
    @Test
    public void r5CreatePdfHasItsProfileName() throws Exception {
        Element contentEditor = (Element) parse("/javaclient-preferences.xml").getElementsByTagName("content-editor").item(0);
        assertTrue(contentEditor.getAttribute("pdf-profile-name").length() > 0);
    }
}
