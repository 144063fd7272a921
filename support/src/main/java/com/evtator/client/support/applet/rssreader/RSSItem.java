/*
 * Immutable value holder for one feed entry, linked back to its channel.
 */
package com.evtator.client.support.applet.rssreader;

import java.util.Date;

public class RSSItem {

    /**
     * When channels are merged, the first item with a given non-null id wins; items with a null id
     * are never dropped.
     */
    public final String id;
    public final String title;
    public final String imageURL;
    public final String description;
    public final String link;
    /**
     * When items are merged, a null date sorts before all dated items, which otherwise run newest
     * first.
     */
    public final Date pubDate;
    public final RSSChannel channel;

    public RSSItem(String id, String title, String imageURL, String description, String link, Date pubDate,
                   RSSChannel channel) {
        this.id = id;
        this.title = title;
        this.imageURL = imageURL;
        this.description = description;
        this.link = link;
        this.pubDate = pubDate;
        this.channel = channel;
    }

}
