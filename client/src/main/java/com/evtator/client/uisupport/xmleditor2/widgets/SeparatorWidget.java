/*
 * Builds a horizontal JSeparator that takes all spare horizontal weight and no vertical weight.
 * Its height comes from the optional "thickness" attribute plus border and padding insets. Nothing
 * is built in a headless editor.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.uisupport.xmleditor2.Insets;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.xml.AXml;

import javax.swing.JSeparator;

/** 
 * implements the "separator" element
 * Example:
 *
 * <separator/>
 */
public class SeparatorWidget extends XMLWidget
{
	public SeparatorWidget( AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model)
	{
		super("separator", widgetXml, xmlEditor, dialogPart, model, false);
	}

	@Override
	protected void createComponents()
	{
		if (xmlEditor.isHeadless())
			return;
		component = new JSeparator();
		applyBorderStyles(component);
		String s = widgetXml.getAttr("thickness");
		// -1 marks that no thickness was given.
		int thickness = -1;
		if (s != null)
			thickness = style.normUnit(s, xmlEditor.getCompensationValues());
		// An unset weight of -1 becomes 1, so the separator stretches across the row.
		if (constr.weightX == -1.0)
			constr.weightX = 1;
		constr.weightY = 0;
		if (thickness != -1)
		{
			// An explicit preferred height wins over thickness. Otherwise, for example, thickness
			// 2 with insets top 1 and bottom 1 gives height 4.
			if (constr.prefSize.height == -1)
			{
				Insets insets = style.getBorderAndPaddingInsets();
				constr.prefSize.height = thickness + insets.top + insets.bottom;
			}
		}
		// The minimum height follows the preferred height, including -1 when neither is set.
		constr.minSize.height = constr.prefSize.height;
	}

	@Override
	protected void renderWidgetState(Value value, boolean checkEnabledStates)
	{
		// no state to render
	}


}
