/*
 * Payload of one segment tree node: either a segment or an element description, plus a property
 * set created on first use. Each constructor sets one of the two fields and nulls the other.
 */
package com.evtator.client.support.translation3;

import com.evtator.client.support.applet.util.PropertySet;

public class SegmentNodeInfo {
	/**
	 * A null argument leaves both fields null; then both isSegment and isElementNode return false,
	 * and toString falls back to the default.
	 */
	public final Segment segment; // or
	public final ElementNodeInfo elementNodeInfo;
	/**
	 * user properties of this segment node or element node
	 */
	private PropertySet properties;

	public SegmentNodeInfo(Segment segment) {
		this.segment = segment;
		this.elementNodeInfo = null;
	}
	
	public SegmentNodeInfo(ElementNodeInfo elementNodeInfo) {
		this.segment = null;
		this.elementNodeInfo = elementNodeInfo;
	}
	
	public boolean isSegment() {
		return segment != null;
	}
	
	public boolean isElementNode() {
		return elementNodeInfo != null;
	}

	/**
	 * Lazily creates this node's user property set
	 */
	public PropertySet properties() {
		if (properties == null) {
			properties = new PropertySet();
		}
		return properties;
	}
	
	@Override
	public String toString() {
		if (segment != null) {
			return "Segment: '" + segment.rawContent + "'";
		}
		else if (elementNodeInfo != null) {
			return "Element: '" + elementNodeInfo.elementName + "'";
		}
		else {
			return super.toString();
		}
	}

}
