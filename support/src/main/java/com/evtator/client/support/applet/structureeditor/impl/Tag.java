/*
 * Builds the Swing attribute set for one character that stands for a start or end tag, taking a
 * TagIcon and an optional component. The constructor fills a private map once: the element name
 * under "$ename" ("component" or "icon"), the component or icon under the matching StyleConstants
 * key, a per-instance ID under TAG_ATTRIBUTE_KEY and the icon's line-break flag. Every lookup
 * method reads only that map, with no resolve parent, and isTag identifies such sets by the ID
 * key.
 */
package com.evtator.client.support.applet.structureeditor.impl;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Attribute set of a character representing a start or end tag in the text. The tag is displayed by an icon
 * or, if given, by a component.
 */
public class Tag implements AttributeSet {
    private final TagIcon tagIcon;
    private final JComponent tagComponent;
    private final Boolean forceLineBreak;
    private final Integer tagID;
    /**
     * Shared counter that starts at 0 and is incremented by each constructor call, so each Tag
     * gets the next ID in sequence.
     */
    private static int nextTagID = 0;
    private final Map<Object, Object> attrMap = new HashMap<Object, Object>();
    public static final Object TAG_ATTRIBUTE_KEY = "__TAG__";

    public Tag(TagIcon tagIcon) {
        this(tagIcon, null);
    }
    public Tag(TagIcon tagIcon, JComponent tagComponent) {
        this.tagIcon = tagIcon;
        this.tagComponent = tagComponent;
        this.forceLineBreak = tagIcon.forceLineBreak();
        this.tagID = new Integer(nextTagID++);

        // A component, when given, takes precedence over the icon; with "$ename" set to
        // "component", Swing's styled view factory renders the character with a component view
        // rather than an icon view.
        if (tagComponent != null) {
            attrMap.put("$ename", "component");
            attrMap.put(StyleConstants.ComponentAttribute, tagComponent);
        } else {
            attrMap.put("$ename", "icon");
            attrMap.put(StyleConstants.IconAttribute, tagIcon);
        }
        attrMap.put(TAG_ATTRIBUTE_KEY, this.tagID);
        attrMap.put(EStyleConstants.FORCE_LINEBREAK_ATTRIBUTE, forceLineBreak);
    }

    @Override
    public String toString() {
        if (tagIcon.isCloseTag()) {
            return "</" + tagIcon.getTagName() + ">";
        }
        return "<" + tagIcon.getTagName() + ">";
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return false;
    }

    @Override
    public boolean containsAttribute(Object name, Object value) {
        // The value must be non-null, since equals is called on it.
        return value.equals(getAttribute(name));
    }

    @Override
    public boolean containsAttributes(AttributeSet attributes) {
        for (Enumeration<?> e = attributes.getAttributeNames(); e.hasMoreElements(); ) {
            Object attrName = e.nextElement();
            // A name missing from this map yields null here, so the check fails and the method
            // returns false; each value in the given set must be non-null.
            if (!attributes.getAttribute(attrName).equals(getAttribute(attrName))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public AttributeSet copyAttributes() {
        // The copy is a new Tag, so it gets a fresh ID and re-reads the line-break flag from the
        // icon.
        return new Tag(tagIcon, tagComponent);
    }

    @Override
    public Object getAttribute(Object key) {
        return attrMap.get(key);
    }

    @Override
    public int getAttributeCount() {
        return attrMap.size();
    }

    @Override
    public Enumeration<?> getAttributeNames() {
        return Collections.enumeration(attrMap.keySet());
    }

    @Override
    public AttributeSet getResolveParent() {
        return null;
    }

    @Override
    public boolean isDefined(Object attrName) {
        return attrMap.containsKey(attrName);
    }

    @Override
    public boolean isEqual(AttributeSet attr) {
        return false;
    }

    public static boolean isTag(AttributeSet as) {
        // Only this set's own keys are checked, because there is no resolve parent to fall back
        // on.
        return as.isDefined(TAG_ATTRIBUTE_KEY);
    }

}
