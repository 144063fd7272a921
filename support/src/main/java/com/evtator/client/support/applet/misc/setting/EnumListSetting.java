/*
 * Multi-choice setting whose value is an unmodifiable list of the entries found among the given
 * options, in input order, with duplicates kept. It is persisted as one space-separated string.
 * The constructor reads that string from preferences, falling back to the default, then filters it
 * and writes it back through setValue.
 */
package com.evtator.client.support.applet.misc.setting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EnumListSetting extends AbstractSetting<List<String>> {
	
	private final List<String> options;
	
	public EnumListSetting(PrefsNode preferences, String key, List<String> dflt, List<String> optionKeys) {
		super(preferences, key);
		// Must be assigned before the constructor calls setValue, since setValue filters against
		// it.
		options = optionKeys;
		String initValueStr = preferences.get(key, asString(dflt));
		setValue(stringToValue(initValueStr));
	}

	public List<String> getOptions() {
		return options;
	}

	@Override
	public void setValue(List<String> value) {
		// filter before storing
		List<String> filteredValue = new ArrayList<>();
		for (String s : value) {
			if (options.contains(s))
				filteredValue.add(s);
		}
		super.setValue(Collections.unmodifiableList(filteredValue));
	}

	// values are stored separated by spaces
	@Override
	protected String asString(List<String> value) {
		StringBuilder sb = new StringBuilder();
		boolean isFirst = true;
		for (String s : value) {
			if (!isFirst)
				sb.append(' ');
			isFirst = false;
			sb.append(s);
		}
		return sb.toString();
	}
	
	private static List<String> stringToValue(String s) {
		// An empty stored string splits into one empty entry, which the filter drops unless an
		// empty string is an option.
		return Arrays.asList(s.split(" "));
	}

}
