/*
 * Keeps at most one selection per selection class and notifies plain and typed listeners in two
 * cases: when the set changes, and when a stored selection reports its own change. The list is
 * changed under a lock on selectionList, and listeners are fired after the lock is released. Each
 * stored selection is subscribed with the single inner MySelectionListener, which forwards its
 * events to fireSelectionChanged. putInternal and remove keep that subscription matched to list
 * membership. Custom serialization writes only the Serializable selections and rebuilds the
 * listener lists empty on read.
 */
package com.evtator.client.support.application;

import com.evtator.client.support.util.ThreadSafeListeners;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

public class DefaultSelectionSet implements SelectionSet {
    /**
     * Ordered list with at most one entry per getSelectionClass value, enforced by storeInList. It
     * is also the lock object for list access.
     */
    private ArrayList<Selection> selectionList = new ArrayList<Selection>();
    private ThreadSafeListeners<SelectionListener> listeners = new ThreadSafeListeners<SelectionListener>("SelectionListener");
    private ThreadSafeListeners<TypedSelectionListener<?>> typedListeners = new ThreadSafeListeners<TypedSelectionListener<?>>("TypedSelectionListener");
    /**
     * One forwarder instance shared by all stored selections, so the same reference can later be
     * detached from each.
     */
    private MySelectionListener selectionListener = new MySelectionListener();

    
    @Override
    public void put(Selection selection) {
        boolean notify = false;
        synchronized (selectionList) {
            notify = putInternal(selection);
        }

        // Firing after the synchronized block keeps listener callbacks from running while the list
        // lock is held.
        if (notify) {
            fireSelectionChanged(selection);
        }
    }

    
    @Override
    public void remove(Selection selection) {
        boolean notify = false;
        synchronized (selectionList) {
            Iterator<Selection> iter = selectionList.iterator();
            while (iter.hasNext()) {
                Selection sel = iter.next();
                // Identity comparison: an equal but distinct object is not removed, and nothing is
                // fired.
                if (sel == selection) {
                    iter.remove();
                    selection.removeSelectionListener(selectionListener);
                    notify = true;
                    break;
                }
            }
        }

        if (notify) {
            fireSelectionChanged(selection);
        }
    }

    
    public void dispose() {
        for (Selection selection : selectionList) {
            selection.removeSelectionListener(selectionListener);
        }
        listeners.clear();
        typedListeners.clear();
    }
    
    
    @Override
    public Iterator<Selection> iterator() {
        synchronized (selectionList) {
            // Returns an iterator over a snapshot, so callers can iterate while other threads put
            // or remove without a ConcurrentModificationException.
            ArrayList<Selection> copy = (ArrayList<Selection>) selectionList.clone();
            return copy.iterator();
        }
    }

    
    @Override
    public int size() {
        synchronized (selectionList) {
            return selectionList.size();
        }
    }

    
    /**
     * Internal. Store selection in list, replacing a selection of the same selection class.
     *
     * @return old selection (perhaps null)
     */
    private Selection storeInList(Selection selection) {
        Class<?> type = selection.getSelectionClass();
        for (int i=0; i < selectionList.size(); i++) {
            Selection old = selectionList.get(i);
            // Replacement keeps the old position. For example, putting A2 into [A1, B1] yields
            // [A2, B1] and returns A1.
            if (old.getSelectionClass() == type) {
                selectionList.set(i, selection);
                return old;
            }
        }

        selectionList.add(selection);
        return null;
    }

    
    private boolean putInternal(Selection selection) {
        Selection oldSelection = storeInList(selection);
        // Putting the same instance again gets that instance back from storeInList. In that case
        // nothing is re-subscribed and no event fires.
        if (oldSelection != selection) {
            if (oldSelection != null) {
                oldSelection.removeSelectionListener(selectionListener);
            }
            selection.addSelectionListener(selectionListener);
            return true;
        }
        return false;
    }
    
    
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Selection> T get(Class<T> c) {
        synchronized (selectionList) {
            for (Selection selection : selectionList) {
                // Unlike storeInList, this matches subtypes: it returns the first stored
                // selection, in list order, whose class is c or a subclass of c.
                if (c.isAssignableFrom(selection.getSelectionClass())) {
                    return (T) selection;
                }
            }
        }

        return null;
    }

    
    @Override
    public void putAll(Iterable<? extends Selection> selections) {
        if (selections == null) {
            return;
        }

        Iterator<? extends Selection> iter = selections.iterator();
        // An empty iterable returns early without taking the lock.
        if (!iter.hasNext()) {
            return;
        }

        boolean notify = false;
        synchronized (selectionList) {
            while (iter.hasNext()) {
                Selection selection = iter.next();
                if (putInternal(selection)) {
                    notify = true;
                }
            }
        }

        // If any selection changed, an event is fired for every selection in the iterable,
        // including ones already stored. The iterable is walked a second time to do this.
        if (notify) {
            for (Selection selection : selections) {
                fireSelectionChanged(selection);
            }
        }
    }

    
    @Override
    public void addSelectionListener(SelectionListener listener) {
        logger.finer("addSelectionListener: " + listener.getClass().getName() + " (" + listener.hashCode() + ")");
        listeners.addListener(listener);
    }

    
    @Override
    public void removeSelectionListener(SelectionListener listener) {
        logger.finer("removeSelectionListener: " + listener.getClass().getName() + " (" + listener.hashCode() + ")");
        listeners.removeListener(listener);
    }

    
    @Override
    public void addSelectionListener(TypedSelectionListener<Selection> listener) {
        logger.finer("addSelectionListener: " + listener.getClass().getName() + " (" + listener.hashCode() + ")");
        typedListeners.addListener(listener);
    }

    
    @Override
    public void removeSelectionListener(TypedSelectionListener<Selection> listener) {
        logger.finer("removeSelectionListener: " + listener.getClass().getName() + " (" + listener.hashCode() + ")");
        typedListeners.removeListener(listener);
    }

    
    void fireSelectionChanged(Selection selection) {
        for (SelectionListener listener : listeners) {
            listener.selectionChanged(selection);
        }

        // Plain listeners also receive null. Typed listeners get an event only when the selection
        // class equals theirs exactly; subclasses do not match.
        if (selection != null) {
            Class<?> c = selection.getSelectionClass();
            for (TypedSelectionListener<?> listener : typedListeners) {
                if (listener.getSelectionClass() == c) {
                    ((TypedSelectionListener) listener).selectionChanged(selection);
                }
            }
        }
    }

    
    private final class MySelectionListener implements SelectionListener {
        public void selectionChanged(Selection selection) {
            fireSelectionChanged(selection);
        }
    }

    
    // serialization support

    private static final Logger logger = Logger.getLogger(SelectionSet.class.getName());

    private void writeObject(ObjectOutputStream s) throws IOException {
        logger.fine("write context: " + this.getClass().getName());

        Iterator<Selection> iter = selectionList.iterator();
        while (iter.hasNext()) {
            Selection selection = iter.next();
            if (selection instanceof Serializable) {
                logger.fine("serializing selection: " + selection.getClass().getName());
                s.writeObject(selection);
            }
        }

        // A trailing null marks the end of the sequence, which readObject loops until.
        s.writeObject(null);
    }

    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        logger.fine("read selections");

        // writeObject stores no fields, so every field is rebuilt here. Restored selections are
        // subscribed again, but listeners registered before serialization are not restored.
        selectionList = new ArrayList<Selection>();
        listeners = new ThreadSafeListeners<SelectionListener>("SelectionListener");
        typedListeners = new ThreadSafeListeners<TypedSelectionListener<?>>("TypedSelectionListener");
        selectionListener = new MySelectionListener();

        Selection selection = (Selection) s.readObject();
        while (selection != null) {
            logger.fine("selection " + selection.getClass().getName() + " restored");
            selectionList.add(selection);
            selection.addSelectionListener(selectionListener);
            selection = (Selection) s.readObject();
        }
    }

}
