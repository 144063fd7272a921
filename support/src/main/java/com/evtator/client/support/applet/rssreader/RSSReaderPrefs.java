package com.evtator.client.support.applet.rssreader;

import com.evtator.client.support.applet.misc.setting.EnumListSetting;
import com.evtator.client.support.applet.misc.setting.EnumSetting;
import com.evtator.client.support.applet.misc.setting.IntSetting;
import com.evtator.client.support.applet.misc.setting.JavaPrefsNode;
import com.evtator.client.support.applet.misc.setting.PrefsNode;
import com.evtator.client.support.applet.misc.setting.StringSetting;
import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

/**
 * RSSReaderPrefs.
 */
public class RSSReaderPrefs
{

	/**
	 * Used only to report a stored window-bounds value that cannot be parsed.
	 */
	private final static Logger	logger = MiscUtil.getLogger();

	public static String PREF_WINDOW_BOUNDS = "window-bounds";

	/**
	 * Static, so every instance shares the current user's preferences node for the RSSReader
	 * package and sees the same stored values.
	 */
	private final static PrefsNode preferences = new JavaPrefsNode(Preferences.userNodeForPackage(RSSReader.class));

	private final IntSetting settingRefreshInterval;
	private final StringSetting settingSetupURL;
	private final StringSetting settingProxyHost;
	private final IntSetting settingProxyPort;
	private EnumSetting settingLocale;
	private EnumListSetting settingSelectedTopics;

	public RSSReaderPrefs()
	{
		settingRefreshInterval = new IntSetting(preferences,
			"refresh-interval",
			5);
		settingSetupURL = new StringSetting(preferences,
			"setup-url",
			"");

		settingProxyHost = new StringSetting(preferences,
			"proxy-host",
			"");

		settingProxyPort = new IntSetting(preferences,
			"proxy-port",
			0);

		// The locale setting needs at least one option; the first one, "en", becomes its default.
		setLocaleOptions(Arrays.asList("en", "de"));
	}


	/**
	 * @return The preferences.
	 */
	public PrefsNode getPreferences()
	{
		return preferences;
	}


	/**
	 * @return The setup URL.
	 */
	public StringSetting settingSetupURL()
	{
		return settingSetupURL;
	}

	/**
	 * @return The proxy host.
	 */
	public StringSetting settingProxyHost()
	{
		return settingProxyHost;
	}

	/**
	 * @return The proxy port.
	 */
	public IntSetting settingProxyPort()
	{
		return settingProxyPort;
	}

	/**
	 * @return The refresh-interval setting.
	 */
	public IntSetting settingRefreshInterval()
	{
		return settingRefreshInterval;
	}

	/**
	 * @return The language setting.
	 */
	public EnumSetting settingLocale()
	{
		return settingLocale;
	}


	/**
	 * @return The selected-topics setting.
	 */
	public EnumListSetting settingSelectedTopics()
	{
		// Created lazily with no options if setTopicOptions has not run yet, so this never returns
		// null.
		if (settingSelectedTopics == null)
		{
			List<String> emptyList = Collections.emptyList();
			setTopicOptions(emptyList);
		}
		return settingSelectedTopics;
	}


	/**
	 * @param localeList The list of available locales
	 */
	public void setLocaleOptions(List<String> localeList)
	{
		// An empty list would leave no default value for locales[0], so it is rejected.
		if (localeList.size() == 0)
		{
			throw new IllegalArgumentException("No locales");
		}


		String[] locales = localeList.toArray(new String[localeList.size()]);
		// A new setting object replaces the old one, so references handed out earlier by
		// settingLocale() keep the previous options.
		settingLocale = new EnumSetting(preferences,
				"locale",
				locales[0],
				locales);
	}


	/**
	 * @param topicKeyList The keys of available news topics
	 */
	public void setTopicOptions(List<String> topicKeyList)
	{
		// The same list is passed for both list arguments. Calling this again replaces the
		// setting, as with setLocaleOptions.
		settingSelectedTopics = new EnumListSetting(
			preferences,
			"selected-topics",
			topicKeyList,
			topicKeyList);
	}


	/**
	 * @param key The preference key.
	 * @param dflt The value returned if the preference is missing or cannot be parsed.
	 * @return The rectangle stored as "x,y,width,height".
	 */
	public Rectangle getPreference(String key, Rectangle dflt)
	{
		// A null default tells a missing key apart from a stored value.
		String boundsStr = preferences.get(key, null);
		if (boundsStr == null)
		{
			return dflt;
		}
		try
		{
			// For "10, 20, 640,480" this gives x=10, y=20, width=640, height=480. Fewer than four
			// parts or a non-number throws here and falls back to dflt; parts past the fourth are
			// ignored.
			String[] ss = boundsStr.split(",");
			int x = Integer.parseInt(ss[0].trim());
			int y = Integer.parseInt(ss[1].trim());
			int w = Integer.parseInt(ss[2].trim());
			int h = Integer.parseInt(ss[3].trim());

			return new Rectangle(x, y, w, h);
		}
		catch (Exception e)
		{
			logger.warning("Unable to parse bounds: '" + boundsStr + "'");
		}
		return dflt;
	}

	/**
	 * Stores the rectangle as "x,y,width,height".
	 * @param key The preference key.
	 * @param rect The rectangle.
	 */
	public void putPreference(String key, Rectangle rect)
	{
		// Uses the order that getPreference parses. rect must not be null.
		preferences.put(key, rect.x + "," + rect.y+ "," + rect.width + "," + rect.height);
	}
}
