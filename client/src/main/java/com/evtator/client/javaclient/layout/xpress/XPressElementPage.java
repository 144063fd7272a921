package com.evtator.client.javaclient.layout.xpress;

import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementPage;
import com.evtator.support.xml.AXml;

/**
 * XPress-specific representation of a layout page.
 */
public final class XPressElementPage extends LayoutElementPage
{
	/**
	 * Create page from XML structure.
	 * @param document parent document
	 * @param xml the XML structure with XPress-specific data.
	 * @param isNew true for a newly created element.
	 */
	public XPressElementPage(LayoutDocument document, AXml xml, boolean isNew)
	{
		// Page with XPress section handling; sections are always numbered numerically.
		super(document, xml, isNew);
	}

	private static final String SECTION_FORMAT_NUMERIC = "NUMERIC";

	@Override
	public void setSectionStart(boolean sectionStart)
	{
		// Writes only when the value changes, so an unchanged call leaves section_format as it is.
		if (isSectionStart() != sectionStart)
		{
			setAttribute("section_start", sectionStart);
			// sections always use the numeric format
			setAttribute("section_format", SECTION_FORMAT_NUMERIC);
		}
	}
}
