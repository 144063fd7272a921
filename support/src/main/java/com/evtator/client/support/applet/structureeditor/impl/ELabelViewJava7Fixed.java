package com.evtator.client.support.applet.structureeditor.impl;

import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorDef;

import java.awt.Color;
import java.util.List;

import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.View;

/**
 * Alternative label view.
 * 
 * Overrides {@link #getMinimumSpan(int)} so that the minimum span on the X axis equals the preferred span,
 * and resets the break spots when the view is broken.
 */
public final class ELabelViewJava7Fixed extends ELabelView
{
    @Override
	public float getMinimumSpan(final int axis)
	{
		if (axis == View.X_AXIS)
		{
			return getPreferredSpan(axis);
		}
		else
		{
			return super.getMinimumSpan(axis);
		}
	}

	public ELabelViewJava7Fixed(Element element, Var<Boolean> showInvisiblesSetting, List<RichTextEditorDef.UnicodeCharacterDef> unicodeCharacterDefs, Color specialCharacterColor)
	{
		super(element, showInvisiblesSetting, unicodeCharacterDefs, specialCharacterColor);
	}
	
	/**
	 * Set only while resetBreakSpots runs, so preferenceChanged can tell its own nested calls
	 * apart from real changes.
	 */
	private boolean isResetBreakSpots = false;
	
	@Override
	public void resetBreakSpots()
	{
		// Repair problem on ViewPort changes:
		// When determining the BreakSpots, the view checks if some areas have to be brought back to be drawn. It furthermore sets
		// the final alignment requirement of the spans, but misses to set the change on the parent view so this is ignored and
		// we get ragged edges.

		// In case, we mark the view as "changed" again.
		this.isResetBreakSpots = true;
		// Triggers the view's update handling with null arguments so cached break spots are
		// recomputed; the flag must be set before this call and cleared after it.
		this.removeUpdate(null, null, null);
		this.isResetBreakSpots = false;
	}

	@Override
	public void preferenceChanged(View child, boolean width, boolean height)
	{
		// While the break spots are being reset, the preference change is not propagated.

		if (!this.isResetBreakSpots)
			super.preferenceChanged(child, width, height);
	}
	
	@Override
	public View breakView(int axis, int offset, float pos, float len)
	{
		// When breaking along the X axis, the break spots have to be reset
		if (axis == View.X_AXIS)
		{
			Document document = getDocument();
			// The reset is deferred through the document because resetting during breakView itself
			// rarely takes effect.
			if (document instanceof StructuredDocument)
			{
				((StructuredDocument) document).resetBreakSpotsLater(this);
			}
			else
			{
				// No StructuredDocument to defer to: try to reset the BreakSpots now (will usually not work).
				resetBreakSpots();
			}
		}
		return super.breakView(axis, offset, pos, len);
	}
}
