package com.evtator.client.javaclient.layout.docmodel;

import com.evtator.support.xml.AXml;

/**
 * Wrapper class for video (ad_children.ad_children_open) XML element.
 */
public class LayoutElementVideo extends LayoutElementMediaContent
  {
  /**  A type instance for identifying instances of LayoutElementVideo. */
  public static final ElementType<LayoutElementVideo> TYPE = new ElementType<LayoutElementVideo>("video");

  /**
   * The content type string that identifies video content. The TYPE constant is what the
   * constructor passes to the superclass.
   */
  public static final String CONTENT_TYPE = "video";

/**
 * Constructor with document.
 *
 * @param  document  the document
 * @param  adElem    the dom XML element
 * @param  isNew     true if creating a new instance
 */
public LayoutElementVideo(LayoutDocument document, AXml adElem, boolean isNew)
  {
  super(document, adElem, TYPE, isNew);
  }
  }
