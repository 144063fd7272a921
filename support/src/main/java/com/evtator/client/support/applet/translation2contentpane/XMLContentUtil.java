/*
 * Converts an ElementTreeNode tree into an ElementContentNode tree of the same shape, keeping the
 * element name, a copy of the attributes, text children as rich text and element children,
 * converted recursively.
 */
package com.evtator.client.support.applet.translation2contentpane;

import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.richtexteditor.RichTextContent;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;

import java.util.HashMap;

public class XMLContentUtil {

  public static ElementContentNode createContent(ElementTreeNode rootNode) {
    ElementContentNode result = new ElementContentNode(rootNode.elementName, new HashMap(rootNode.getAttributes()));
    for (ElementTreeNode child : rootNode.children) {
      // Children that are neither text nor element nodes are skipped and do not appear in the
      // result.
      if (child.isTextNode()) {
        result.append(new RichTextContent(child.text));
      }
      else if (child.isElementNode()) {
        ElementContentNode resultChild = createContent(child);
        result.appendChild(resultChild);
      }
    }
    return result;
  }
}
