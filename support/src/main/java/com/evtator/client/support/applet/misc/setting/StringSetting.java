/*
 * String setting stored as-is; its initial value is read directly, so construction neither writes
 * nor notifies.
 */
package com.evtator.client.support.applet.misc.setting;

public class StringSetting extends AbstractSetting<String> {
	
	public StringSetting(PrefsNode preferences, String key, String dfltValue) {
		super(preferences, key);
		value = preferences.get(key, dfltValue);
	}

	@Override
	protected String asString(String value) {
		return value;
	}
}
