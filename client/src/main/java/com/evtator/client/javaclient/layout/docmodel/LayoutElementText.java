package com.evtator.client.javaclient.layout.docmodel;

import com.evtator.support.xml.AXml;

/**
 * Wrapper class for text (ad_children.ad_children_open) XML element.
 */
public abstract class LayoutElementText extends LayoutElementBoxContent
  {
  /**  A type instance for identifying instances of LayoutElementText. */
  public static final ElementType<LayoutElementText> TYPE = new ElementType<LayoutElementText>("text");

  /**
   * The content type string that identifies text content.
   */
  public static final String CONTENT_TYPE = "text";

/**
 * Constructor with parent layout element.
 *
 * @param  document  the document
 * @param  adElem    the dom XML element
 * @param  isNew     true if creating a new instance
 */
protected LayoutElementText(LayoutDocument document, AXml adElem, boolean isNew)
  {
  super(document, adElem, TYPE, isNew);
  }

//--------------------------------------------------------------------------------------------------------------------//

public void removeFilePath()
  {
  }

public String getFilePath()
  {
  String path = getAttribute("filepath", null);
  // Returns null for an absent or empty path. Otherwise the stored path is converted with the
  // layout application's fromPluginPath.
  return path != null && path.length() > 0 ? document.getLayoutApplication().fromPluginPath(path) : null;
  }

//--- counting ---------------------------------------------------------------------------------------------------//

  /**
   * get the number of chars in this text
   */
  public int getCharCount() { return getAttributeInt("char_count",  0); }

  /**
   * get the number of words in this text
   */
  public int getWordCount() { return getAttributeInt("word_count",  0); }

  /**
   * get the number of lines in this text
   */
  public int getLineCount() { return getAttributeInt("line_count",  0); }

  /**
   * get the number of chars in the overset of this text
   */
  public int getOversetCharCount() { return getAttributeInt("overset_char_count",  0); }

  /**
   * get the number of words in the overset of this text
   */
  public int getOversetWordCount() { return getAttributeInt("overset_word_count",  0); }

  /**
   * get the number of lines in the overset of this text
   */
  public int getOversetLineCount() { return getAttributeInt("overset_line_count",  0); }
  }
