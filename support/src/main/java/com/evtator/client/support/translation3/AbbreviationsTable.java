/*
 * Stores abbreviations and tells whether a text, once its leading non-letter characters are
 * skipped, exactly matches one of them.
 */
package com.evtator.client.support.translation3;

import java.util.HashSet;
import java.util.Set;

/**
 * Set of abbreviations.
 */
public class AbbreviationsTable {
    
    private Set<String> abbrev = new HashSet<String>();
    
    public void addAbbreviation(String s) {
        abbrev.add(s);
    }

    public boolean isAbbreviation(String text) {
        // skip leading non-letter characters before the lookup
        int i = 0;
        for (i = 0; i < text.length(); i++) {
            if (Character.isLetter(text.charAt(i)))
                break;
        }
        // The lookup is exact and case-sensitive: ".e.g" stops at i = 1 and matches an entry
        // "e.g", but not "E.G".
        return abbrev.contains(text.substring(i));
    }
}
