package com.evtator.client.support.applet.structureeditor;

import java.util.Map;

/** Provides element content to an {@link ElementContentHandler}, similar to a
 * (SAX) parser: next to start and end tags there are additional handlers for
 * (rich) text.
 */
public interface ElementContentProvider {

  /**
   * Name of the root element being provided.
   */
  public String getRootElementName();

  /** Returns the attributes for the root element. */
  public Map<String, String> getRootAttributes();

  /**
   * Pushes all content to the handler in document order.
   */
  public void provideContent(ElementContentHandler handler);

}
