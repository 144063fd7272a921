package com.evtator.client.javaclient.layout.xpress;

import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementSpread;
import com.evtator.support.xml.AXml;

/**
 * XPress-specific representation of a layout spread.
 */
public final class XPressElementSpread extends LayoutElementSpread
{
	/**
	 * Create spread from XML structure.
	 * @param document parent document
	 * @param xml the XML structure with XPress-specific data.
	 * @param isNew true for a newly created element.
	 */
	public XPressElementSpread( LayoutDocument document, AXml xml, boolean isNew )
	{
		// Adds nothing to LayoutElementSpread; it exists so XPressDocument.createElement can
		// return an XPress-specific type.
		super( document, xml, isNew );
	}
}
