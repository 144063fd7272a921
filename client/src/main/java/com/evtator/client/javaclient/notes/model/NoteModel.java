/*
 * Keeps the notes of one asset grouped by page and tells registered listeners after each change so
 * views can redraw. Each note first gets its page and paging by matching its element index against
 * NotesHelper's list for the asset, then it is stored in a NotePageMap keyed by page. Adding,
 * removing, moving and appending items go through this class and end in modelChanged. Saving,
 * checkout and abort are passed on to the NotesCore given at construction. A volatile lock flag is
 * exposed for callers to set and read.
 */
package com.evtator.client.javaclient.notes.model;

import com.evtator.client.javaclient.notes.NoteContext;
import com.evtator.client.javaclient.notes.core.ActionCallback;
import com.evtator.client.javaclient.notes.core.NotesCore;
import com.evtator.client.javaclient.notes.util.NotesHelper;
import com.evtator.client.javaclient.notes.view.NoteModelListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

public class NoteModel {

    private NotesCore parent;

    private Logger logger = Logger.getLogger(this.getClass().getName());

    private List<NoteModelListener> theListeners;

    private NotePageMap notePageMap;

    private NoteContext context;
    
    /**
     * Only set and read through lock, unlock and isLocked; because it is volatile, a change is
     * visible to reads on other threads.
     */
    private volatile boolean isLocked = false;

    /**
     * Constructor for notemodel
     * @param listOfAllNotes list of all notes in the asset
     */
    public NoteModel(NoteContext context, List<Note> listOfAllNotes, NotesCore notesCore) {
        this.context = context;
        this.parent = notesCore;
        this.theListeners = new ArrayList<NoteModelListener>();
        initializePageIndecies(listOfAllNotes);
    }

    /**
     * Pages must be set before the map is built, because NotePageMap files each note under its
     * current page. A note whose element index matches no entry keeps whatever page and paging it
     * had. Example: a note with elementIdx 7 and an entry with idx 7 and pos 2 ends up on page 2.
     */
    private void initializePageIndecies(List<Note> listOfAllNotes) {
        List<NotesHelper.IdxPaging> idxList = NotesHelper.pageIndexPageIdxList(this.context.getAssetRef());
        for (Note note : listOfAllNotes) {
            int idx = note.getElementIdx();
            for (NotesHelper.IdxPaging idxPaging : idxList) {
                if (idx == idxPaging.idx) {
                    note.setPage(idxPaging.pos);
                    note.setPageing(idxPaging.paging);
                    break;
                }
            }

        }
        notePageMap = new NotePageMap(listOfAllNotes);
    }

    public void addNote(Note nd) {
        this.notePageMap.addNote(nd);
        modelChanged();

    }

    /**
     * Listeners are notified only when the note was found and removed under the page it currently
     * reports.
     */
    public boolean removeNote(Note nd) {
        boolean isRemoved = this.notePageMap.removeNote(nd);
        if (isRemoved) {
            modelChanged();
        }
        return isRemoved;
    }

    /**
     * A null list is treated as empty. The map built here is replaced by the one
     * initializePageIndecies builds after it has set the pages.
     */
    public void setNoteData(List<Note> noteContentDtos) {
        this.logger.info("setting model with new data");
        if (noteContentDtos == null) {
            noteContentDtos = new ArrayList<Note>();
        }
        notePageMap = new NotePageMap(noteContentDtos);
        initializePageIndecies(noteContentDtos);
        modelChanged();
    }

    public List<Note> getNoteList() {
        return this.notePageMap.getNoteList();
    }

    public List<Note> getNoteListSorted() {
        return this.notePageMap.getNoteListSorted();
    }

    public void addListener(NoteModelListener nml) {
        this.theListeners.add(nml);
    }

    public void removeListener(NoteModelListener nml) {
        this.theListeners.remove(nml);
    }

    /**
     * Listeners are called synchronously, in the order they were added.
     */
    private void modelChanged() {
        this.logger.info("modelChanged");
        for (NoteModelListener nml : this.theListeners) {
            nml.noteModelChanged();
        }
    }

    /**
     * Appends a blank item to the given note's own list. The version text is the asset's version
     * plus one, so version 3 gives "4". Listeners are notified even if the note is not held in
     * this model.
     */
    public void addNewItemToNote(Note note, AssetRef assetRef) {
        List<Item> items = note.getItemList();
        Item it = new Item();
        items.add(it);
        it.setContent(null);
        it.setCreationDate(new Date());
        it.setPartyId(ApplicationSession.getSession().getParty().getId());
        it.setVersion(new ItemId());
        it.setVersionText(assetRef.getVersion() + 1);
        modelChanged();
    }

    public void persist() {
        parent.updateAssetIncreaseVersion();
    }
    
    public void persistRetainVersion(){
        parent.updateAssetRetainVersion();
    }    

    /**
     * If the asset is already checked out, the callback fails at once and NotesCore is not asked.
     */
    public void checkOutAsset(ActionCallback actionCallback) {
        if (this.context.getAssetRef().getAsset().isCheckedout()) {
            actionCallback.failed();
        } else {
            parent.checkoutAsset(actionCallback);
        }
    }

    public void abortCheckoutAsset() {
        parent.abortCheckoutAsset();
    }

    /**
     * Finds the note in the model whose first item has the same ItemId as the given note's first
     * item. Returns null if the given note has no items or nothing matches.
     */
    public Note getUptodateNoteReference(Note wantedNote) {
        if (wantedNote.getItemList() != null && (wantedNote.getItemList().size() > 0)) {
            List<Note> noteList = this.notePageMap.getNoteList();
            for (Note n : noteList) {
                if (!n.getItemList().isEmpty()
                        && (n.getItemList().get(0).getVersion().equals(wantedNote.getItemList().get(0).getVersion()))) {
                    // this is the note we want to change
                    return n;
                }
            }
        }
        return null;
    }
    
    public void lock(){
        this.isLocked = true;
    }
    
    public void unlock(){
        this.isLocked = false;
    }
    
    
    public boolean isLocked(){
        return this.isLocked;
    }

    /**
     * Builds a note but does not store it; the caller adds it with addNote. Paging comes from the
     * first helper entry whose pos equals the page index. The index is one above the highest index
     * in the model, so existing indices 2 and 5 give 6 and an empty model gives 1.
     */
    public Note createNewNote(int pageIndex, int elementIdx, double x, double y) {
        Note note = new Note();
        note.setxOffset(x);
        note.setyOffset(y);
        note.setElementIdx(elementIdx);
        note.setPage(pageIndex);

        List<NotesHelper.IdxPaging> idxList = NotesHelper.pageIndexPageIdxList(this.context.getAssetRef());
        for (NotesHelper.IdxPaging idxPaging : idxList) {
            if (pageIndex == idxPaging.pos) {
                note.setPageing(idxPaging.paging);
                break;
            }

        }
        int hIdx = 0;
        for (Note n : this.notePageMap.getNoteList()) {
            int nIdx = n.getIndex();
            hIdx = Math.max(hIdx, nIdx);
        }
        note.setIndex(hIdx + 1);

        return note;
    }

    public List<Note> getNotesForPage(Integer integer) {
        return this.notePageMap.getNotesForPage(integer);
    }

    /**
     * Concatenates notes in the order of shownPages; pages without notes add nothing, and a page
     * listed twice adds its notes twice.
     */
    public List<Note> getNotesOnPages(List<Integer> shownPages) {
        List<Note> collectedNotes = new ArrayList<>();
        for( Integer pageIdx : shownPages ) {
            List<Note> liOfP = this.notePageMap.getNotesForPage( pageIdx );
            collectedNotes.addAll( liOfP );
        }
       
        return collectedNotes;
    }

    /**
     * moveNote compares and removes by the note's stored page, so it has to run while that still
     * holds the old value; it then refiles the note under pageIndex.
     */
    public void updateNote(Note selectedNote, int pageIndex, Double x, Double y) {
        selectedNote.setElementIdx(NotesHelper.getPageElementIdx(pageIndex, this.context.getAssetRef()));
        selectedNote.setxOffset(x);
        selectedNote.setyOffset(y);
        if( selectedNote.getPage() != pageIndex ) {
            this.notePageMap.moveNote( selectedNote, pageIndex );
        }
        modelChanged();
    }

    public NotesCore getNotesCore() {
        return this.parent;
    }
}
