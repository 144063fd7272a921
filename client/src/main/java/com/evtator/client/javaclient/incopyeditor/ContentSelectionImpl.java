/*
 * Models a content selection holding at most one item, a Boolean true when content is selected.
 * setContentSelected notifies the registered listeners only when the flag actually flips, and
 * size, isEmpty and getSelectedItems all read that one flag.
 */
package com.evtator.client.javaclient.incopyeditor;

import com.evtator.client.support.applet.contenteditor.ContentSelection;
import com.evtator.client.support.application.Selection;
import com.evtator.client.support.application.SelectionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContentSelectionImpl implements Selection, ContentSelection {
    @Override
    public Class<ContentSelection> getSelectionClass() {
        return ContentSelection.class;
    }
    
    private List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();
    private boolean isContentSelected = false;

    @Override
    public Iterable<Boolean> getSelectedItems() {
        // Returns a single true or an empty set, matching size() of 1 or 0.
        if (isContentSelected) {
            return Collections.singleton(true);
        } else {
            return Collections.emptySet();
        }
    }

    public void setContentSelected(boolean isContentSelected) {
        // Setting the same value again fires nothing. For example, calling it with true twice
        // notifies the listeners once.
        if (isContentSelected != this.isContentSelected) {
            this.isContentSelected = isContentSelected;
            fireSelectionChanged();
        }
    }

    public boolean isContentSelected() {
        return isContentSelected;
    }

    public void addSelectionListener(SelectionListener listener) {
        selectionListeners.add(listener);
    }
    
    public void removeSelectionListener(SelectionListener listener) {
        selectionListeners.remove(listener);
    }

    /**
     * Listeners are notified in the order they were added, each receiving this selection.
     */
    public void fireSelectionChanged() {
        for (SelectionListener listener : selectionListeners) {
            listener.selectionChanged(this);
        }
    }
    
    @Override
    public int size() {
        return isContentSelected ? 1 : 0;
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

}
