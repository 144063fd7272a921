package com.evtator.client.support.applet.misc;

import java.util.Arrays;

/**
 * Similar to "Tuple" class: A collection of Objects for use as a key in any {@link java.util.Map} implementation, and
 * especially for caching. In contrast to other implementations, a plain <code>new CacheKey(o)</code> does <b>not
 * create another layer of collection</b>. In order of this to also be possible with arrays, the
 * <code>containsArrays</code> flag has to be set to <code>true</code>. Otherwise, no guarantee can be made
 * that key objects are equal, e.g. the keys of new String[] {"Joe", "Bob"} and new String[] {"Joe", "Bob"} will differ.
 */
public class CacheKey {

	/**
	 * Whether or not <code>objects</code> contains arrays.
	 */
	private final boolean containsArrays;

	/**
	 * The key objects.
	 */
	private final Object[] objects;

	/**
	 * {@link Object#hashCode hash code} pre-calculated and cached.
	 */
	private final int hashCode;

	/**
	 * Constructor.
	 * Creates a cache key for the given objects. The passed array is used directly (i.e. not a copy!).
	 * @param objects The objects that make up the key.
	 * @see #CacheKey(boolean, Object...)
	 */
	public CacheKey(Object... objects) {
		this(false, objects);
	}

	/**
	 * Constructor.
	 * Creates a cache key for the given objects. The passed array is used directly (i.e. not a copy!).
	 * @param containsArrays Whether or not objects contains arrays (deep conten check, slower!).
	 * @param objects The objects that make up the key.
	 */
	public CacheKey(boolean containsArrays, Object... objects) {
		this.containsArrays = containsArrays;
		this.objects = objects;
		// Computed once from the array as passed; if the caller changes its elements afterwards,
		// the key's hash no longer matches and map lookups miss.
		this.hashCode = containsArrays ? Arrays.deepHashCode(objects) : Arrays.hashCode(objects);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		return hashCode;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		// A subclass can equal a CacheKey here, because the test is instanceof, not an exact class
		// match.
		if ( !(obj instanceof CacheKey other)) {
			return false;
		}

		// Both keys follow this key's flag; a key with arrays compared against one without can
		// give different answers depending on which side is asked.
		return containsArrays ? Arrays.deepEquals(objects, other.objects) : Arrays.equals(objects, other.objects);
	}
}
