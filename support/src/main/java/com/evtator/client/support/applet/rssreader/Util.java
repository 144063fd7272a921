/*
 * Fetches an RSS feed from a URL, optionally through an HTTP proxy built from reader preferences,
 * and maps it to a channel holding its items. The response is parsed into an element tree first.
 * createRSSChannel then walks that tree, building the channel before the items that point back to
 * it. Item dates try several mail-style patterns in turn, and a date that fails to parse is logged
 * rather than thrown. The class also reads the current user's Personal folder by running a
 * registry query as a child process and scanning its output.
 */
package com.evtator.client.support.applet.rssreader;

import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.ElementTreeUtil;
import com.evtator.client.support.applet.util.MiscUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.xml.sax.InputSource;

public class Util {

  /**
   * Used to log item and channel dates that match none of the formats.
   */
  private static final Logger LOG = MiscUtil.getLogger();
  
  /** Standard mail date format - sometimes used by RSS feeds... */
  private static final SimpleDateFormat[] rfc822DateFormats = new SimpleDateFormat[] {
    new SimpleDateFormat("EEE, d MMM yy HH:mm:ss z", Locale.US),
    new SimpleDateFormat("EEE, d MMM yy HH:mm z", Locale.US),
    new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US),
    new SimpleDateFormat("EEE, d MMM yyyy HH:mm z", Locale.US),
    new SimpleDateFormat("d MMM yy HH:mm z", Locale.US),
    new SimpleDateFormat("d MMM yy HH:mm:ss z", Locale.US),
    new SimpleDateFormat("d MMM yyyy HH:mm z", Locale.US),
    new SimpleDateFormat("d MMM yyyy HH:mm:ss z", Locale.US)
  };

  /**
   * Tries the patterns in array order and returns the first successful parse, so an earlier
   * pattern wins whenever several could match. Lenient mode lets out-of-range fields roll over
   * instead of failing.
   */
  private static Date parseRFC822Date(String dateStr) throws ParseException {
    for (SimpleDateFormat f : rfc822DateFormats) {
      f.setLenient(true);
      try {
        return f.parse(dateStr);
      } catch (ParseException ex) { /* try the next one */ }
    }
    // The error offset is 0 because no single pattern can say where parsing went wrong.
    throw new ParseException("Unable to parse date spec '" + dateStr + "'", 0);
  }

  /**
   * A null proxy means a direct connection. The locale string is sent as the Accept-Language
   * header. The whole response is read into an element tree before any mapping starts.
   */
  public static RSSChannel loadChannel(String urlStr, String locale, Proxy proxy) throws Exception {
    URL url = new URL(urlStr);
    URLConnection connection = proxy == null ? url.openConnection() : url.openConnection(proxy);
    connection.setRequestProperty("Accept-Language", locale);
    connection.setRequestProperty("Authorization", "none");
    final InputStream inputstream = connection.getInputStream();
    final ElementTreeNode rssNode = ElementTreeNode.read(new InputSource(inputstream));
    return createRSSChannel(urlStr, rssNode);
  }

  /**
   * The root element must be named rss. The channel's title, link and description are looked up
   * with findChildEx, whereas item fields use findChild and treat a missing child as null.
   */
  private static RSSChannel createRSSChannel(String url, ElementTreeNode rssNode) throws Exception {
    if (!"rss".equals(rssNode.elementName)) {
      throw new Exception("Root element must have name 'rss'");
    }
    ElementTreeNode channelNode = ElementTreeUtil.findChildEx(rssNode, "channel");
    ElementTreeNode titleNode = ElementTreeUtil.findChildEx(channelNode, "title");
    String title = titleNode.getTextContent();
    ElementTreeNode linkNode = ElementTreeUtil.findChildEx(channelNode, "link");
    String link = linkNode.getTextContent();
    ElementTreeNode descriptionNode = ElementTreeUtil.findChildEx(channelNode, "description");
    String description = descriptionNode.getTextContent();
    Date pubDate = getDate(channelNode, "pubDate");
    // The channel is created before its items because each item keeps a reference back to it. The
    // item list is attached only after the loop.
    RSSChannel channel = new RSSChannel(url, title, link, description, pubDate);
    List<RSSItem> items = new ArrayList<>();
    // Only direct item children are mapped, in document order; other channel children are skipped.
    for (ElementTreeNode child : channelNode.children) {
      if (!"item".equals(child.elementName)) {
        continue;
      }
      items.add(createRSSItem(child, channel));
    }
    channel.items = items;
    return channel;
  }

  /**
   * Every item field is optional: a missing child gives null. pubDate is also null when its text
   * cannot be parsed.
   */
  private static RSSItem createRSSItem(ElementTreeNode itemNode, RSSChannel channel) {
    String id = getTextOpt(itemNode, "guid");
    String title = getTextOpt(itemNode, "title");
    String imageURL = getImageURL(itemNode);
    String description = getTextOpt(itemNode, "description");
    String link = getTextOpt(itemNode, "link");
    Date pubDate = getDate(itemNode, "pubDate");
    return new RSSItem(id, title, imageURL, description, link, pubDate, channel);
  }

  private static String getTextOpt(ElementTreeNode node, String childElementName) {
    ElementTreeNode child = node.findChild(childElementName);
    if (child != null) {
      return child.getTextContent();
    }
    return null;
  }

  /**
   * Returns null both when the child is absent and when no format matches. Logging instead of
   * throwing keeps one bad date from dropping the whole feed.
   */
  private static Date getDate(ElementTreeNode node, String elementName) {
    Date date = null;
    ElementTreeNode pubDateNode = node.findChild(elementName);
    if (pubDateNode != null) {
      try {
        date = parseRFC822Date(pubDateNode.getTextContent());
      } catch (ParseException ex) {
        LOG.warning("Cannot parse pubDate: " + ex);
      }
    }
    return date;
  }

  /**
   * Returns the url attribute of the first enclosure whose type starts with "image/". Enclosures
   * without a type, or with a type such as audio/mpeg, are skipped.
   */
  private static String getImageURL(ElementTreeNode itemNode) {
    for (ElementTreeNode child : itemNode.children) {
      if (!"enclosure".equals(child.elementName)) {
        continue;
      }
      String type = child.getAttr("type");
      if (type != null && type.startsWith("image/")) {
        return ElementTreeUtil.getAttrEx(child, "url");
      }
    }
    return null;
  }

  public static Proxy createProxy(RSSReaderPrefs prefs) throws Exception {
    String proxyDef = prefs.settingProxyHost().getValue();
    if (proxyDef != null && proxyDef.trim().length() != 0) {
      // The scheme prefix lets a bare host name pass the URL parser, so that getHost and getPort
      // can split it.
      if (!proxyDef.startsWith("http://")) {
        proxyDef = "http://" + proxyDef;
      }
      proxyDef = proxyDef + ":" + prefs.settingProxyPort();
      URL url;
      try {
        url = new URL(proxyDef);
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(url.getHost(), url.getPort()));
      } catch (Exception ex) {
        // Any failure from URL parsing or address creation is rewrapped with the built string.
        throw new Exception("Illegal proxy specification: '" + proxyDef + "'", ex);
      }
    }
    return null;
  }

  /**
   * Queries the Personal value under the current user's Shell Folders key. In the output, the path
   * follows the REG_SZ type marker.
   */
  private static final String REGQUERY_UTIL = "reg query ";
  private static final String REGSTR_TOKEN = "REG_SZ";
  private static final String PERSONAL_FOLDER_CMD =
    REGQUERY_UTIL + "\"HKCU\\Software\\Microsoft\\Windows" +
      "\\CurrentVersion\\Explorer\\Shell Folders\" /v Personal";  

  /**
   * Returns the user account-specific "Personal" folder as read from the
   * Windows registry, or null if it cannot be determined.
   */
  public static String getCurrentUserPersonalFolderPath() {
    // The output is drained on a separate thread so the child cannot block on a full pipe while
    // waitFor waits. Joining afterwards ensures all of the output has been collected before
    // getResult.
    try {
      Process process = Runtime.getRuntime().exec(PERSONAL_FOLDER_CMD);
      StreamReader reader = new StreamReader(process.getInputStream());
      reader.start();
      process.waitFor();
      reader.join();
      String result = reader.getResult();
      // Everything after the first REG_SZ, trimmed, is taken as the path. For example, "Personal
      // REG_SZ    C:\Docs" gives "C:\Docs".
      int p = result.indexOf(REGSTR_TOKEN);
      if (p == -1) {
        return null;
      }
      return result.substring(p + REGSTR_TOKEN.length()).trim();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Copies a stream into a StringWriter on its own thread, writing each byte read as one char.
   * getResult is meant to be read after join.
   */
  private static class StreamReader extends Thread {
    private InputStream is;

    private StringWriter sw;

    StreamReader(InputStream is) {
      this.is = is;
      sw = new StringWriter();
    }

    @Override
    public void run() {
      try {
        int c;
        while ((c = this.is.read()) != -1) {
          sw.write(c);
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    String getResult() {
      return sw.toString();
    }
  }
}
