/*
 * Represents one terminology table row: a source term, a target term and their two counts, stored
 * as properties in a PropertySet under four keys. keyMap lets callers read a property by its key
 * name string, and two entries count as the same element whenever their source terms are equal.
 */
package com.evtator.client.support.translation3;

import com.evtator.client.support.applet.misc.IdentifiableElement;
import com.evtator.client.support.applet.util.Key;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.applet.util.PropertySet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TerminologyTableEntry extends PropertySet implements IdentifiableElement {

    public static final Key<String> PROP_SOURCE_TERM = Key.create("@source-term");

    public static final Key<String> PROP_TARGET_TERM = Key.create("@target-term");

    /**
     * Integer
     */
    public static final Key<Integer> PROP_SOURCE_COUNT = Key.create("@source-count");

    /**
     * Integer
     */
    public static final Key<Integer> PROP_TARGET_COUNT = Key.create("@target-count");

    public final static Map<String, Key< ? >> keyMap = new HashMap<String, Key< ? >>() {
        {
            for (Key< ? > k : Arrays.asList(PROP_SOURCE_TERM, PROP_TARGET_TERM, PROP_SOURCE_COUNT,
                PROP_TARGET_COUNT)) {
                put(k.name, k);
            }
        }
    };

    /**
     * Unknown key names give null instead of an error.
     */
    public Object get(String keyName) {
        Key< ? > key = keyMap.get(keyName);
        if (key == null) {
            return null;
        } else {
            return get(key);
        }
    }

    @Override
    public boolean isSameElement(Object otherElement) {
        if (otherElement instanceof TerminologyTableEntry) {
            TerminologyTableEntry other = (TerminologyTableEntry) otherElement;
            // Only the source term is compared. Entries with the same source term but different
            // targets or counts count as the same element.
            return MiscUtil.isEqual(get(PROP_SOURCE_TERM), other.get(PROP_SOURCE_TERM));
        } else {
            return false;
        }
    }
}
