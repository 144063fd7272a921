/*
 * Container widget for the "group" element that can be marked as internal at construction; an
 * internal box skips the inherited content update, and visibility requests are always forced
 * through setVisibleForce.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.xml.AXml;

/**
 * Draws a grouping <code>Box</code>.
 */
public class BoxWidget extends AbstractContainerWidget implements XMLWidget.VisibilityController
{
	public static final String ELEMENT_NAME = "group";
    /**
     * Set only through the five-argument constructor; the public four-argument one passes false.
     */
    private boolean isInternalBox;
	
	public BoxWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model)
	{
        this(widgetXml, xmlEditor, dialogPart, model, false);
	}
	
	public BoxWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model, boolean isInternalBox)
	{
		super(ELEMENT_NAME, widgetXml, xmlEditor, dialogPart, model);

        this.isInternalBox = isInternalBox;
	}
    
    @Override
    protected void updateContent(boolean force)
    {
        // Internal boxes leave their content untouched on updates.
        if (!isInternalBox)
        {
            super.updateContent(force);
        }
    }

	@Override
	public void setComponentVisible(boolean visible)
	{
		// Visibility is applied with setVisibleForce instead of the normal visibility path.
		setVisibleForce(visible);
	}
}
