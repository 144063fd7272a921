package com.evtator.client.uisupport.docking.framework;

import com.evtator.support.xml.AXml;

/**
 * Constraints for docks. Only implemented to the point currently needed.
 */
final class DockingConstraints {

	/** Initially inserted from xml infos. */
	public double splitRatio = 0.5;

	public static DockingConstraints createFromXml(AXml xml) {
		DockingConstraints c = new DockingConstraints();
		// A missing "split-ratio" attribute gives an even 0.5 split.
		c.splitRatio = xml.getAttrDouble("split-ratio", 0.5);
		return c;
	}
	
}
