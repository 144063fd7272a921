package com.evtator.client.support.misc;

import com.evtator.client.support.applet.misc.setting.PrefsNode;
import com.evtator.support.xml.Xml;

/** Preferences node backed by the attributes of an Xml element. */
public class XmlPrefsNode implements PrefsNode {
	private final Xml xml;

	public XmlPrefsNode(Xml xml) {
		// All reads and writes go straight to the attributes of this element, with no copy.
		this.xml = xml;
	}

	@Override
	public String get(String key, String def) {
		return xml.getAttr(key, def);
	}

	@Override
	public int getInt(String key, int def) {
		// Parsing and the fallback to def are left to the Xml attribute accessors.
		return xml.getAttrInt(key, def);
	}

	@Override
	public boolean getBoolean(String key, boolean def) {
		return xml.getAttrBoolean(key, def);
	}

	@Override
	public void put(String key, String value) {
		xml.setAttr(key, value);
	}

	@Override
	public PrefsNode getChildNode(String name) {
		// Every call creates a new child element, so asking for the same name twice yields two
		// separate elements.
		return new XmlPrefsNode(xml.create(name));
	}
	
	@Override
	public void flush() {
		// values are written directly to the xml, nothing to flush
	}
}
