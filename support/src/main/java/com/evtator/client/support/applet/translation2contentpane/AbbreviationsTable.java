package com.evtator.client.support.applet.translation2contentpane;

import java.util.HashSet;
import java.util.Set;

/**
 * Set of known abbreviations; lookup ignores leading non-letter characters of the queried word.
 */
public class AbbreviationsTable {
	
	private Set<String> abbreviationSet = new HashSet<String>();
	
	public void addAbbreviation(String s) {
		this.abbreviationSet.add(s);
	}
	
	public boolean isAbbreviation(String s) {
		// search first character, that might be a letter.
		// needed to support abbreviation like "(i.e." or "[etc."
		int i = 0;
	   while (i < s.length() && !Character.isLetter(s.charAt(i)))
	   	i++;
		// An input with no letters reduces to the empty string, so it matches only if "" was
		// added.
		return abbreviationSet.contains(s.substring(i));
	}
}
