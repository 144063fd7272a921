/*
 * Immutable reference to a docking component in the form
 * "cref:/<window>/<key>/[<refName>/][<objectId>]". It can be parsed from a URI, built from parts,
 * or derived from another reference with an object id. An objectId of -1 marks a group reference;
 * equality and hashing use only the full URI string.
 */
package com.evtator.client.uisupport.docking;

// name: component reference
public final class CRef {

	// cref:/window-id/include-id/iid
	public static final String PROTOCOL = "cref:";
	public static final String PREFIX = PROTOCOL + "/";

	// cref:/doublemain/include.reference/iid
	private final String fullUri;

	// cref:/doublemain/include.reference/
	private final String refUri;

	/**
	 * Parses "cref:/main/inc/ref/42" as window "main", key "inc", refName "ref", objectId 42,
	 * refUri "cref:/main/inc/ref/". For "cref:/main/inc/" the refName defaults to "inc" and
	 * objectId is -1. Empty window, key or refName segments throw IllegalArgumentException.
	 */
	public CRef (String uri) {
		if (uri == null) {
			throw new IllegalArgumentException ("Malformed component URI: " + uri);
		}
		fullUri = uri;
		if (!uri.startsWith (PREFIX)) {
			throw new IllegalArgumentException ("Malformed component URI: " + uri);
		}
		int windowEnd = uri.indexOf ('/', PREFIX.length ());
		if (windowEnd <= PREFIX.length ()) {
			throw new IllegalArgumentException ("Malformed component URI: " + uri);
		}
		windowKey = uri.substring (PREFIX.length (), windowEnd);
		int keyEnd = uri.indexOf ('/', windowEnd + 1);
		if (keyEnd == -1 || keyEnd == (windowEnd + 1)) {
			throw new IllegalArgumentException ("Malformed component URI: " + uri);
		}
		key = uri.substring (windowEnd + 1, keyEnd);
		int refEnd = uri.indexOf ('/', keyEnd + 1);
		if (refEnd == (keyEnd + 1)) {
			// need at least one character
			throw new IllegalArgumentException ("Malformed component URI: " + uri);
		}
		if (refEnd != -1) {
			refName = uri.substring (keyEnd + 1, refEnd);
		} else {
			refEnd = keyEnd;
			refName = key;
		}
		// Anything after the last slash must parse as a long, or Long.valueOf throws
		// NumberFormatException.
		if (refEnd < uri.length() - 1) {
			// we have an instance reference
			objectId = Long.valueOf (uri.substring (refEnd + 1));
			refUri = uri.substring (0, refEnd + 1);
		} else {
			objectId = -1;
			refUri = uri;
		}
	}

	/**
	 * Null, empty and malformed input all give null instead of an exception.
	 */
	public static CRef fromUriNoEx (String uri) {
		try {
			if (uri == null || uri.length() == 0) {
				return null;
			}
			return new CRef (uri);
		} catch (Exception e) {
			// ignore
		}
		return null;
	}

	private final String windowKey;
	private final String key;
	private final String refName;
	// instance if > 0 object id or -1
	private final long objectId;

	/**
	 * A null refName defaults to key, and then refName is left out of the URI, matching how
	 * parsing defaults it. An objectId that is null or not above zero is stored as -1.
	 */
	public CRef (String windowKey, String key, String refName, Long objectId) {
		if (windowKey == null) {
			throw new IllegalArgumentException ("no window key");
		}
		if (key == null) {
			throw new IllegalArgumentException ("no key");
		}
		this.windowKey = windowKey;
		this.key = key;
		this.refName = refName == null ? key : refName;
		this.objectId = (objectId != null && objectId > 0) ? objectId : -1;
		if (this.refName.equals (key)) {
			refUri = "cref:/" + windowKey + "/" + key + "/";
		} else {
			refUri = "cref:/" + windowKey + "/" + key + "/" + refName + "/";
		}
		if (this.objectId == -1) {
			fullUri = refUri;
		} else {
			fullUri = refUri + this.objectId;
		}
	}

	/**
	 * Keeps the window, key and refName of ref and appends an object id that must be above zero;
	 * ref's own object id is dropped.
	 */
	public CRef (CRef ref, long objectId) {
		if (ref == null) {
			throw new IllegalArgumentException ("ref is null");
		}
		if (objectId <= 0) {
			throw new IllegalArgumentException ("objectId must be > 0");
		}
		fullUri = ref.refUri + objectId;
		refUri = ref.refUri;
		this.windowKey = ref.windowKey;
		this.key = ref.key;
		this.refName = ref.refName;
		this.objectId = objectId;
	}

	public String toURI() {
		return fullUri;
	}

	public String getKey() {
		return key;
	}

	public String getWindowKey() {
		return windowKey;
	}

	/**
	 * Reparses refUri, so the result has the same window, key and refName with objectId -1.
	 */
	public CRef getGroupRef() {
		if (objectId == -1) {
			return this;
		}
		return new CRef (refUri);
	}

	public String getRefName() {
		return refName;
	}

	public long getObjectId() {
		return objectId;
	}

	@Override
	public String toString() {
		return fullUri;
	}

	@Override
	public boolean equals (Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof CRef)) {
			return false;
		}
		return this.fullUri.equals (((CRef) obj).fullUri);
	}

	@Override
	public int hashCode() {
		return fullUri.hashCode();
	}

	public boolean isInstanceReference() {
		return this.objectId != -1;
	}

}
