/*
 * Stores style attribute sets per tag path and resolves the effective attributes of a path by
 * merging the stored sets from its shortest suffix up to the full path. getMutableAttributeSet and
 * setProperty create and fill entries on demand. getAttributes and getProperty only read: they
 * build a fresh merged set on each call, so callers never receive a stored set from them.
 */
package com.evtator.client.support.applet.structureeditor.impl;

import com.evtator.client.support.applet.util.Key;

import java.awt.Font;
import java.util.HashMap;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Simple default implementation of the StyleSheet interface.
 */
public class DefaultStyleSheet implements StyleSheet
{


  private static Font defaultFont = new Font("SansSerif", Font.PLAIN, 12);

  private HashMap<String, MutableAttributeSet> styles = new HashMap<String, MutableAttributeSet>();

  @Override
  public AttributeSet getAttributes(String tagPath)
  {
    return getAttributes(tagPath, null);
  }

  /**
   * Each recursion level strips the first path component until "" is reached; on the way back,
   * each level merges the set stored under its own path and then the set stored under that path
   * with a leading slash. Later merges override earlier ones for the same key. For "a/b" the order
   * is "", "/", "b", "/b", "a/b", "/a/b". The result is null when none of these keys has a stored
   * set.
   */
  private MutableAttributeSet getAttributes(String tagPath, MutableAttributeSet as)
  {
    MutableAttributeSet attributes;
    int restPathIndex = tagPath.indexOf('/');
    if (restPathIndex >= 0)
    {
      // the special case "/segment" is handled here:
      // From this we all get: getAttributes("/segment") = getAttributes("segment")
      String restTagPath = tagPath.substring(restPathIndex + 1);
      attributes = getAttributes(restTagPath, as);
    }
    else if (tagPath.length() == 0)
    {
      attributes = null;
    }
    else
    {
      attributes = getAttributes("", as);
    }
    attributes = merge(attributes, styles.get(tagPath));
    attributes = merge(attributes, styles.get("/" + tagPath));
    return attributes;
  }

  /**
   * Creates the target only when there is something to copy, so the result is null only when both
   * arguments are null; the source's attributes are copied in and override matching keys.
   */
  private MutableAttributeSet merge(MutableAttributeSet target, AttributeSet source)
  {
    if (target == null && source == null)
    {
      return null;
    }
    if (target == null)
    {
      target = new SimpleAttributeSet();
    }
    if (source != null)
    {
      target.addAttributes(source);
    }
    return target;
  }

  public MutableAttributeSet getMutableAttributeSet(String tagPath)
  {
    // Returns the stored set itself, so changes to it affect every later lookup of a path that
    // ends in this one.
    MutableAttributeSet as = styles.get(tagPath);
    if (as == null)
    {
      as = new SimpleAttributeSet();
      initAttributeSet(as);
      styles.put(tagPath, as);
    }
    return as;
  }

  private void initAttributeSet(MutableAttributeSet as)
  {
    // new attribute sets start out empty
  }

  /**
   * initAttributeSet does not apply this, so callers must call it themselves to give a set the
   * plain SansSerif 12 font.
   */
  public static void setDefaultAttributes(MutableAttributeSet as)
  {
    StyleConstants.setFontFamily(as, defaultFont.getFamily());
    StyleConstants.setFontSize(as, defaultFont.getSize());
  }

  public <T> void setProperty(String tagPath, Key<T> key, T value)
  {
    MutableAttributeSet as = getMutableAttributeSet(tagPath);
    as.addAttribute(key, value);
  }

  @Override
  public <T> T getProperty(String tagPath, Key<T> key, T dflt)
  {
    return getAttribute(tagPath, key, dflt);
  }

  /**
   * A missing key and a null merged set both fall back to dflt; the unchecked cast relies on
   * setProperty having stored a value of type T under a Key<T>.
   */
  private <T> T getAttribute(String tagPath, Object key, T dflt)
  {
    AttributeSet as = getAttributes(tagPath);
    T result = null;
    if (as != null)
    {
      result = (T) as.getAttribute(key);
    }
    if (result == null)
    {
      result = dflt;
    }
    return result;
  }

}
