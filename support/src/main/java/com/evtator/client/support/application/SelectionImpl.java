/*
 * Keeps an ordered list of selected objects with a fixed selection class and tells its listeners
 * when the list is replaced or emptied. Listeners are called synchronously on the caller's thread,
 * each receiving this selection.
 */
package com.evtator.client.support.application;

import com.evtator.client.support.util.ThreadSafeListeners;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * An extendible class for {@link Selection} mechanisms.
 */
public class SelectionImpl implements Selection, Selection.Clearable {
	private final List<Object> selectedItems = new ArrayList<Object>();
	private final Class<?> selectionClass;
	private final ThreadSafeListeners<SelectionListener> listeners = new ThreadSafeListeners<SelectionListener>("SelectionImpl");

	public SelectionImpl(Class<? extends Selection> selectionClass, Class<?> itemClass) {
		this(selectionClass, itemClass, (Collection<?>) null);
	}
	
	public SelectionImpl(Class<? extends Selection> selectionClass, Class<?> itemClass, Object[] items) {
		// A null array gives an empty selection, the same as the Collection constructor.
		this(selectionClass, itemClass, items != null? Arrays.asList(items) : null);
	}

	public SelectionImpl(Class<? extends Selection> selectionClass, Class<?> itemClass, Collection<?> items) {
		this.selectionClass = selectionClass;
		// The items are copied, so later changes to the passed collection or array do not affect
		// this selection.
		if (items != null) selectedItems.addAll(items);
	}
	
	@Override
	public Class<?> getSelectionClass() {
		return this.selectionClass;
	}	

	@Override
	public void addSelectionListener(SelectionListener sl) {
		listeners.addListener(sl);			
	}
	
	@Override
	public void removeSelectionListener(SelectionListener sl) {
		listeners.removeListener(sl);
	}
	
	/**
	 * Remove all registered {@link SelectionListener} from this {@link Selection}. 
	 */
	public void removeAllListeners() {
		listeners.clear();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> Iterable<T> getSelectedItems() {
		// Returns the internal list itself, not a copy; the cast to T is unchecked, so a wrong
		// element type only fails when an element is used.
		return (Iterable<T>) selectedItems;
	}
	
	/** 
	 * This method internally handles array to list conversion.
	 * 
	 * @param array
	 */
	public <T> void setSelectedItems(T[] array) {
		setSelectedItems(Arrays.asList(array));
	}

	/** 
	 * This method autofires.
	 */
	public void setSelectedItems(Collection<?> objects) {
		// Listeners are notified even when the new contents equal the old ones.
		selectedItems.clear();
		if (objects != null) selectedItems.addAll(objects);
		fireSelectionChanged();
	}

	@Override
	public void fireSelectionChanged() {
		for (SelectionListener sl : listeners) {
			sl.selectionChanged(this);
		}	
	}

	@Override
	public int size() {
		return selectedItems.size();
	}

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	@Override
	public void clear() {
		// Listeners are notified only if something was actually removed, so clearing an empty
		// selection is silent.
		if (! selectedItems.isEmpty()) {
			selectedItems.clear();
			fireSelectionChanged();
		}
	}

	@Override
	public String toString() {
		return selectedItems.toString();
	}
}
