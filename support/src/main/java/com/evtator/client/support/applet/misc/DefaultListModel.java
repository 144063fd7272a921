/*
 * ArrayList-backed list model that tells its listeners about every change. set and setElements
 * report the whole data as changed, while insert and remove report the affected index range,
 * inclusive at both ends. Listeners are called synchronously in registration order, after the list
 * has been updated.
 */
package com.evtator.client.support.applet.misc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DefaultListModel<T> implements ListModel<T> {
    
    private List<T> elementList;
    /**
     * A listener added twice is notified twice per change; removeListener drops one occurrence.
     */
    private List<GenericListModelListener> listeners;

    public DefaultListModel() {
        listeners = new ArrayList<>();
        elementList = new ArrayList<>();
    }

    /**
     * Copies the given elements into the model's own list without firing any event.
     */
    public DefaultListModel(Collection<? extends T> initialElements) {
        this();
        elementList.addAll(initialElements);
    }

    @Override
    public int size() {
        return elementList.size();
    }

    @Override
    public T get(int i) {
        return elementList.get(i);
    }

    @Override
    public void set(int i, T element) {
        elementList.set(i, element);
        fireDataChanged();
    }

    @Override
    public void setElements(Collection<? extends T> elements) {
        elementList.clear();
        elementList.addAll(elements);
        fireDataChanged();
    }

    @Override
    public void remove(int startIndex, int endIndex) {
        // endIndex is inclusive. Removing at startIndex repeatedly works because later elements
        // shift down, so remove(2, 4) removes the three elements that were at 2, 3 and 4. If
        // endIndex is below startIndex, nothing is removed, but the event is still fired.
        int count = endIndex - startIndex + 1;
        while (count-- > 0) {
            elementList.remove(startIndex);
        }
        fireElementsRemoved(startIndex, endIndex);
    }

    @Override
    public void insert(int index, T element) {
        // A negative index appends at the end, which add relies on.
        if (index < 0) {
            index = elementList.size();
        }
        elementList.add(index, element);
        // The reported range is inclusive at both ends, as for remove: the one inserted index.
        fireElementsAdded(index, index);
    }

    public void add(T element) {
        insert(-1, element);
    }

    @Override
    public void addListener(GenericListModelListener l) {
        this.listeners.add(l);
    }

    @Override
    public void removeListener(GenericListModelListener l) {
        this.listeners.remove(l);
    }

    protected void fireElementsAdded(int startIndex, int endIndex) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).elementsAdded(this, startIndex, endIndex);
        }
    }

    protected void fireElementsRemoved(int startIndex, int endIndex) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).elementsRemoved(this, startIndex, endIndex);
        }
    }

    protected void fireElementsChanged(int startIndex, int endIndex) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).elementsChanged(this, startIndex, endIndex);
        }
    }

    protected void fireDataChanged() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).dataChanged(this);
        }
    }
}
