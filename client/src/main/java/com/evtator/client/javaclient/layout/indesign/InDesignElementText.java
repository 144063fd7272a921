/*
 * Text element for InDesign whose file path is cleared by blanking the filepath attribute rather
 * than removing it.
 */
package com.evtator.client.javaclient.layout.indesign;

import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementText;
import com.evtator.support.xml.AXml;

/**
 * Element text for InDesign.
 */
public final class InDesignElementText extends LayoutElementText {
	/**
	 * Create new InDesignElementText using given layout document.
	 */
	public InDesignElementText(LayoutDocument layoutDocument, AXml xml, boolean isIDRefUnique) {
		super(layoutDocument, xml, isIDRefUnique);
	}

	//------------------------------------------------------------

	@Override
	public void removeFilePath() {
		// The attribute is written only when a path is present, so an element without one gets no
		// empty filepath attribute added.
		if (getFilePath() != null) {
			setAttribute("filepath", "");
		}
	}
}
