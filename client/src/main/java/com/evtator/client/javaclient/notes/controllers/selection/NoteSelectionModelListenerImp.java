/*
 * Relays selection-model changes to a list of registered views, and registers itself with the
 * model on construction. While locked, the first change still reaches the views and sets a flag
 * that drops later changes. Calling doLock(false) clears that flag and sends the views one
 * catch-up notice.
 */
package com.evtator.client.javaclient.notes.controllers.selection;

import com.evtator.client.javaclient.notes.model.NoteSelectionModel;
import com.evtator.client.javaclient.notes.view.NoteSelectionView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class NoteSelectionModelListenerImp implements NoteSelectionModelListener 
{
    private boolean lock = false;

    /**
     * Set when a change is relayed while locked; it makes noteSelectionModelChanged return early
     * until the next unlock.
     */
    private boolean rejectFeedback = false;

    private NoteSelectionModel noteSelectionModel;

    private List<NoteSelectionView> views;

    
    public NoteSelectionModelListenerImp(NoteSelectionModel noteSelectionModel)
    {
        this.views = new ArrayList<NoteSelectionView>();
        this.noteSelectionModel = noteSelectionModel;
        noteSelectionModel.addListener(this);
    }
    
    public void addView(NoteSelectionView view)
    {
        views.add(view);
    }

    public void removeView(NoteSelectionView view)
    {
        views.remove(view);
    }
    
    public void doLock(boolean lock)
    {
        this.lock = lock;
        
        if (lock == false)
        {
            rejectFeedback = false;
            // Every unlock sends one notice, even if no change was dropped, so views catch up on
            // anything suppressed while locked.
            notifyViews();
        }
    }
    
    public boolean isLocked()
    {
        return lock;
    }
    
    public void noteSelectionModelChanged()
    {
        if (rejectFeedback)
        {
            return;
        }
            
        notifyViews();
        
        // Example: lock, then two changes arrive; the first reaches the views and sets the flag,
        // and the second is dropped.
        if (lock)
        {
            rejectFeedback = true;
        }
    }
    
    private void notifyViews()
    {
        Iterator<NoteSelectionView> it = views.iterator();
        
        while (it.hasNext())
        {
            NoteSelectionView aView = it.next();
            aView.selectionChanged();
        }
    }
}
