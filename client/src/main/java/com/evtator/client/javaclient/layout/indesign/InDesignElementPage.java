/*
 * For InDesign pages, setting a section number also writes section_number_continue as false, after
 * the base setter has stored the number.
 */
package com.evtator.client.javaclient.layout.indesign;

import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementPage;
import com.evtator.support.xml.AXml;

/**
 * Element page for ID.
 */
public final class InDesignElementPage extends LayoutElementPage {
	/**
	 * Create new InDesignElementPage using given layout document.
	 */
	public InDesignElementPage(LayoutDocument layoutDocument, AXml xml, boolean isLocalIDUniqueInDocument) {
		super(layoutDocument, xml, isLocalIDUniqueInDocument);
	}

	//------------------------------------------------------------

	@Override
	public void setSectionNumber(int sectionNumber) {
		super.setSectionNumber(sectionNumber);

		// The flag is written after the base class stores the number, so every call to this setter
		// also sets it.
		setAttribute("section_number_continue", false);
	}
}
