/*
 * Presents another Selection under a different selection class while forwarding items, size and
 * emptiness to it. A listener placed on the delegate in the constructor re-fires each delegate
 * change to this wrapper's own listeners, with the wrapper as the source.
 */
package com.evtator.client.support.application;

import com.evtator.client.support.util.ThreadSafeListeners;

/**
 * Wraps a Selection with a (different) custom selection object.
 * 
 *
 * @param <C> the type of the wrapping selection. 
 * @param <T> it might be more specified than <code>delegate.getSelectedItems()</code>... (unchecked cast)
 * 
 */
public class SelectionWrapper<C, T> implements Selection {
	private final Class<C> selectionClass;
	private final Selection delegate;
	private ThreadSafeListeners<SelectionListener> listeners = new ThreadSafeListeners<SelectionListener>("SelectionWrapper");

	public SelectionWrapper(Class<C> selectionClass, Selection delegate) {
		this.selectionClass = selectionClass;
		this.delegate = delegate;
		// No method here removes this listener, so the delegate holds a reference to this wrapper
		// for as long as the delegate lives.
		delegate.addSelectionListener(new SelectionListener() {
			@Override
			public void selectionChanged(Selection selection) {
				SelectionWrapper.this.fireSelectionChanged();
			}
		});
	}

	@Override
	public void fireSelectionChanged() {
		for (SelectionListener listener : listeners) {
			// Listeners receive this wrapper rather than the delegate, so getSelectionClass
			// reports the wrapper's class.
			listener.selectionChanged(this);
		}
	}

	@Override
	public void addSelectionListener(SelectionListener sl) {
		listeners.addListener(sl);
	}

	@Override
	public void removeSelectionListener(SelectionListener sl) {
		listeners.removeListener(sl);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Iterable<T> getSelectedItems() {
		// The cast is unchecked; if the delegate holds items that are not T, the failure shows up
		// only when an element is used.
		return (Iterable<T>) delegate.getSelectedItems();
	}

	@Override
	public Class<C> getSelectionClass() {
		return selectionClass;
	}

	@Override
	public boolean isEmpty() {
		return delegate.isEmpty();
	}

	@Override
	public int size() {
		return delegate.size();
	}

}
