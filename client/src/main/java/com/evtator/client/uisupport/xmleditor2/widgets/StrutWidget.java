/*
 * Builds an invisible fixed-size spacer: a transparent panel with padding and margin cleared. Its
 * minimum size is pinned to its preferred size, so only the declared width and height take space.
 * Nothing is built in a headless editor.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.xml.AXml;

/**
 * implements the "strut" element
 *
 * <strut width="3mm" height="2mm"/>
 */
public class
    StrutWidget extends XMLWidget
{
    public
        StrutWidget( AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart,
                        WidgetModel model)
    {
        super("strut", widgetXml, xmlEditor, dialogPart, model, false);
    }

    @Override protected void
        createComponents()
    {
        if (xmlEditor.isHeadless())
            return;
        component = new TransparentPanel();
        // Padding and margin are cleared before applyStyles, so nothing is added around the
        // declared size.
        style.padding.set(0, 0, 0, 0);
        constr.margin.set(0, 0, 0, 0);
        // Unset dimensions (-1) become 0. For example, a strut with only width="3mm" has zero
        // height.
        if (constr.prefSize.width == -1)
            constr.prefSize.width = 0;
        if (constr.prefSize.height == -1)
            constr.prefSize.height = 0;
        constr.minSize.width = constr.prefSize.width;
        constr.minSize.height = constr.prefSize.height;
        applyStyles(component);
    }

    @Override protected void
        renderWidgetState(Value value, boolean checkEnabledStates)
    {
        // no state to render
    }
}
