/*
 * Value type naming a group by integer ID. Equality and hash code use only the ID, while sorting
 * orders by name ignoring case and then by ID.
 */
package com.evtator.client.support.layouteditor;

/**
 * Identifies a group by its ID; the name is used for display and sorting.
 */
public class GroupIdent implements Comparable<GroupIdent> {

    protected int id;
    protected String name;

    public GroupIdent(int id, String name) {
        this.id = id;
        // A null name is stored as an empty string, so compareTo and toString never see null.
        this.name = name == null ? "" : name;
    }

    /** The Item ID. */
    public final int getId() {
        return id;
    }

    /** The item name. */
    public final String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GroupIdent)) {
            return false;
        }
        return id == ((GroupIdent) obj).id;
    }

    @Override
    public int compareTo(GroupIdent o) {
        int res = name.compareToIgnoreCase(o.name);
        if (res == 0) {
            // Example: "beta" with ID 2 against "Beta" with ID 7 compares equal ignoring case, so
            // the result is 2 - 7 = -5 and ID 2 sorts first.
            res = id - o.id;
        }
        return res;
    }

    @Override
    public String toString() {
        return name + " (" + id + ")";
    }
}
