package com.evtator.client.javaclient.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.javaclient.notes.model.Item;
import com.evtator.client.javaclient.notes.model.Note;
import com.evtator.client.javaclient.notes.util.NotesHelper;
import com.evtator.support.xml.AXml;

import java.util.Collections;
import java.util.Date;

import org.junit.Test;

/**
 * Saving an edited note: the note edit dialog's buttons are labelled from the client strings (a
 * missing string gives a button with no text, squashed to nothing), and a stored item with no
 * version is written back through Item.getVersionText, which reads a client string too.
 */
public class NotesHelperTest {

    @Test
    public void editedNoteWithAStoredItemIsWrittenBack() throws Exception {
        StandInClient client = StandInClient.login();
        try {
            for (String key : new String[] { "quick-view-ok", "quick-view-cancel", "quick-view-add" }) {
                // The assertion names the missing key, since a missing string only shows as a
                // button with no text.
                assertNotNull("no label for the note dialog's button " + key, client.session().getLocalizedString(key));
            }

            Note note = new Note();
            Item stored = new Item();
            stored.setPartyId(1);
            stored.setCreationDate(new Date());
            stored.setContent("Check the headline");
            stored.setVersionText("-1"); // as NotesHelper reads an item without a version attribute
            note.getItemList().add(stored);
            Item added = new Item();
            added.setPartyId(1);
            added.setCreationDate(new Date());
            added.setContent("Headline fixed");
            // An int version is written as the attribute value "2".
            added.setVersionText(2);
            note.getItemList().add(added);

            AXml xml = NotesHelper.noteModelToXml(Collections.singletonList(note));
            // Index 1 is the added item; items keep the order of the note's item list.
            AXml last = xml.find("note").findAll("item").get(1);
            assertEquals("Headline fixed", last.getAttr("content"));
            // The stored item without a version must not stop the added one from being written.
            assertEquals("2", last.getAttr("version"));
        } finally {
            client.stop();
        }
    }
}
