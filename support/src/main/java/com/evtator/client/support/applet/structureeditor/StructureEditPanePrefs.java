/*
 * Typed preferences held in one static PropertySet shared by every caller in the process, with
 * typed keys for manual spell checking and the default scale factor.
 */
package com.evtator.client.support.applet.structureeditor;

import com.evtator.client.support.applet.util.Key;
import com.evtator.client.support.applet.util.PropertySet;

public class StructureEditPanePrefs {
	
	public static final Key<Boolean> MANUAL_SPELL_CHECKING = Key.create("MANUAL_SPELL_CHECKING");
	public static final Key<Float> DEFAULT_SCALE_FACTOR = Key.create("DEFAULT_SCALE_FACTOR");

	/**
	 * A single shared instance; these methods add no synchronization of their own.
	 */
	private static PropertySet prefs = new PropertySet();

	public static <T> void setPref(Key<T> key, T value) {
		prefs.put(key, value);
	}

	/**
	 * The default is passed through to the property set lookup together with the key.
	 */
	public static <T> T getPref(Key<T> key, T dfltValue) {
		return prefs.get(key, dfltValue);
	}
}
