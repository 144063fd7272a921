package com.evtator.client.support.applet.rssreader;

import com.evtator.client.support.applet.util.Key;
import com.evtator.client.support.applet.util.PropertySet;

import java.util.Collections;
import java.util.List;

/**
 * RSSReaderModel.
 */
public class RSSReaderModel extends PropertySet
{
	/**
	 * The property key for the locale.
	 */
	public final static Key<String> KEY_LOCALE = Key.create("locale");

	/**
	 * The property key for the items.
	 */
	public final static Key<List<RSSItem>> KEY_ITEMS = Key.create("rss items");


	/**
	 * @return The RSS items property.
	 */
	public List<RSSItem> getItems()
	{
		// The default is Collections.emptyList(), which is immutable, so a caller that gets it
		// when no items are stored cannot add to it.
		final List<RSSItem> dflt = Collections.emptyList();
		return get(KEY_ITEMS, dflt);
	}

	/**
	 * Sets the RSS items property.
	 * @param items The RSS items.
	 */
	public void setItems(List<RSSItem> items)
	{
		put(KEY_ITEMS, items);
	}
}
