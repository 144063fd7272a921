package com.evtator.client.support.applet.misc.setting;

import com.evtator.client.support.applet.util.MiscUtil;

/**
 * Setting which allows only one of the provided options to be set as value.
 */
public class EnumSetting extends StringSetting {

	private final String[] options;
	
	public EnumSetting(PrefsNode preferences, String key, String dflt, String... optionKeys) {
		super(preferences, key, dflt);
		options = optionKeys;
	}

	public String[] getOptions() {
		return options;
	}

	@Override
	public void setValue(String value) {
		// Matching uses MiscUtil.isEqual, so a null value is accepted only when one of the options
		// is null.
		for (String optionKey : options) {
			if (MiscUtil.isEqual(optionKey, value)) {
				super.setValue(value);
				return;
			}
		}
		// The value held and the stored preference are unchanged when this is thrown.
		throw new IllegalArgumentException("Value not among possible options");
	}

}
