package com.evtator.client.support.serveractions;

import java.text.Collator;
import java.util.Comparator;

/**
 * Orders server actions by their title as the user reads it, then by name; a missing title sorts first.
 */
public class ServerActionComparator implements Comparator<ServerAction> {
    /**
     * Orders in the JVM's default locale, so the sort order follows that locale.
     */
    private final Collator collator = Collator.getInstance();

    @Override
    public int compare(ServerAction a1, ServerAction a2) {
        int result = compare(a1.getTitle(), a2.getTitle());
        return result != 0 ? result : compare(a1.getName(), a2.getName());
    }

    private int compare(String s1, String s2) {
        // Null ranks below any text and two nulls tie, so between two untitled actions the name
        // decides.
        if (s1 == null || s2 == null)
            return s1 == null ? (s2 == null ? 0 : -1) : 1;
        return collator.compare(s1, s2);
    }
}
