package com.evtator.client.support.application;

import java.io.Serializable;

/**
 * A selection's set holding several {@link Selection}'s (each type is {@link #put} once.
 * Beside holding this selections, it takes care of listeners 
 * 
 *
 */
public interface SelectionSet extends Iterable<Selection>, Serializable {
	<T extends Selection> T get(Class<T> selectionClass);
	
	/**
	 * The number of selections held, at most one per selection class.
	 */
	int size();

	/**
	 * Adds/update the selection to this set. (a previous selection for the same selection's class is replaced) 
	 * 
	 * @param selection the selection to update/set
	 * 
	 */
	void put(Selection selection);

	/**
	 * Adds/updates all selections from <code>other</code> to this set
	 * 
	 * @param other the selection to add.
	 * 
	 */
	void putAll(Iterable<? extends Selection> other);

	/**
	 * The selection is removed from this set.
	 */
	void remove(Selection selection);

	/**
	 * Shortcut to add {@link SelectionListener} to each existing selection
	 * 
	 * @param l
	 * 
	 */
	void addSelectionListener(SelectionListener l);


	/**
	 * Shortcut to remove {@link SelectionListener} from each existing selection
	 * 
	 * @param l
	 * 
	 */
	void removeSelectionListener(SelectionListener l);

	/**
	 * Shortcut to add {@link TypedSelectionListener} to each existing selection
	 * 
	 * @param l
	 * 
	 */
	void addSelectionListener(TypedSelectionListener<Selection> l);

	/**
	 * Shortcut to remove {@link TypedSelectionListener} from each existing selection
	 * 
	 * @param l
	 * 
	 */
	void removeSelectionListener(TypedSelectionListener<Selection> l);

}
