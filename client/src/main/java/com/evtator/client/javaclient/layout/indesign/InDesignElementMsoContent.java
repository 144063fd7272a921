package com.evtator.client.javaclient.layout.indesign;

import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementMsoContent;
import com.evtator.support.xml.AXml;

/**
 * Element mso content for InDesign.
 */
public final class InDesignElementMsoContent extends LayoutElementMsoContent {
	/**
	 * Create new InDesignElementMsoContent using given layout document.
	 */
	public InDesignElementMsoContent(LayoutDocument layoutDocument, AXml xml, boolean isLocalIDUniqueInDocument) {
		// Adds nothing to the base mso content element; it exists so createElement can return an
		// InDesign specific type.
		super(layoutDocument, xml, isLocalIDUniqueInDocument);
	}
}
