package com.evtator.client.javaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.evtator.client.javaclient.articleeditor.ArticleEditorComponent;
import com.evtator.client.javaclient.articleeditor.ArticleEditorDebugUIAction;
import com.evtator.client.javaclient.articleeditor.ArticleEditorWindow;
import com.evtator.client.javaclient.contenteditor.uiactions.CreateAlternativeContentUIAction;
import com.evtator.client.javaclient.contenteditor.uiactions.EditAlternativeContentUIAction;
import com.evtator.client.javaclient.contenteditor.uiactions.RemoveAlternativeContentUIAction;
import com.evtator.client.javaclient.incopyeditor.IncopyEditorWindow;
import com.evtator.client.javaclient.incopyeditor.uiactions.CreatePDFUIAction;
import com.evtator.client.javaclient.incopyeditor.uiactions.CreatePreviewUIAction;
import com.evtator.client.javaclient.incopyeditor.uiactions.FindUIAction;
import com.evtator.client.javaclient.incopyeditor.uiactions.IncopyEditorPreviewRefreshUIAction;
import com.evtator.client.javaclient.incopyeditor.uiactions.ListCompletionsUIAction;
import com.evtator.client.javaclient.incopyeditor.uiactions.PasteUnformattedUIAction;
import com.evtator.client.javaclient.uiactions.CheckinUIAction;
import com.evtator.client.javaclient.uiactions.CheckoutAbortUIAction;
import com.evtator.client.javaclient.uiactions.OpenArticleEditorUIAction;
import com.evtator.client.javaclient.xmleditor.AssetRefDetachUIAction;
import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.applet.misc.FindReplacePanel;
import com.evtator.client.support.applet.misc.Localizer;
import com.evtator.client.support.applet.richtexteditor.RichTextEditor;
import com.evtator.client.support.applet.richtexteditor.footnoteeditor.FootnoteEditor;
import com.evtator.client.support.applet.richtexteditor.tableeditor.EditCellDialog;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.StructureEditor;
import com.evtator.client.support.applet.translation2contentpane.TranslationContentView;

import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The fourth round's editor actions stand where their code looks for them: the context menus it
 * finds by key (content-editor-asset-placement, assetref-menu), the story editor's Edit menu and
 * preview toolbar, the article editor's window, and the close actions an edited asset window fires.
 */
public class W4editorsJoinTest {

    private final Document appDef;
    private final XPath xpath = XPathFactory.newInstance().newXPath();

    public W4editorsJoinTest() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/javaclient-app-def.xml")) {
            appDef = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
    }

    private String eval(String expr) throws Exception {
        return xpath.evaluate(expr, appDef);
    }

    /** The class of the action the n-th menu item under path names. */
    private String itemClass(String path, int n) throws Exception {
        return eval("/app-def/actions/action[@key=" + path + "/menuitem[" + n + "]/@action]/@class");
    }

    private String actionClass(String key) throws Exception {
        return eval("/app-def/actions/action[@key='" + key + "']/@class");
    }

    @Test
    public void editorActionsStandInTheMenusTheirCodeReads() throws Exception {
        String placement = "/app-def/context-menu[@key='content-editor-asset-placement']";
        assertEquals(CreateAlternativeContentUIAction.class.getName(), itemClass(placement, 1));
        assertEquals(EditAlternativeContentUIAction.class.getName(), itemClass(placement, 2));
        assertEquals(RemoveAlternativeContentUIAction.class.getName(), itemClass(placement, 3));
        assertEquals(AssetRefDetachUIAction.class.getName(), itemClass("/app-def/context-menu[@key='assetref-menu']", 1));

        String story = "/app-def/window[@key='" + IncopyEditorWindow.KEY + "']";
        String edit = story + "/menus/menu[@title='Edit']";
        assertEquals(FindUIAction.class.getName(), itemClass(edit, 1));
        assertEquals(StructureEditPane.ACTION_KEY_FIND, eval("/app-def/actions/action[@key=" + edit + "/menuitem[1]/@action]/@action-key"));
        assertEquals(ListCompletionsUIAction.class.getName(), itemClass(edit, 2));
        assertEquals(PasteUnformattedUIAction.class.getName(), itemClass(edit, 3));
        String toolbar = story + "/dcomponents/dcomponent[@key='incopy-editor-preview']/toolbar";
        assertEquals(CreatePreviewUIAction.class.getName(), itemClass(toolbar, 1));
        assertEquals(CreatePDFUIAction.class.getName(), itemClass(toolbar, 2));
        assertEquals(IncopyEditorPreviewRefreshUIAction.class.getName(), itemClass(toolbar, 3));

        String article = "/app-def/window[@key='" + ArticleEditorWindow.WINDOW_KEY + "']";
        assertEquals(ArticleEditorComponent.class.getName(),
                eval("/app-def/dcomponent-defs/dcomponent-def[@key=" + article + "/dcomponents/dcomponent/@key]/@class"));
        String debug = article + "/menus/menu[@title='Debug']";
        assertEquals(ArticleEditorDebugUIAction.class.getName(), itemClass(debug, 1));
        assertEquals("show-contents-formatted", eval("/app-def/actions/action[@key=" + debug + "/menuitem[1]/@action]/@command"));
        assertEquals(OpenArticleEditorUIAction.class.getName(),
                eval("/app-def/actions/action[@key=/app-def/dcomponent-defs/dcomponent-def[@key='asset-query']"
                        + "/context-menu/menuitem/@action][@application-id='articleeditor']/@class"));
    }

    @Test
    public void theCloseDialogOfAnEditedAssetHasItsLabelsAndActions() throws Exception {
        // AssetEditWindowUtil.canCloseWindow labels its options with these keys (a null label
        // throws) and fires the chosen one as a window action of these keys
        Properties strings = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/client.properties")) {
            strings.load(in);
        }
        for (String option : new String[] { "cancel", "close", "checkin", "checkoutabort" }) {
            assertNotNull(option, strings.getProperty("assetwindow-close-option-" + option));
        }
        assertEquals(CheckinUIAction.class.getName(), actionClass("asset-checkin"));
        assertEquals(CheckoutAbortUIAction.class.getName(), actionClass("asset-checkoutabort"));
        assertEquals("com.evtator.client.javaclient.uiactions.CheckinNewUIAction", actionClass("asset-checkinnew"));
    }

    @Test
    public void theEditorsTextsResolveInTheBundlesTheirCodeNames() throws Exception {
        // a key no properties file beside the class holds comes back as "!key[en]!"
        String[] texts = {
            Resources.getLocalizedString("ok"),
            StructureEditor.localizer.getLocalizedString("statistics-text", 2, 10),
            StructureEditor.localizer.getLocalizedString("unexpected-token", "a", "b", "c", "d"),
            RichTextEditor.getLocalizedString("hard-return-label"),
            FindReplacePanel.localizer.getLocalizedString("label-find"),
            TranslationContentView.localizer.getLocalizedString("error-loadtm"),
            new Localizer(EditCellDialog.class).getLocalizedString("title"),
            new Localizer(FootnoteEditor.class).getLocalizedString("edit-footnote", 1),
        };
        for (String text : texts) {
            assertFalse(text, text.startsWith("!"));
        }
        assertEquals("2 words, 10 characters", texts[1]);
        // the layout editor's box renderers label a placement with these client strings
        Properties strings = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/client.properties")) {
            strings.load(in);
        }
        assertNotNull(strings.getProperty("layout-editor-placement-label-id"));
        assertNotNull(strings.getProperty("layout-editor-placement-label-index"));
    }
}
