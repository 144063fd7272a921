package com.evtator.client.javaclient.layout.indesign;

import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementImage;
import com.evtator.support.xml.AXml;

/**
 * Element image for InDesign.
 */
public final class InDesignElementImage extends LayoutElementImage {
	/**
	 * Create new InDesignElementImage using given layout document.
	 */
	public InDesignElementImage(LayoutDocument layoutDocument, AXml xml, boolean isLocalIDUniqueInDocument) {
		// Adds nothing to the base image element; it exists so createElement can return an
		// InDesign specific type.
		super(layoutDocument, xml, isLocalIDUniqueInDocument);
	}
}
