package com.evtator.client.javaclient.layout.indesign;

import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementAudio;
import com.evtator.support.xml.AXml;

/**
 * Element audio for InDesign.
 */
public final class InDesignElementAudio extends LayoutElementAudio {
	/**
	 * Create new InDesignElementAudio using given layout document.
	 */
	public InDesignElementAudio(LayoutDocument layoutDocument, AXml xml, boolean isLocalIDUniqueInDocument) {
		// Adds nothing to the base audio element; it exists so createElement can return an
		// InDesign specific type.
		super(layoutDocument, xml, isLocalIDUniqueInDocument);
	}
}
