package com.evtator.client.javaclient.layout.xpress;

import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementImage;
import com.evtator.support.xml.AXml;

/**
 * XPress-specific representation of a layout image.
 */
public final class XPressElementImage extends LayoutElementImage
{
	/**
	 * Create image from XML structure.
	 * @param document parent document.
	 * @param xml the XML structure with XPress-specific data.
	 * @param isNew true for a newly created element.
	 */
	public XPressElementImage( LayoutDocument document, AXml xml, boolean isNew )
	{
		// Adds nothing to LayoutElementImage; it exists so XPressDocument.createElement can return
		// an XPress-specific type.
		super( document, xml, isNew );
	}
}
