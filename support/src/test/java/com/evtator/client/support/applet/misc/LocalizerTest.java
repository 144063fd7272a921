/*
 * Looks up one text through each of several localizer entry points: static resources, localizers
 * held by a class, a static helper, and localizers built for a class. The test fails on the first
 * text that comes back marked as missing.
 */
package com.evtator.client.support.applet.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.applet.richtexteditor.RichTextEditor;
import com.evtator.client.support.applet.richtexteditor.footnoteeditor.FootnoteEditor;
import com.evtator.client.support.applet.richtexteditor.tableeditor.EditCellDialog;
import com.evtator.client.support.applet.structureeditor.StructureEditor;
import com.evtator.client.support.applet.translation2contentpane.TranslationContentView;

import org.junit.Test;

/** The editors' texts resolve in the bundles their code names (the properties files beside the classes). */
public class LocalizerTest {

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
            // The text itself serves as the failure message, so a failure shows which key's marker
            // was returned.
            assertFalse(text, text.startsWith("!"));
        }
        // Only the statistics text is compared word for word. It checks that the arguments 2 and
        // 10 land in their placeholders in order.
        assertEquals("2 words, 10 characters", texts[1]);
    }
}
