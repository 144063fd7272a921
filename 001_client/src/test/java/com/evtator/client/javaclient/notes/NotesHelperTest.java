package com.evtator.client.javaclient.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.evtator.client.javaclient.notes.model.Item;
import com.evtator.client.javaclient.notes.model.Note;
import com.evtator.client.javaclient.notes.util.NotesHelper;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.action.ActiveActionsRegistry;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.misc.IconSet;
import com.evtator.client.support.util.FileCache2;
import com.evtator.client.support.util.ImageCache;
import com.evtator.support.xml.AXml;

import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

/**
 * Saving an edited note: the note edit dialog's buttons are labelled from the client strings (a
 * missing string gives a button with no text, squashed to nothing), and a stored item with no
 * version is written back through Item.getVersionText, which reads a client string too.
 */
public class NotesHelperTest {

    private static final class TestApplication extends AbstractApplication {
        ApplicationSession session;

        @Override public ApplicationSession getSession() { return session; }
        @Override public ActiveActionsRegistry getActionsRegistry() { return null; }
        @Override public String getDialogsCommand() { return null; }
        @Override public String getDialogsResource() { return null; }
        @Override public String getTablesCommand() { return null; }
        @Override public String getClientPreferencesCommand() { return null; }
        @Override public String getAppDefCommand() { return null; }
        @Override public String getAppDefResource() { return null; }
        @Override public String getListServerActionsCommand() { return null; }
        @Override public Map<String, IconSet> getIconMap() { return null; }
        @Override public Map<String, IconSet> getBrightIconMap() { return null; }
        @Override public String getUserResourceName(String resourceName) { return null; }
        @Override public void setupServerLogging(ApplicationSession appSession, String logLevelStr) { }
        @Override public String getServerLogginLevelStr() { return null; }
        @Override public FileCache2 getFileCache2() { return null; }
        @Override public ImageCache getImageCache() { return null; }
    }

    @Test
    public void editedNoteWithAStoredItemIsWrittenBack() throws Exception {
        TestApplication app = new TestApplication();
        app.registerApplication(app);
        app.session = new ApplicationSession();
        Properties strings = new Properties();
        try (InputStream in = NotesHelperTest.class.getResourceAsStream("/client.properties")) {
            strings.load(in);
        }
        app.session.setLocalizedStrings(strings);
        for (String key : new String[] { "quick-view-ok", "quick-view-cancel", "quick-view-add" }) {
            assertNotNull("no label for the note dialog's button " + key, app.session.getLocalizedString(key));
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
        added.setVersionText(2);
        note.getItemList().add(added);

        AXml xml = NotesHelper.noteModelToXml(Collections.singletonList(note));
        AXml last = xml.find("note").findAll("item").get(1);
        assertEquals("Headline fixed", last.getAttr("content"));
        assertEquals("2", last.getAttr("version"));
    }
}
