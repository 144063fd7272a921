package com.evtator.client.javaclient.layout.indesign;

import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementSpread;
import com.evtator.support.xml.AXml;

/**
 * Element spread for InDesign.
 */
public final class InDesignElementSpread extends LayoutElementSpread {
	/**
	 * Create new InDesignElementSpread using given layout document.
	 */
	public InDesignElementSpread(LayoutDocument layoutDocument, AXml xml, boolean isLocalIDUniqueInDocument) {
		// Adds nothing to the base spread element; it exists so createElement can return an
		// InDesign specific type.
		super(layoutDocument, xml, isLocalIDUniqueInDocument);
	}
}
