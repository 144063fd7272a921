/*
 * Immutable filter holding an id, a title and a required query XML; the one-argument constructor
 * marks an unsaved filter with id -1 and a null title, and isEmptyFilter always reports false.
 */
package com.evtator.client.support.filter;

import com.evtator.support.xml.AXml;

/**
 * Common implementation of abstract {@link QueryFilter} with single XML data holder.
 * 
 * 
 */
public class XMLQueryFilter implements QueryFilter {

	private final int id;
	private final String title;
	private final AXml filterXml;

	public XMLQueryFilter(AXml filterXml) {
		this(-1, null, filterXml);
	}

	public XMLQueryFilter(int id, String title, AXml filterXml) {
		if (filterXml == null) {
			throw new IllegalArgumentException("Attempt to create filter without query XML");
		}
		this.id = id;
		this.title = title;
		this.filterXml = filterXml;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public AXml getFilterXml() {
		return filterXml;
	}

	@Override
	public boolean isEmptyFilter() {
		return false;
	}

	@Override
	public String toString() {
		// An unsaved filter prints as "null ( -1)".
		return title + " ( " + id + ")";
	}
}
