package com.evtator.client.javaclient.layout.xpress;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutRTException;
import com.evtator.client.javaclient.layout.LayoutRectangle;
import com.evtator.client.javaclient.layout.docmodel.ElementType;
import com.evtator.client.javaclient.layout.docmodel.LayoutElement;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementImage;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementPage;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementSpread;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementText;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.List;

/**
 * XPress-specific representation of layout documents. 
 * 
 */
public final class XPressDocument extends PageBasedDocument
{
	/**
     * Create empty XPress document.
     */
	public XPressDocument( LayoutApplication application )
	{
		// Validation comes after super(), so the base constructor has already run by the time a
		// wrong application type is rejected.
		super( application );

		if (!(application instanceof XPressApplication))
			throw new IllegalStateException( "Attempt to create XPress document from " + application.getName() + " application" );
	}

	/**
     * Create XPress document with data from XML structure.
     */
	public XPressDocument( LayoutApplication application, AXml xml )
	{
		super( application );

		if (!(application instanceof XPressApplication))
			throw new IllegalStateException( "Attempt to create XPress document from " + application.getName() + " application" );

		// Fills the document from the XML only after the application type has been checked.
		updateDocument( xml );
	}

	/**
     * Create new element of specified type from XML structure.
     * @param <T> the requested type of the result.
     * @param type types of elements that can be created.
     * @param xml XML structure to fill the element with.
     * @param isNew true for a newly created element.
     * @return new LayoutElement or subtype.
     */
	@SuppressWarnings("unchecked")
	protected <T extends LayoutElement> T createElement( ElementType<T> type, AXml xml, boolean isNew )
	{
		// Element types are matched by identity with each TYPE constant; an unmatched type throws
		// instead of returning null.
		if (LayoutElementBox.TYPE == type)
			return (T) new XPressElementBox( this, xml, isNew );

		if (LayoutElementSpread.TYPE == type)
			return (T) new XPressElementSpread( this, xml, isNew );

		if (LayoutElementPage.TYPE == type)
			return (T) new XPressElementPage( this, xml, isNew );

		if (LayoutElementImage.TYPE == type)
			return (T) new XPressElementImage( this, xml, isNew );

		if (LayoutElementText.TYPE == type)
			return (T) new XPressElementText( this, xml, isNew );
		
		throw new IllegalArgumentException( "unknown element type \"" + type + "\"" );
	}

	/**
	 * Check if the layout application supports manual asset ID.
	 */
	protected void checkManualAssetID()
	{
		// nothing to check
	}

	public void checkUniqueIDs()
	{
		List<LayoutElementBox> boxes = new ArrayList<LayoutElementBox>();
		getBoxes( boxes );
		for (LayoutElementBox box : boxes)
		{
			// A negative uid number marks the document as damaged, and the first such box aborts
			// with a runtime exception.
			if (box.getUidNumber() < 0)
				throw new LayoutRTException("XPressDocument.uid-out-of-range", "document is damaged: uid of box is out of range: {0}", box.getUid()); 
		}
	}

	/**
	 * Makes sure the document holds at least one box; an empty document gets a hidden 20x20 box at
	 * the origin of the first page.
	 */
	public void checkExists1Box()
	{
		List<LayoutElementBox> boxes = new ArrayList<LayoutElementBox>();
		getBoxes( boxes );
		if (!boxes.isEmpty()) {
			return;
		}

		// no box yet: create one on the first page
		List<LayoutElementPage> pages = new ArrayList<LayoutElementPage>();
		getPages( pages );
		// A document without pages cannot get the box and fails this check.
		Check.isTrue( pages.size() > 0, "internal error: document has no pages" );

		LayoutElementPage page = pages.get(0);
		LayoutElementBox box = createBoxElement(page, new LayoutRectangle(0, 0, 20, 20), "none");

		// make it invisible
		box.setSuppressPrint(true);
	}
}
