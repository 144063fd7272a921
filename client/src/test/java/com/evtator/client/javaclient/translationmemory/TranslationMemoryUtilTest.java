package com.evtator.client.javaclient.translationmemory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.javaclient.translationmemory.TranslationMemoryComponentModel.TableEntry;
import com.evtator.support.xml.AXml;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * Translation > Translation Memory as its component's controller runs the search (each hit in
 * the chosen language with its other languages below it), the refusal of an edit whose text was
 * emptied, an edit's time stamp, and the deletion of a row.
 */
public class TranslationMemoryUtilTest {

    @Test
    public void searchListsHitsWithTheirLanguagesAndDeleteRemovesARow() throws Exception {
        StandInClient client = StandInClient.login();
        try {
            // Each row shows the locale as a language id ("en", "de"), not the "en-US" passed
            // here.
            List<TableEntry> rows = TranslationMemoryUtil.query("harbor", "en-US", TranslationMemoryUtil.Target.TRANSLATION, 0.0f);
            String shown = "";
            for (TableEntry row : rows) {
                shown += row.get("@id") + " " + row.get("@locale") + ": " + row.get("@text") + "\n";
            }
            // The order matters: each en hit comes first, followed by its de entry, and the hits
            // appear in id order.
            assertEquals("500 en: The harbor at dawn.\n500 de: Der Hafen im Morgengrauen.\n"
                    + "501 en: The boats leave the harbor in the morning.\n501 de: Die Boote verlassen den Hafen am Morgen.\n", shown);

            // An edit whose text was emptied sends a segment with an empty root: refused as a new entry without text.
            AXml emptied = rows.get(0).xml.cloneMutableDeep();
            // Rows carry language ids, but the update takes the memory's locale, so the locale is
            // converted back before sending.
            emptied.setAttr("locale", TranslationMemoryUtil.getTmLocaleForLangId(emptied.getAttr("locale")));
            // An empty root is what an emptied edit sends. It counts as an entry without text.
            emptied.setAttr("segment", "<root/>");
            try {
                TranslationMemoryUtil.updateEntries(Collections.singletonList(emptied), TranslationMemoryUtil.Target.TRANSLATION);
                fail("an entry without text was stored");
            } catch (Exception expected) {
                // String.valueOf keeps a null message from throwing inside the assertion itself.
                assertTrue(String.valueOf(expected.getMessage()), String.valueOf(expected.getMessage()).contains("no text"));
            }
            // The refused update left the original English entry in the stored memory.
            assertTrue(Files.readString(client.store.resolve("translation-memory.xml")).contains("The harbor at dawn."));

            // An edit sent as the edit action sends it (modified_date a Date) reads back with the
            // time the server stored it, in the form the Translation List parses.
            AXml edited = rows.get(0).xml.cloneMutableDeep();
            edited.setAttr("locale", TranslationMemoryUtil.getTmLocaleForLangId(edited.getAttr("locale")));
            edited.setAttr("segment", "<seg>The harbor at first light.</seg>");
            // A Date object, not a string, as the edit action sets it. The server writes its own
            // stamp.
            edited.setAttr("modified_date", new Date());
            TranslationMemoryUtil.updateEntries(Collections.singletonList(edited), TranslationMemoryUtil.Target.TRANSLATION);
            TableEntry read = TranslationMemoryUtil.query("harbor", "en-US", TranslationMemoryUtil.Target.TRANSLATION, 0.0f).get(0);
            assertEquals("The harbor at first light.", read.get("@text"));
            // parse throws ParseException, failing the test, when the stored stamp does not fit
            // this pattern.
            new SimpleDateFormat("dd.MM.yyyy-HH:mm:ss Z").parse(read.xml.getAttr("modified_date"));

            // Row 1 is the German entry of hit 500.
            TableEntry german = rows.get(1);
            TranslationMemoryUtil.deleteEntries(Collections.singletonList(new TMEntryWithTextContents(
                    (String) german.get("@id"), (String) german.get("@locale"), (String) german.get("@text"))),
                    TranslationMemoryUtil.Target.TRANSLATION);
            String stored = Files.readString(client.store.resolve("translation-memory.xml"));
            // Only that entry's text is gone. The search hits were read before the deletion.
            assertFalse(stored, stored.contains("Morgengrauen"));
        } finally {
            client.stop();
        }
    }
}
