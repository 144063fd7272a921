/*
 * Immutable pair of query flags with value equality over both, and hashCode built from the same
 * two flags so it agrees with equals.
 */
package com.evtator.client.support.assetquery;

import com.evtator.client.support.applet.util.MiscUtil;

public class QueryOptions {
	public final boolean queryParents;
	public final boolean sortRels;

	public QueryOptions(boolean queryParents, boolean sortRels) {
		this.queryParents = queryParents;
		this.sortRels = sortRels;
	}

	@Override
	public int hashCode() {
		return MiscUtil.hashCode(queryParents, sortRels);
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof is also false for null, so equals(null) returns false.
		if (!(obj instanceof QueryOptions)) {
			return false;
		}

		QueryOptions other = (QueryOptions) obj;
		return other.queryParents == this.queryParents &&
				other.sortRels == this.sortRels;
	}
}
