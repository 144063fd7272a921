package com.evtator.client.javaclient.articleeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.javaclient.uiactions.OpenArticleEditorUIAction;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Open in Article Editor: the asset table's context menu opens the article editor's window with
 * its component and Debug menu; the editor reads its search (transformation of the asset by key)
 * and its dialog (the master of the resource asset of a key) through evtator:///service/ URLs.
 */
public class ArticleEditorWindowTest {

    private static AXml read(String name) throws Exception {
        try (InputStream in = ArticleEditorWindowTest.class.getResourceAsStream("/" + name)) {
            return CXmlUtil.parse(in);
        }
    }

    @Test
    public void articleEditorWindowIsJoined() throws Exception {
        AXml appDef = read("javaclient-app-def.xml");
        AXml window = appDef.find("window@key", ArticleEditorWindow.WINDOW_KEY);
        assertEquals(ArticleEditorComponent.class.getName(),
                appDef.find("dcomponent-defs.dcomponent-def@key", window.find("dcomponents.dcomponent").get("@key")).get("@class"));
        AXml debug = appDef.find("actions.action@key", window.find("menus.menu@title", "Debug").find("menuitem").get("@action"));
        assertEquals(ArticleEditorDebugUIAction.class.getName(), debug.get("@class"));
        assertEquals("show-contents-formatted", debug.get("@command"));
        AXml open = appDef.find("actions.action@class", OpenArticleEditorUIAction.class.getName());
        assertEquals("articleeditor", open.get("@application-id"));
        assertNotNull(appDef.find("dcomponent-defs.dcomponent-def@key", "asset-query").find("context-menu.menuitem@action", open.get("@key")));
    }

    @Test
    public void searchAndDialogAreReadFromTheServer() throws Exception {
        StandInClient client = StandInClient.login();
        try {
            String prefix = "evtator:///service/assets/asset/";
            AXml search;
            try (InputStream in = new URL(prefix + "id/425/transform;key=article-editor-search").openStream()) {
                search = CXmlUtil.parse(in);
            }
            assertEquals("425", search.get("contents.content.storage_item@asset_id"));
            try (InputStream in = new URL(prefix + "key/article-editor-search").openStream()) {
                assertEquals("426", CXmlUtil.parse(in).get("@id"));
            }
            try (InputStream in = new URL(prefix + "key/article-editor-dialog/storage/master/file").openStream()) {
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("xe:part"));
            }
        } finally {
            client.stop();
        }
    }
}
