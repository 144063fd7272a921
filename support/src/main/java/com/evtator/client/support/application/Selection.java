package com.evtator.client.support.application;

/**
 * Base interface to handle a selection.
 */
public interface Selection {
	/**
	 * @return the class of the selection, which identifies this selection
	 */
	public Class<?> getSelectionClass();
	
	/**
	 * The caller picks the element type; the cast is unchecked.
	 */
	public <T> Iterable<T> getSelectedItems();
	
	public void addSelectionListener(SelectionListener sl);
	public void removeSelectionListener(SelectionListener sl);
	
	int size();
	boolean isEmpty();
	void fireSelectionChanged();

	/**
	 * Implemented by selections whose items can be removed all at once.
	 */
	public static interface Clearable {
		public void clear();
	}
}
