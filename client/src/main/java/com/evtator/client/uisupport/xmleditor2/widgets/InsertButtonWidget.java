/*
 * Shows a button that appends a new row to the owning ForEachWidget when clicked. Its caption and
 * icon come from the widget XML. The caption comes from the caption attribute or from setCaption
 * and is read only in createComponents, which builds nothing in headless mode. Focus gains on the
 * button are passed on through changeFocus.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Widget for buttons in tables, clicking appends a new row.
 */
public class InsertButtonWidget extends XMLWidget implements ActionListener, FocusListener
{
    private JButton button;
    private String caption;
    private ForEachWidget forEachWidget;

    public InsertButtonWidget(ForEachWidget forEachWidget, AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model)
    {
        super("insertbutton", widgetXml, xmlEditor, dialogPart, model, false);

        // May stay null; a button with an icon but no caption is then set up as an icon button.
        caption = widgetXml.getAttr("caption", null);
        this.forEachWidget = forEachWidget;
    }

    /**
     * Sets the button caption used when the components are created.
     */
    public void setCaption(String caption)
    {
        // Affects only buttons created afterwards; the text of an existing button is not changed.
        this.caption = caption;
    }

    /* @see com.evtator.client.uisupport.xmleditor2.XMLWidget#createComponents() */
    @Override
    protected void createComponents()
    {
        if (xmlEditor.isHeadless())
        {
            return;
        }
        // create button
        component = button = new JButton();
        button.addFocusListener(this);
        button.setFocusable(false);
        if (caption != null)
        {
            button.setText(caption);
        }
        Icon icon = null;
        String iconKey = widgetXml.getAttr("icon", null);
        if (iconKey != null)
        {
            icon = xmlEditor.getIcon(iconKey);
            if (icon != null)
            {
                button.setIcon(icon);
            }
            else
            {
                logger.warning("icon \"" + iconKey + "\" not found for widget " + toDebugString());
            }
        }
        applyStyles(component);
        // Runs after applyStyles and only for icon-only buttons; an icon key that is not found
        // leaves the button plain.
        if (caption == null && icon != null)
        {
            UIUtilities.initIconButton(button);
        }
        
        button.addActionListener(this);
    }

    /* @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent) */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // With no ForEachWidget the click does nothing.
        if (forEachWidget != null)
        {
            forEachWidget.appendNewRow();
        }
    }

    @Override
    public void focusGained(FocusEvent e)
    {
        // Focus events arriving after destroy are ignored.
        if (!isDestroyed()) changeFocus(this, e);
    }

    @Override
    public void focusLost(FocusEvent e)
    {}

}
