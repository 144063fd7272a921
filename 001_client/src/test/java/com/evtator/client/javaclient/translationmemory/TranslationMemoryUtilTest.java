package com.evtator.client.javaclient.translationmemory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.javaclient.translationmemory.TranslationMemoryComponentModel.TableEntry;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Translation > Translation Memory as its component's controller runs the search (each hit in
 * the chosen language with its other languages below it) and the deletion of a row.
 */
public class TranslationMemoryUtilTest {

    @Test
    public void searchListsHitsWithTheirLanguagesAndDeleteRemovesARow() throws Exception {
        StandInClient client = StandInClient.login();
        try {
            List<TableEntry> rows = TranslationMemoryUtil.query("harbor", "en-US", TranslationMemoryUtil.Target.TRANSLATION, 0.0f);
            String shown = "";
            for (TableEntry row : rows) {
                shown += row.get("@id") + " " + row.get("@locale") + ": " + row.get("@text") + "\n";
            }
            assertEquals("500 en: The harbor at dawn.\n500 de: Der Hafen im Morgengrauen.\n"
                    + "501 en: The boats leave the harbor in the morning.\n501 de: Die Boote verlassen den Hafen am Morgen.\n", shown);

            TableEntry german = rows.get(1);
            TranslationMemoryUtil.deleteEntries(Collections.singletonList(new TMEntryWithTextContents(
                    (String) german.get("@id"), (String) german.get("@locale"), (String) german.get("@text"))),
                    TranslationMemoryUtil.Target.TRANSLATION);
            String stored = Files.readString(client.store.resolve("translation-memory.xml"));
            assertFalse(stored, stored.contains("Morgengrauen"));
        } finally {
            client.stop();
        }
    }
}
