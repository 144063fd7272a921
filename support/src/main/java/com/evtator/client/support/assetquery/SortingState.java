/*
 * Holds a required primary and an optional secondary sort order, plus the sources resolved for
 * them. QueryCommandXmlUtil.setupSortingXml reads these stored sources as fallbacks and writes
 * back the ones it resolves.
 */
package com.evtator.client.support.assetquery;

import com.evtator.support.util.dialogdef.SortOrder;

import java.util.Objects;

public class SortingState {

    private final SortOrder primarySortOrder;
	private final SortOrder secondarySortOrder;
	private String primarySource;
	private String secondarySource;

	public SortingState(SortOrder primarySortOrder, SortOrder secondarySortOrder) {
		// A null primary order fails here with a NullPointerException, because setupSortingXml
		// dereferences it without checking.
		this.primarySortOrder = Objects.requireNonNull(primarySortOrder, "primarySortOrder must not be null");
		this.secondarySortOrder = secondarySortOrder;
	}

	public SortOrder getPrimarySortOrder() {
		return primarySortOrder;
	}

	public SortOrder getSecondarySortOrder() {
		return secondarySortOrder;
	}

	public String getPrimarySource() {
		return primarySource;
	}

	public String getSecondarySource() {
		return secondarySource;
	}

	public void setPrimarySource(String source) {
		primarySource = source;
	}

	public void setSecondarySource(String source) {
		secondarySource = source;
	}
}
