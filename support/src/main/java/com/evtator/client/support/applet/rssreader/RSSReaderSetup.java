package com.evtator.client.support.applet.rssreader;

import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.ElementTreeUtil;

import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.InputSource;

/**
 * RSSReaderSetup.
 */
public class RSSReaderSetup
{

	// === attributes =========================================================

	private List<Language> languages = new ArrayList<Language>();


	// === constructors =======================================================

	/**
	 * Sole constructor.
	 * @param urlStr The URL of the XML configuration file.
	 * @param proxy The proxy.
	 * @throws Exception If the configuration cannot be read or defines no language.
	 */
	public RSSReaderSetup(String urlStr, Proxy proxy) throws Exception
	{
		// Builds one Language per "language" child of the "languages" element and skips other
		// children.
		URL url = new URL(urlStr);

		URLConnection connection;
		// A null proxy leaves proxy selection to the default openConnection().
		if (proxy == null)
		{
			connection = url.openConnection();
		}
		else
		{
			connection = url.openConnection(proxy);
		}

		connection.setRequestProperty("Authorization", "none");
		InputStream is = connection.getInputStream();

        ElementTreeNode setupNode = ElementTreeNode.read(new InputSource(is));

        ElementTreeNode languagesNode = ElementTreeUtil.findChildEx(setupNode, "languages");
        for (ElementTreeNode child : languagesNode.children)
        {
        	if (!"language".equals(child.elementName))
        	{
        		continue;
        	}
        	languages.add(createLanguage(child));
        }

        // getLanguage depends on this check, because its fallback reads index 0.
        if (languages.size() == 0)
        {
        	throw new Exception("At least one language must be defined");
        }
	}


	// === methods ============================================================

	/**
	 * @return The languages.
	 */
	public List<Language> getLanguages()
	{
		// Returns the internal list itself, so changes made through it affect getLanguage.
		return languages;
	}


	/**
	 * @param locale
	 * @return The language for the <code>locale</code>.
	 * If the specified locale is not defined the first language is returned implicitly.
	 */
	public Language getLanguage(String locale)
	{
		// Exact, case-sensitive match. A null or unknown locale matches nothing and gets the first
		// language.
		for (Language language : languages)
		{
			if (language.locale.equals(locale))
			{
				return language;
			}
		}
		return languages.get(0);
	}


	// === inner classes ======================================================

	/**
	 * Language.
	 */
	public static class Language
	{
		public final String locale;
		public final String title;
		public final List<Topic> topics;


		/**
		 * Sole constructor.
		 * @param locale The locale.
		 * @param title The title.
		 * @param topics The topics.
		 */
		public Language(String locale, String title, List<Topic> topics)
		{
			this.locale = locale;
			this.title = title;
			this.topics = topics;
		}


		/**
		 * @param key The key.
		 * @return The Topic with specified <code>key</code>.
		 * If the specified key is not defined <code>null</code> is returned.
		 */
		public Topic getTopic(String key)
		{
			// With duplicate keys the first topic wins. Callers must handle the null result.
			for (Topic t : topics)
			{
				if (t.key.equals(key))
				{
					return t;
				}
			}
			return null;
		}
	}

	/**
	 * Topic.
	 */
	public static class Topic
	{
		public final String key;
		public final String url;
		public final String title;


		/**
		 * Sole constructor.
		 * @param key The key.
		 * @param url The URL.
		 * @param title The title.
		 */
		public Topic(String key, String url, String title)
		{
			this.key = key;
			this.url = url;
			this.title = title;
		}

	}


	// === privates ===========================================================

	/**
	 * @param node The "language" element.
	 * @return The language with its topics.
	 */
	private Language createLanguage(ElementTreeNode node)
	{
		String locale = ElementTreeUtil.getAttrEx(node, "locale");
		String title = ElementTreeUtil.getAttrEx(node, "title");

		// Only "topic" children count, so a language can end up with an empty topic list.
		List<Topic> topics = new ArrayList<Topic>();
        for (ElementTreeNode child : node.children)
        {
        	if ("topic".equals(child.elementName))
        	{
        		topics.add(createTopic(child));
        	}
        }
		return new Language(locale, title, topics);
	}

	/**
	 * @param node The "topic" element.
	 * @return The topic.
	 */
	private Topic createTopic(ElementTreeNode node)
	{
		String key = ElementTreeUtil.getAttrEx(node, "key");
		String url = ElementTreeUtil.getAttrEx(node, "url");
		String title = ElementTreeUtil.getAttrEx(node, "title");
		return new Topic(key, url, title);
	}

}
