/*
 * Builds the notes window's page pane for a two-page asset from a model of that asset's notes, a
 * selection model and a painter, and then checks two paths. Selecting a note and scrolling to it
 * must log no array index failure from the preview panel's logger. A mouse press placed from the
 * note's page offsets, through the painter's scale, page origin and page DPI, must resolve to that
 * same note.
 */
package com.evtator.client.javaclient.notes.view.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.javaclient.notes.NoteContext;
import com.evtator.client.javaclient.notes.model.DragModel;
import com.evtator.client.javaclient.notes.model.Note;
import com.evtator.client.javaclient.notes.model.NoteModel;
import com.evtator.client.javaclient.notes.model.NoteSelectionModel;
import com.evtator.client.javaclient.notes.util.NotesHelper;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.util.AssetPreviewPanel;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.xml.AXml;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

/**
 * The notes window's page pane (Windows > Notes of Spring Flyer, 250): it shows the asset's pages
 * and places each note on its page, where a selection scrolls to it and a click finds it.
 */
public class NotePainterTest {

    @Test
    public void notesAreShownOnTheirPages() throws Exception {
        StandInClient client = StandInClient.login();
        try {
            // Loads asset 250 through the action, run to completion, and takes the first reference
            // in its result.
            LoadAssetsAction load = new LoadAssetsAction(client.session(), new AssetCacheKey(250));
            load.startExecution();
            AssetRef flyer = load.getResultAssetRefs()[0];
            // the note icons, which a headless start leaves out
            AbstractApplication.loadIconMaps(client.app.getAppDefXml(), client.app.getIconMap(), client.app.getBrightIconMap(), Logger.getGlobal(), true);
            // as NotesCore and NotesViewMainWindow build the pane
            NoteContext context = new NoteContext();
            context.setAsset(flyer);
            context.setAppSession(client.session());
            // The notes are read from the loaded asset, which is the same reference the painter
            // receives, so the notes and the pages come from one source.
            NoteModel notes = new NoteModel(context, NotesHelper.assetToNoteList(flyer), null);
            NoteSelectionModel selection = new NoteSelectionModel(new NoteSelectionFrame());
            NotePainter painter = new NotePainter(new EScrollPane(), flyer, AXml.createElement("prefs"), notes, selection, new DragModel(), new NoteToolTipFormatter(NotesHelper.getDateFormatter()));
            assertEquals(2, painter.getPageModel().getPageCount());

            // Collects only records whose message contains the ArrayIndexOutOfBounds text; an
            // empty list prints as [], which the check after the scroll compares against.
            List<String> logged = new ArrayList<>();
            // toLocalNotes logs a note it finds no page for
            Logger.getLogger(AssetPreviewPanel.class.getName()).addHandler(new Handler() {
                @Override public void publish(LogRecord record) {
                    if (record.getMessage().contains("ArrayIndexOutOfBounds")) {
                        logged.add(record.getMessage());
                    }
                }
                @Override public void flush() { }
                @Override public void close() { }
            });
            // a note selected in the table is scrolled to on the pane
            Note second = notes.getNotesForPage(1).get(0);
            // The note goes into the selection before scrollToShowNote, which takes no argument
            // and so can only work from shared state such as this selection.
            selection.addNote(second);
            painter.scrollToShowNote();
            assertEquals("[]", logged.toString());

            // Converts the note's stored offsets to pane pixels using the page's bounds origin,
            // the painter's current scale and the page's DPI. The press then lands 8 pixels right
            // of and 8 pixels above that point, and isOnNote must return this exact note object.
            Rectangle page = painter.getPageBounds(1);
            Point at = ViewHelper.transformToRelativeCoordinates(second.getxOffset(), second.getyOffset(),
                    painter.getActualScaleFactor(), page.x, page.y, painter.getDpiOfPage(1));
            assertSame(second, painter.isOnNote(new MouseEvent(painter, MouseEvent.MOUSE_PRESSED, 0, 0, at.x + 8, at.y - 8, 1, false)));
        } finally {
            client.stop();
        }
    }
}
