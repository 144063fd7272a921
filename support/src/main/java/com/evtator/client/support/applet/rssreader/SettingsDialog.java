/*
 * Settings dialog built on the shared base dialog that edits two of RSSReaderPrefs' settings: the
 * locale, picked from that setting's options, and the refresh interval in minutes. The constructor
 * stores the prefs before addSettings reads them.
 */
package com.evtator.client.support.applet.rssreader;

import com.evtator.client.support.applet.misc.settingui.AbstractSettingsDialog;
import com.evtator.client.support.applet.misc.settingui.EnumSettingComponent;
import com.evtator.client.support.applet.misc.settingui.IntSettingComponent;
import com.evtator.client.support.applet.misc.settingui.SettingComponent;

import java.awt.Frame;

/**
 * SettingsDialog.
 */
public class SettingsDialog extends AbstractSettingsDialog
{
	// === attributes =========================================================

	private final RSSReaderPrefs prefs;


	// === constructors =======================================================

	/**
	 * Sole constructor.
	 * @param prefs The preferences.
	 * @param owner The owner.
	 */
	public SettingsDialog(RSSReaderPrefs prefs, Frame owner)
	{
		super(owner, RSSReader.localizer);
		this.prefs = prefs;
		addSettings();
	}


	// === privates ===========================================================

	/**
	 * Adds the language and refresh-interval settings.
	 */
	private void addSettings()
	{
		// Each locale value is shown by looking up "settings-title-language-" plus the value, so
		// "de" uses the key "settings-title-language-de".
		SettingComponent setupLocaleSettingComp = new EnumSettingComponent(
			prefs.settingLocale(),
			new EnumSettingComponent.KeyLocalizer() {
				@Override
				public String displayName(String value) {
					return RSSReader.localizer.getLocalizedString("settings-title-language-" + value);
				}
			});

		// The interval is limited to 1 through 999, with the localized minutes label shown next to
		// the field.
		SettingComponent refreshSettingComp = new IntSettingComponent(
			prefs.settingRefreshInterval(),
			1,
			999,
			false,
			null,
			RSSReader.localizer.getLocalizedString("settings-label-minutes"));

		addSetting("settings-label-language", setupLocaleSettingComp);

		addSetting("settings-label-refresh-interval", refreshSettingComp);
	}
}
