/*
 * Integer setting read once with getInt; the constructor assigns the field directly, so nothing is
 * written or announced.
 */
package com.evtator.client.support.applet.misc.setting;

public class IntSetting extends AbstractSetting<Integer> {
	
	public IntSetting(PrefsNode preferences, String key, int dfltValue) {
		super(preferences, key);
		value = preferences.getInt(key, dfltValue);
	}

	public int getIntValue() {
		return value;
	}
	
	@Override
	protected String asString(Integer value) {
		return "" + value;
	}
}
