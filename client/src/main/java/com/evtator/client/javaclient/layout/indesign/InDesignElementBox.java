/*
 * Maps generic box styling calls onto InDesign attribute names, storing stroke, fill and standoff
 * settings as attributes. Removal is done by writing a fixed value, not by deleting the attribute.
 */
package com.evtator.client.javaclient.layout.indesign;

import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.support.xml.AXml;

/**
 * Element box for InDesign.
 */
public final class InDesignElementBox extends LayoutElementBox {
	/**
	 * Create new InDesignElementBox using given layout document.
	 */
	public InDesignElementBox(LayoutDocument layoutDocument, AXml xml, boolean isLocalIDUniqueInDocument) {
		super(layoutDocument, xml, isLocalIDUniqueInDocument);
	}

	//------------------------------------------------------------

	@Override
	public void setBorderAlignment(String alignmentTyp) {
		setAttribute("stroke_alignment", alignmentTyp);
	}

	@Override
	public void setBorderColor(String color) {
		setAttribute("stroke_color", color);
	}

	@Override
	public void setBorderWidth(double width) {
		// The width is converted with doubleToString before it is stored, because the attribute is
		// set as a string.
		setAttribute("stroke_weight", doubleToString(width));
	}

	@Override
	public void removeFillColor() {
		// Removing the fill stores the literal "None" through setFillColor, so it ends up in the
		// same fill_color attribute.
		setFillColor("None");
	}

	@Override
	public void setFillColor(String color) {
		setAttribute("fill_color", color);
	}

	@Override
	public void removeRunaround() {
		// Runaround is removed by setting the standoff mode to lowercase "none", unlike the
		// capitalised fill value.
		setStandoffMode("none");
	}

	public void setStandoffMode(String standoffMode) {
		setAttribute("standoff_mode", standoffMode);
	}
}
