/*
 * Draws a group container's titled border, whose caption comes from the caption attribute, with
 * optional padding painted as a matte border. The title font and colour fall back to those of a
 * shared template titled border, which also provides the base line border. On macOS only the
 * titled border is set and the padding is dropped.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.uisupport.xmleditor2.Insets;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.support.xml.AXml;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class GroupWidget extends AbstractContainerWidget
{
    /** Null border object to serve default values of component. */
    final static TitledBorder defaultBorder = BorderFactory.createTitledBorder("default");

    /**
     * Constructor.
     * @param widgetXml the xml element of the group box
     * @param xmlEditor the dialog/xml-editor
     */
    public GroupWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model)
    {
        super("groupbox", widgetXml, xmlEditor, dialogPart, model);
    }

    @Override
    protected void applyBorderStyles(JComponent component)
    {
        Border border;
        // Accumulates the padding border and then the title border into one compound border.
        Border newBorder = null;

        // set padding (use MatteBorder)
        Insets padding = style.padding;
        if (padding != null && !padding.isEmpty())
        {
            // The padding is filled with the style's background, or with the component's current
            // background, so it blends with the panel.
            Color borderColor = style.backgroundColor;
            if (borderColor == null)
                borderColor = component.getBackground();

            border = BorderFactory.createMatteBorder(
                   padding.top, padding.left, padding.bottom, padding.right, borderColor);
            newBorder = compoundBorder(border, newBorder);
        }

        // setup caption and border
        String caption = widgetXml.getAttr("caption", "");
        // The style font is used only when a font style is set; otherwise the template border's
        // title font is used.
        Font font = style.fontStyle != null ? style.font : getDefaultFont();
        Color color = style.foregroundColor != null ? style.foregroundColor : defaultBorder.getTitleColor();
        // The plain outline from the template titled border is reused, so the frame matches the
        // look-and-feel default.
        border =  defaultBorder.getBorder();

        border = BorderFactory.createTitledBorder(border, caption,
                TitledBorder.LEADING, TitledBorder.TOP, font, color);

        newBorder = compoundBorder(border, newBorder);

        // On macOS, padding is not applied and only the titled border is set.
        if (XMLEditor.isMacintosh())
        {
            // no support for padding
            component.setBorder(border);
        }
        else
        {
            component.setBorder(newBorder);
        }
    }

    @Override
    public Font getDefaultFont()
    {
        // The group's default font is the look-and-feel title font, taken from the shared template
        // border.
        return defaultBorder.getTitleFont();
    }
}
