/*
 * Copies a stored preference string, parsed by the ParsableValue, into a Var, then writes the
 * Var's string form back under the same key on every change. The loading happens before the
 * listener is added, so it writes nothing back; a missing key or a parse error leaves the Var as
 * it was.
 */
package com.evtator.client.support.applet.misc.var;

import com.evtator.client.support.applet.misc.ParseException;
import com.evtator.client.support.applet.misc.setting.PrefsNode;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.applet.util.ParsableValue;

import java.util.logging.Logger;

public class Preferences
{
	private static final Logger logger = MiscUtil.getLogger();
	
	public static <T> void bind(final Var<T> setting, final PrefsNode node, final String key, final ParsableValue<T> pv)
	{
		String prefValue = node.get(key, null);
		if (prefValue != null) {
			try {
				setting.setValue(pv.valueOf(prefValue));
			} catch (ParseException e) {
				logger.warning("Cannot parse preference value for " + key + ": " + e.getMessage());
			}
		}
		setting.addChangeListener(new VarChangeListener() {
			public void varChanged(IVar var) {
				node.put(key, pv.toString(setting.getValue()));
			}
		});
	}
}
