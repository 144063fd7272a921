package com.evtator.client.support.applet.misc;

/**
 * Interface for objects, which return a unique key, which distinguishes it from all other objects
 * of the same type.
 * <p>
 * For example DOM elements have a unique id, which can be returned by a call to {@link #uniqueKey()}.
 *
 */
public interface HasUniqueKey {

	/**
	 * Returns a unique key for this object. There is no constraint on the type of this object. It can be any
	 * kind of object which is suitable for a hash table.
	 */
	Object uniqueKey();
	
}
