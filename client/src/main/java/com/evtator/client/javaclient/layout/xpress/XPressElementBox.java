package com.evtator.client.javaclient.layout.xpress;

import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.support.xml.AXml;

/**
 * XPress-specific representation of a layout element rectangle.
 */
public final class XPressElementBox extends LayoutElementBox
{
	/**
	 * Create rectangle from XML structure.
	 * @param document parent document.
	 * @param xml the XML structure with XPress-specific data.
	 * @param isNew true for a newly created element.
	 */
	public XPressElementBox( LayoutDocument document, AXml xml, boolean isNew )
	{
		super( document, xml, isNew );
	}

	/**
	 * Return rectangle fill color (XPress name).
	 * @return fill color or <code>null</code>
	 */
	public String getFillColor()
	{
		return getAttribute("backcolor", (String) null);
	}

	/**
	 * Set rectangle fill color (XPress name).
	 * @param color fill color or <code>null</code>.
	 */
	public void setFillColor(String color)
	{
		setAttribute("backcolor", color); //$NON-NLS-1$
	}

	/**
	 * Remove rectangle fill color.
	 */
	public void removeFillColor()
	{
		setAttribute("nonecolor", true); //$NON-NLS-1$
	}

	/**
	 * Get rectangle fill color tint.<br>
	 * xpress: fill color tint value is defined as a float 0.x so convert this to a value between 0..100
	 * @return fill color tint
	 */
	public double getFillTint()
	{
		// Stored as a fraction from 0 to 1, returned from 0 to 100; for example 0.25 gives 25, and
		// a missing value gives 0.
		double result = getAttributeDouble("backshade", 0.0); //$NON-NLS-1$ //$NON-NLS-2$
		return result * 100.0;
	}

	/**
	 * Set rectangle fill color tint.<br>
	 * xpress: fill color tint value is defined as a float 0.x so convert this from a value between 0..100
	 * @param value value in a range from 0..100
	 */
	public void setFillTint(double value)
	{
		// Only 0 to 100 inclusive is accepted; for example 40 is stored as "0.4".
		if (value < 0.0 || value > 100.0)
			throw new IllegalArgumentException("Illegal tint value " + value); //$NON-NLS-1$

		double floatValue = value / 100.0; //convert to float value between 0.0 and 1.0
		setAttribute("backshade", doubleToString(floatValue)); //$NON-NLS-1$
	}

	/**
	 * Set UID of the main parent of the element in a grouping hierarchy.
	 * @param parentUid <code>String</code> with Element UID or <code>null</code>
	 */
	public void setParentUid(String parentUid)
	{
		super.setParentUid(parentUid);
		// Clears the stored parent offsets whenever the parent changes.
		setAttribute("parent_x", ""); //$NON-NLS-1$ //$NON-NLS-2$
		setAttribute("parent_y", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Remove runaround from rectangle.
	 */
	public void removeRunaround()
	{
		setAttribute("runaroundtype", "none"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * XPress has no border alignment, so the value is dropped.
	 */
	@Override
	public void setBorderAlignment(String borderAlignment)
	{
		// ignored
	}

	@Override
	public void setBorderColor(String borderColor)
	{
		setAttribute("boxframecolor", borderColor); //$NON-NLS-1$
	}

	@Override
	public void setBorderWidth(double borderWidth)
	{
		setAttribute("boxframewidth", doubleToString(borderWidth)); //$NON-NLS-1$
	}
}
