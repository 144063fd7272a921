/*
 * Declares the per-element style contract of the structure editor: a fixed set of parsable
 * property keys (tag color, display name, open and close tag types, menu path, smart newline) and
 * two lookups by element name. The keys are gathered in PROPERTY_KEYS, and implementations answer
 * getAttributes and getProperty with the element name as the lookup key, so callers can read any
 * of these keys for a given element.
 */
package com.evtator.client.support.applet.structureeditor.impl;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.util.Key;
import com.evtator.client.support.applet.util.ParsableValueKey;

import java.awt.Color;

import javax.swing.text.AttributeSet;

/**
 * Style sheet with definitions of some document properties like names or colors of element tags.
 *
 */
public interface StyleSheet {
    /** Types of tags (named, unnamed, bracket, dot, label, hr) */
    public enum TagType {
        NAMED, UNNAMED, BRACKET, DOT, LABEL, HLINE
    };

    public static final ParsableValueKey.ColorKey TAG_COLOR = new ParsableValueKey.ColorKey("tag-color");
    public static final ParsableValueKey.StringKey TAG_DISPLAY_NAME = new ParsableValueKey.StringKey("display-name");
    public static final ParsableValueKey.EnumKey<TagType> OPEN_TAG_TYPE = new ParsableValueKey.EnumKey<TagType>("open-tag-type", TagType.class);
    public static final ParsableValueKey.EnumKey<TagType> CLOSE_TAG_TYPE = new ParsableValueKey.EnumKey<TagType>("close-tag-type", TagType.class);
    public static final ParsableValueKey.StringKey MENU_PATH = new ParsableValueKey.StringKey("menu-path");
    public static final ParsableValueKey.BooleanKey SMART_NEWLINE = new ParsableValueKey.BooleanKey("smart-newline");
    /**
     * Holds exactly the six keys declared above; a new key has to be appended here as well to
     * appear in this list.
     */
    public static final ParsableValueKey<?>[] PROPERTY_KEYS = new ParsableValueKey<?>[] {
        TAG_COLOR,
        TAG_DISPLAY_NAME,
        OPEN_TAG_TYPE,
        CLOSE_TAG_TYPE,
        MENU_PATH,
        SMART_NEWLINE
    };

    /**
     * Computed once, when the interface is initialized, from the text background color passed
     * through Colors.stronger.
     */
    public static final Color DEFAULT_TAG_COLOR = Colors.stronger(Colors.getTextBackground());

    public AttributeSet getAttributes(String elementName);
    /**
     * The dflt argument has the key's own type T, so the result comes back typed without a cast.
     */
    public <T> T getProperty(String elementName, Key<T> key, T dflt);
}
