/*
 * Receives a document's text and its element starts and ends as callbacks, in the manner of SAX. A
 * second start variant also passes paragraph and character styles alongside the name and
 * attributes.
 */
package com.evtator.client.support.applet.structureeditor;

import com.evtator.client.support.applet.richtexteditor.Style;

import java.util.Map;

/** SAX-like handler for element start tags, element end tags and text. */
public interface ElementContentHandler {

  public void handleText(TextContent content);

  public void handleElementStart(String elementName, Map<String, String> attrs, boolean stopParser);

  public void handleElementStart(String elementName, Map<String, String> attrs, boolean stopParser, Style paragraphStyle, Style characterStyle);

  public void handleElementEnd(boolean stopParser);

}
