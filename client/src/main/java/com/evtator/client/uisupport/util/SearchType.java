/*
 * Holds a search category: display text, icon, XML key, attribute name and an optional compiled
 * pattern. Its identity depends only on key, which must not be null.
 */
package com.evtator.client.uisupport.util;

import java.util.regex.Pattern;

import javax.swing.Icon;

public class SearchType {
	private final String key;
	private final String text;
	private final Icon icon;
	private final String xmlKey; 
	private final String attrName;
	private final Pattern pattern;
	
	public SearchType(String key, String text, Icon icon, String xmlKey, String attrName, String regexp) {
		if (key == null) {throw new IllegalArgumentException("key must not be null");} //$NON-NLS-1$
		this.key = key;
		this.text = text;
		this.icon = icon;
		this.xmlKey = xmlKey;
		this.attrName = attrName;
		// A null regexp leaves pattern null. An invalid regexp makes Pattern.compile throw inside
		// the constructor.
		this.pattern = (regexp == null) ? null : Pattern.compile(regexp);
	}
    public String getKey() {return key;}
    public String getText() {return text;}
	public Icon getIcon() {return icon;}
	public String getXmlKey() {return xmlKey;}
	public String getAttrName() {return attrName;}
    public Pattern getPattern() {return pattern;}
    
	@Override
	public int hashCode() {
		return key.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		// equals and hashCode use only key, so two types with the same key match even if their
		// text or pattern differ.
		if (!(obj instanceof SearchType)) return false;
		SearchType st = (SearchType) obj;
		return key.equals(st.key);
	}
	
	@Override
	public String toString() {
		// A JComboBox shows this text for each type.
		return text;
	}
}
