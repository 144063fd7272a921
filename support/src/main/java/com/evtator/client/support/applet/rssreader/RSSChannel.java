/*
 * Value holder for one loaded feed channel: fixed header fields plus a mutable item list.
 */
package com.evtator.client.support.applet.rssreader;

import java.util.Date;
import java.util.List;

public class RSSChannel {

    public final String url;
    public final String title;
    public final String link;
    public final String description;
    public final Date pubDate;
    /**
     * Not final, so it is filled in after construction; ChannelLoader merges these lists from all
     * channels.
     */
    public List<RSSItem> items;

    public RSSChannel(String url, String title, String link, String description, Date pubDate) {
        this.url = url;
        this.title = title;
        this.link = link;
        this.description = description;
        this.pubDate = pubDate;
    }
}
