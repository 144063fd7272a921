/*
 * Represents a named node in a section hierarchy, linked to its parent. The dotted path of names
 * from the root serves as its id and string form, and as the basis of equals and hashCode. Two
 * sections built separately with the same path are therefore equal.
 */
package com.evtator.client.support.planning.pagination;

public class Section {

	public final Section parent;
	public final String name;
	private final String descr;

	public Section(Section parent, String name) {
		this.parent = parent;
		this.name = name;
		// The path is computed once from the parent's path, e.g. A.B plus C gives A.B.C.
		this.descr =
			parent != null
			? (parent.descr + "." + name)
			: name;
	}

	/**
	 * The first name becomes the root and each later one a child of the previous; no names gives
	 * null.
	 */
	static public Section create(String... names) {
		Section s = null;
		for (int i = 0; i < names.length; i++) {
			s = new Section(s, names[i]);
		}
		return s;
	}

	public String id() {
		return descr;
	}

	@Override
	public int hashCode() {
		return descr.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (!(obj instanceof Section)) {
			return false;
		} else {
			Section other = (Section)obj;
			// Only the paths are compared, so parent objects need not be the same instances.
			return descr.equals(other.descr);
		}
	}

	@Override
	public String toString() {
		return descr;
	}

}
