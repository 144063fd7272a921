package com.evtator.client.javaclient.layout.xpress;

import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementText;
import com.evtator.support.xml.AXml;

/**
 * XPress-specific representation of a layout text box.
 */
public final class XPressElementText extends LayoutElementText
{
	/**
	 * Create text box from XML structure.
	 * @param document parent document.
	 * @param xml the XML structure with XPress-specific data.
	 * @param isNew true for a newly created element.
	 */
	public XPressElementText(LayoutDocument document, AXml xml, boolean isNew)
	{
		// Adds nothing to LayoutElementText; it exists so XPressDocument.createElement can return
		// an XPress-specific type.
		super(document, xml, isNew);
	}
}
