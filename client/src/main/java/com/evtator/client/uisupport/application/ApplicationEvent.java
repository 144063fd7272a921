package com.evtator.client.uisupport.application;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Application event.
 */
public class ApplicationEvent {

	/**
	 * Application event unique key
	 */
	private final ApplicationEventKey key;

	/**
	 * Event source, i.e. window issuing event
	 */
	private final Object source;

	/**
	 * Optional event parameters
	 */
	private ArrayList<Object> params;

    /**
     * @param source the source.
     * @param key the key.
     * @param params the parameters.
     */
	public ApplicationEvent(Object source, ApplicationEventKey key, Object... params) {
		this.key = key;
		this.source = source;
		// With no parameters the list stays null until addParam is called. Callers must use
		// getParamCount or getParam rather than the field.
		if (params.length > 0) {
			this.params = new ArrayList<Object>(params.length);
			this.params.addAll(Arrays.asList(params));
		}
	}

	/**
	 * @return event key
	 */
	public final ApplicationEventKey getKey() {
		return key;
	}

	/**
	 * @return event source window
	 */
	public final Object getSource() {
		return source;
	}

	/**
	 * @return event parameter count
	 */
	public final int getParamCount() {
		return (params != null ? params.size() : 0);
	}

	/**
	 * @param index
     *        the index.
	 *
	 * @return event parameter @ index
	 *
	 * @exception IndexOutOfBoundsException
	 *            if index < 0
	 */
	public final Object getParam(int index) {
		if (index < 0)
			throw new IndexOutOfBoundsException(String.valueOf(index));
		// An index past the end returns null instead of throwing. Only negative indexes throw.
		return (params != null && index < params.size() ? params.get(index) : null);
	}

	/**
	 * Adds parameter to this event
	 * @param param
	 *            additional parameter
	 */
	public final void addParam(Object param) {
		if (params == null) {
			// The list is created lazily with a small capacity, because events usually carry few
			// parameters.
			params = new ArrayList<Object>(4);
		}
		params.add(param);
	}

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
	@Override
	public String toString() {
		return key.toString();
	}

}
