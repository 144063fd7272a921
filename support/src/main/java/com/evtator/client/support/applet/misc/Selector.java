package com.evtator.client.support.applet.misc;

import java.util.Collection;

/**
 * Selects an element out of a collection.
 * 
 * @param <T>
 */
public interface Selector<T>
{
	/**
	 * Selects an element from the given elements.
	 * 
	 * @param elements the elements to select from
	 * @return the selected element
	 */
	public T select(Collection<T> elements);

}
