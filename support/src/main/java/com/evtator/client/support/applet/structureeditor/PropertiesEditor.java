/*
 * Contract for a component that configures itself from a given structure node.
 */
package com.evtator.client.support.applet.structureeditor;

import com.evtator.client.support.applet.structureeditor.impl.StructureNode;

public interface PropertiesEditor {

	public void setup(StructureNode node);

}
