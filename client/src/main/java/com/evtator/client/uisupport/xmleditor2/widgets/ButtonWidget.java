/*
 * Button widget for the "button" element that adds no behaviour of its own to
 * AbstractButtonWidget; the protected constructor lets subclasses register under another element
 * name.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.support.xml.AXml;

/**
 * Draws a <code>XJButton</code>.
 */
public class ButtonWidget extends AbstractButtonWidget
{
	public ButtonWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model)
	{
		super("button", widgetXml, xmlEditor, dialogPart, model);
	}
    
    /**
     * Subclasses pass their own element name here instead of "button".
     */
    protected ButtonWidget(String name, AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model)
    {
        super(name, widgetXml, xmlEditor, dialogPart, model);
    }
}
