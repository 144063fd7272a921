package com.evtator.client.support.applet.misc.setting;

import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.applet.util.MiscUtil;

/**
 * Keeps the value locally, stores it in the preferences and notifies listeners of changes.
 * Subclasses need to implement {@link #asString(Object)} only.
 */
public abstract class AbstractSetting<T> extends Var<T> {

	protected final PrefsNode preferences;
	protected final String key;
	
	public AbstractSetting(PrefsNode preferences, String key) {
		this.preferences = preferences;
		this.key = key;
	}

	@Override
	public void setValue(T value) {
		// Setting an equal value is a no-op, so nothing is written to preferences and no listener
		// fires; this is also what stops change loops.
		if (MiscUtil.isEqual(value, this.value)) {
			return;
		}
		this.value = value;
		// The preference is written before listeners are notified, so a listener reading the
		// preferences sees the new value.
		preferences.put(key, asString(value));
		fireVarChanged();
	}
	
	protected abstract String asString(T value);
}
