/*
 * An immutable sort key: a column key and its direction, printed as e.g. "date desc".
 */
package com.evtator.support.util.dialogdef;

/** One sort key of a table. */
public class SortOrder {

    public final String key;
    public final boolean isAscending;

    public SortOrder(String key, boolean isAscending) {
        this.key = key;
        this.isAscending = isAscending;
    }

    @Override
    public String toString() {
        return key + (isAscending ? " asc" : " desc");
    }
}
