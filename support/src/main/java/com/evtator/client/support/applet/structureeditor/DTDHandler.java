package com.evtator.client.support.applet.structureeditor;

import com.evtator.client.support.applet.misc.DTDRef;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.structureeditor.impl.StructureEditDef;

/** Handles everything related to a DTD by itself, e.g. maintains
 * element names and attribute definitions.
 */
public interface DTDHandler {

  /**
   * Sets the DTD this handler works with.
   */
  public void setDTDRef(DTDRef dtdRef);

  /** Get called with the need to add an element definition. */
  public void addElementName(String elementName, String shortName, ElementTreeNode.PositionDescr posInTree);

  /** Get called with the need to add an attribute definition. */
  public void addAttributeDef(String elementName, StructureEditDef.AttributeDef attributeDef, ElementTreeNode.PositionDescr posInTree);
}
